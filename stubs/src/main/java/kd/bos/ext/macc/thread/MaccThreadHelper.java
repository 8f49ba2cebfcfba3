package kd.bos.ext.macc.thread;

/** Stand-in of the cost-accounting task runner: the task runs in place, so its work is done when the call returns. */
public class MaccThreadHelper {

    public static void execute(Runnable task, MaccTaskType taskType) {
        task.run();
    }
}
