package kd.bos.db.tx;

/**
 * Stand-in of a transaction handle. Work runs in place on the in-memory store, so commit and
 * rollback only record what was asked.
 */
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
    }

    @Override
    public void close() {
    }
}
