package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the platform's cached row set: rows kept under an id until their timeout, read back in pages. */
public class CachedDataSet {

    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final long expiresAt;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows, long timeoutMillis) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.expiresAt = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
    }

    boolean expired() {
        return System.currentTimeMillis() > expiresAt;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** A fresh row set over the cached rows from start, at most limit of them. */
    public DataSet toDataSet(int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = (int) Math.min((long) from + Math.max(limit, 0), rows.size());
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(from, to)));
    }
}
