package kd.bos.ext.macc.thread;

/** Stand-in of the cost-accounting task kinds run by {@link MaccThreadHelper}. */
public enum MaccTaskType {

    CAD_COSTUPDATE
}
