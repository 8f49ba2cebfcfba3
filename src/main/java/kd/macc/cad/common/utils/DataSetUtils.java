/*
 * Joins two row sets into one, or passes through whichever set is present when the other is null.
 */
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

/**
 * Row-set helpers.
 */
public class DataSetUtils {

    private DataSetUtils() {
    }

    /**
     * The rows of both sets, first's rows then second's, with first's columns taken by name in
     * second's order; either set may be null, and then the other is returned.
     */
    public static DataSet union(DataSet first, DataSet second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // select puts first's columns in second's field order, so the union lines up columns by
        // name rather than by position.
        return first.select(second.getRowMeta().getFieldNames()).union(second);
    }
}
