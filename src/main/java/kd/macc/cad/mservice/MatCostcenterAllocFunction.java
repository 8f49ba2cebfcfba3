/*
 * Turns one group of rows into allocation rows: it copies every row into an array, numbers the
 * rows from 1, fixes the standard value at scale 10, and rounds each allocated amount and
 * quantity. It then adds the rounding remainder of the group's total amount and base quantity to
 * the row with the largest standard value. Totals and material precision are read once from the
 * first row, and the output keeps the input row meta.
 */
package kd.macc.cad.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.cad.algox.utils.BigDecimalUtil;

/**
 * Expects the rows of one bill per call, so the first row's baseqty and amount are taken as that
 * bill's totals.
 */
public class MatCostcenterAllocFunction extends ReduceGroupFunction {

    /**
     * Input and output layout; it must hold value, allocamount, allocqty and seq, and the output
     * arrays copy fields by position in this order.
     */
    private final RowMeta rowmeta;
    /**
     * Scale to which every allocamount is rounded half up.
     */
    private final int amtprecision;

    public MatCostcenterAllocFunction(RowMeta rowmeta, int amtprecision) {
        this.rowmeta = rowmeta;
        this.amtprecision = amtprecision;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {

        List<Object[]> objs = new ArrayList<Object[]>(10);
        // Null until the first row is read; afterwards each rounded share is subtracted, so what
        // remains is the rounding difference to push onto one row.
        BigDecimal baseqty = null;
        BigDecimal amount = null;
        Integer matprecision = null;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            if (baseqty == null) {
                baseqty = BigDecimalUtil.getOrZero(row.getBigDecimal("baseqty"));
                amount = BigDecimalUtil.getOrZero(row.getBigDecimal("amount"));
                // A missing material precision rounds quantities to whole units.
                matprecision = row.getInteger("matprecision");
                if (matprecision == null) {
                    matprecision = 0;
                }
            }
            int fieldCount = rowmeta.getFieldCount();
            Object[] obj = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                obj[i] = row.get(i);
            }
            objs.add(obj);
        }
        // An empty group produces no rows rather than failing on the null totals below.
        if (objs.isEmpty()) {
            return Collections.emptyIterator();
        }

        int valueIndex = rowmeta.getFieldIndex("value");
        int allocamountIndex = rowmeta.getFieldIndex("allocamount");
        int allocqtyIndex = rowmeta.getFieldIndex("allocqty");
        int seqIndex = rowmeta.getFieldIndex("seq");

        Object[] maxRow = null;

        int seq = 1;
        for (Object[] row : objs) {
            BigDecimal value = (BigDecimal) row[valueIndex];
            // Only a strictly greater value replaces maxRow, so on ties the earliest row keeps the
            // remainder.
            if (maxRow == null || value.compareTo((BigDecimal) maxRow[valueIndex]) > 0) {
                maxRow = row;
            }

            // 累计序号
            row[seqIndex] = seq++;

            // 固定分配标准值小数位数
            row[valueIndex] = value.setScale(10, RoundingMode.HALF_UP);

            BigDecimal allocamount = (BigDecimal) row[allocamountIndex];
            BigDecimal roundedAllocamount = allocamount.setScale(amtprecision, RoundingMode.HALF_UP);
            row[allocamountIndex] = roundedAllocamount;

            // Example: amount 100.00 split over three equal values gives 33.3333… per row, rounded
            // to 33.33; 0.01 remains and is added to maxRow, which ends at 33.34.
            amount = amount.subtract(roundedAllocamount);

            // 材料数量精度与材料精度明细一致
            BigDecimal allocqty = (BigDecimal) row[allocqtyIndex];
            BigDecimal roundedAllocqty = allocqty.setScale(matprecision, RoundingMode.HALF_UP);
            row[allocqtyIndex] = roundedAllocqty;
            // Same scheme as the amount, but rounded to the material unit's precision, so the
            // entry quantities add back to the bill's baseqty.
            baseqty = baseqty.subtract(roundedAllocqty);
        }

        // 尾差调整到分配标准值最大的行
        if (amount.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            maxRow[allocamountIndex] = ((BigDecimal) maxRow[allocamountIndex]).add(amount);
        }
        if (baseqty.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            maxRow[allocqtyIndex] = ((BigDecimal) maxRow[allocqtyIndex]).add(baseqty);
        }

        return objs.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Same meta as the input, which already carries the allocamount, allocqty and seq fields
        // added by the caller.
        return rowmeta;
    }
}
