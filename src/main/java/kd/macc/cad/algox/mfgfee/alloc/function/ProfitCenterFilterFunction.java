/*
 * A reduce step of a kd.bos.algo grouping. The framework hands reduce the rows of one group, and
 * reduce returns the rows to keep. The rows keep the RowMeta the function was built with, and
 * getResultRowMeta reports that RowMeta back unchanged.
 */
package kd.macc.cad.algox.mfgfee.alloc.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 利润中心筛选：reduces the allocation rows of one bill (grouped by bill id), each a beneficiary
 * (benefcostcenter) with its profit center (pfid), to those in the bill's profit center
 * (profitcenter). A bill without a profit center, and a row without a beneficiary (it carries a
 * missing standard value on to the error report), are kept as they are. A bill whose beneficiaries
 * all lie in other profit centers comes back once with the standard-value fields given emptied
 * (null), its own cost driver (costdriver) kept, so it is reported as matching no standard value.
 */
public class ProfitCenterFilterFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final String[] stdValueFields;

    public ProfitCenterFilterFunction(RowMeta rowMeta, String[] stdValueFields) {
        this.rowMeta = rowMeta;
        this.stdValueFields = stdValueFields;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        int fieldCount = rowMeta.getFieldCount();
        List<Object[]> kept = new ArrayList<>(8);
        Object[] first = null;
        while (rows.hasNext()) {
            Row row = rows.next();
            // Each row's values are copied into a new array, so every kept row, and the first row,
            // holds its own data.
            Object[] values = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                values[i] = row.get(i);
            }
            if (first == null) {
                first = values;
            }
            Long profitCenter = row.getLong("profitcenter");
            Long benefCostCenter = row.getLong("benefcostcenter");
            // A row is kept when the bill has no profit center (null or 0), when the row has no
            // beneficiary, or when the row's pfid equals the bill's profit center. A null pfid
            // never matches.
            if (profitCenter == null || profitCenter == 0L || benefCostCenter == null || profitCenter.equals(row.getLong("pfid"))) {
                kept.add(values);
            }
        }
        // An empty group yields nothing, rather than an emptied placeholder row.
        if (first == null) {
            return Collections.emptyIterator();
        }
        if (kept.isEmpty()) {
            for (String field : stdValueFields) {
                // Only the first row is reused. For fields {costdriver, value}, only value is set
                // to null.
                if (!"costdriver".equals(field)) {
                    first[rowMeta.getFieldIndex(field)] = null;
                }
            }
            kept.add(first);
        }
        return kept.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
