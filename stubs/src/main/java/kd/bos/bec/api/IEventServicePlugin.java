package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/** Stand-in of the platform's event plug-in: the business event center calls handleEvent. */
public interface IEventServicePlugin {

    /** By default an event is taken with nothing to hand back. */
    default Object handleEvent(KDBizEvent evt) {
        return null;
    }
}
