package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in of the platform's grouped row set: groups by fields, then aggregates (sum/min/max/count) or reduces each group. */
public class GroupbyDataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final String[] groupFields;
    private final List<Expr.Item> aggregates = new ArrayList<>();

    GroupbyDataSet(RowMeta rowMeta, List<Object[]> rows, String[] groupFields) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return aggregate("sum(" + field + ")", alias);
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return aggregate("min(" + field + ")", alias);
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return aggregate("max(" + field + ")", alias);
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        return aggregate("count(*)", alias);
    }

    private GroupbyDataSet aggregate(String expression, String alias) {
        aggregates.add(new Expr.Item(Expr.parse(expression, rowMeta), alias, false));
        return this;
    }

    /** One row per group, in order of first appearance: the group fields, then the aggregates. */
    public DataSet finish() {
        List<Expr.Item> items = new ArrayList<>();
        for (String f : groupFields) {
            int i = rowMeta.getFieldIndex(f);
            items.add(new Expr.Item(Expr.field(i, rowMeta.getField(i).getDataType()), rowMeta.getField(i).getName(),
                    false));
        }
        items.addAll(aggregates);
        RowMeta meta = DataSet.meta(items);
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = items.get(i).expr.fn.apply(group.get(0), group);
            }
            out.add(DataSetBuilder.convert(meta, values));
        }
        return new DataSet(meta, out);
    }

    /** The function's result rows of every group, laid out by its result meta. */
    public DataSet reduceGroup(ReduceGroupFunction function) {
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Iterator<Row> groupRows = group.stream().map(r -> new Row(rowMeta, r)).iterator();
            function.reduce(groupRows).forEachRemaining(r -> out.add(DataSetBuilder.convert(meta, r)));
        }
        return new DataSet(meta, out);
    }

    private Map<List<Object>, List<Object[]>> groups() {
        int[] keys = new int[groupFields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = rowMeta.getFieldIndex(groupFields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(keys.length);
            for (int k : keys) {
                key.add(Expr.key(row[k]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }
}
