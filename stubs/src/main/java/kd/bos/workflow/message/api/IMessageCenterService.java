package kd.bos.workflow.message.api;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Stand-in of the platform's message center interface. */
public interface IMessageCenterService {

    Long sendMessage(MessageInfo messageInfo);
}
