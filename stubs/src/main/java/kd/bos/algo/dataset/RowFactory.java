package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** Stand-in of the platform's row factory. */
public final class RowFactory {

    private RowFactory() {
    }

    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new Row(rowMeta, values);
    }
}
