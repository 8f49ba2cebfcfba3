package kd.bos.algo;

import java.util.concurrent.TimeUnit;

/** Stand-in of the platform's cache options for a row set: how long the cached rows live. */
public class CacheHint {

    private long timeoutMillis;

    public void setTimeout(int timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    long getTimeoutMillis() {
        return timeoutMillis;
    }
}
