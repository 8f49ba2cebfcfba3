package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.store.MemoryStore;
import kd.bos.store.Values;

/** Stand-in of the platform's server clock: the seed context's "now" when set, else the machine's time. */
public class TimeServiceHelper {

    public static Date now() {
        Date fixed = Values.toDate(MemoryStore.context("now"));
        return fixed != null ? new Date(fixed.getTime()) : new Date();
    }
}
