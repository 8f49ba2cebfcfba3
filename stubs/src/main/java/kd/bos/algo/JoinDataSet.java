package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the platform's join under construction: key pairs by {@link #on}, output fields by {@link #select}
 * (items of each side, "field" or "field as alias"), rows by {@link #finish()}. Null keys never match; the missing
 * side of an outer-join row reads as nulls.
 */
public class JoinDataSet {

    private final RowMeta leftMeta;
    private final RowMeta rightMeta;
    private final List<Object[]> leftRows;
    private final List<Object[]> rightRows;
    private final JoinType type;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.leftMeta = left.getRowMeta();
        this.rightMeta = right.getRowMeta();
        this.leftRows = left.take();
        this.rightRows = right.take();
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Expr.Item> left = leftFields == null ? DataSet.fieldItems(leftMeta) : DataSet.items(leftFields, leftMeta);
        List<Expr.Item> right = rightFields == null ? DataSet.fieldItems(rightMeta)
                : DataSet.items(rightFields, rightMeta);
        List<Expr.Item> all = new ArrayList<>(left);
        all.addAll(right);
        RowMeta meta = DataSet.meta(all);

        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int i = 0; i < rightRows.size(); i++) {
            List<Object> key = key(rightRows.get(i), rightMeta, rightKeys);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
            }
        }
        boolean[] matched = new boolean[rightRows.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : leftRows) {
            List<Object> key = key(l, leftMeta, leftKeys);
            List<Integer> hits = key == null ? null : index.get(key);
            if (hits != null) {
                for (int h : hits) {
                    matched[h] = true;
                    out.add(combine(meta, left, l, right, rightRows.get(h)));
                }
            } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                out.add(combine(meta, left, l, right, null));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int i = 0; i < rightRows.size(); i++) {
                if (!matched[i]) {
                    out.add(combine(meta, left, null, right, rightRows.get(i)));
                }
            }
        }
        return new DataSet(meta, out);
    }

    private static List<Object> key(Object[] row, RowMeta meta, List<String> fields) {
        List<Object> key = new ArrayList<>(fields.size());
        for (String f : fields) {
            Object v = row[meta.getFieldIndex(f)];
            if (v == null) {
                return null;
            }
            key.add(Expr.key(v));
        }
        return key;
    }

    private static Object[] combine(RowMeta meta, List<Expr.Item> left, Object[] l, List<Expr.Item> right,
            Object[] r) {
        Object[] values = new Object[left.size() + right.size()];
        for (int i = 0; i < left.size(); i++) {
            values[i] = l == null ? null : left.get(i).expr.eval(l);
        }
        for (int i = 0; i < right.size(); i++) {
            values[left.size() + i] = r == null ? null : right.get(i).expr.eval(r);
        }
        return DataSetBuilder.convert(meta, values);
    }
}
