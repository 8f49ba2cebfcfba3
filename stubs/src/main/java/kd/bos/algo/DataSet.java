package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in of the platform's row set: rows of values laid out by a {@link RowMeta}. Reading it (iteration) and every
 * operation on it consume the rows not yet read, as on the platform; {@link #copy()} gives an unread twin. Each
 * operation computes a new row set from those rows.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** The unread rows, which this row set then counts as read. */
    List<Object[]> take() {
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    public DataSet select(String fields) {
        return project(rowMeta, take(), Expr.items(fields, rowMeta));
    }

    public DataSet select(String[] fields) {
        return project(rowMeta, take(), items(fields, rowMeta));
    }

    public DataSet filter(String condition) {
        Expr cond = Expr.parse(condition, rowMeta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            if (Boolean.TRUE.equals(cond.eval(row))) {
                out.add(row);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            if (function.test(new Row(rowMeta, row))) {
                out.add(row);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet addField(String expression, String alias) {
        List<Expr.Item> items = fieldItems(rowMeta);
        items.add(new Expr.Item(Expr.parse(expression, rowMeta), alias, false));
        return project(rowMeta, take(), items);
    }

    public DataSet removeFields(String[] fields) {
        Set<Integer> removed = new HashSet<>();
        for (String f : fields) {
            removed.add(rowMeta.getFieldIndex(f));
        }
        List<Expr.Item> items = fieldItems(rowMeta);
        for (int i = items.size() - 1; i >= 0; i--) {
            if (removed.contains(i)) {
                items.remove(i);
            }
        }
        return project(rowMeta, take(), items);
    }

    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    /** Appends the other sets' rows by position under this set's fields; the field counts must agree. */
    public DataSet union(DataSet[] others) {
        List<Object[]> out = take();
        for (DataSet other : others) {
            if (other.rowMeta.getFieldCount() != rowMeta.getFieldCount()) {
                throw new IllegalArgumentException("union of row sets with different fields: "
                        + Arrays.toString(rowMeta.getFields()) + " and " + Arrays.toString(other.rowMeta.getFields()));
            }
            for (Object[] row : other.take()) {
                out.add(DataSetBuilder.convert(rowMeta, row));
            }
        }
        return new DataSet(rowMeta, out);
    }

    /** Sorts by "expr [asc|desc]" items; nulls come first in ascending order. */
    public DataSet orderBy(String[] fields) {
        List<Expr.Item> items = Expr.orderItems(String.join(",", fields), rowMeta);
        List<Object[]> out = take();
        out.sort(comparator(items));
        return new DataSet(rowMeta, out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : take()) {
            seen.putIfAbsent(key(row), row);
        }
        return new DataSet(rowMeta, new ArrayList<>(seen.values()));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rowMeta, take(), fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet rightJoin(DataSet right) {
        return join(right, JoinType.RIGHT);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return join(right, JoinType.FULL);
    }

    /** Runs "select items [where cond] [group by exprs] [order by items]" on this row set (no from clause). */
    public DataSet executeSql(String sql) {
        Expr.Query q = Expr.query(sql, rowMeta);
        List<Object[]> src = take();
        if (q.where != null) {
            src.removeIf(row -> !Boolean.TRUE.equals(q.where.eval(row)));
        }
        boolean grouped = !q.groupBy.isEmpty() || q.items.stream().anyMatch(i -> i.expr.agg);
        DataSet result;
        if (grouped) {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : src) {
                List<Object> key = new ArrayList<>();
                for (Expr e : q.groupBy) {
                    key.add(Expr.key(e.eval(row)));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            RowMeta meta = meta(q.items);
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> group : groups.values()) {
                Object[] values = new Object[q.items.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = q.items.get(i).expr.fn.apply(group.get(0), group);
                }
                out.add(DataSetBuilder.convert(meta, values));
            }
            result = new DataSet(meta, out);
        } else {
            result = project(rowMeta, src, q.items);
        }
        return q.orderBy == null ? result : result.orderBy(new String[] {q.orderBy});
    }

    /** The number of non-null values of a field, or of its distinct values. */
    public int count(String field, boolean distinct) {
        int i = rowMeta.getFieldIndex(field);
        Set<Object> values = new HashSet<>();
        int n = 0;
        for (Object[] row : take()) {
            if (row[i] != null && (!distinct || values.add(Expr.key(row[i])))) {
                n++;
            }
        }
        return n;
    }

    /** Keeps the unread rows under a new id for the hint's timeout; {@link Algo#getCacheDataSet} reads them back. */
    public CachedDataSet cache(CacheHint hint) {
        String id = UUID.randomUUID().toString();
        CachedDataSet cached = new CachedDataSet(id, rowMeta, take(), hint.getTimeoutMillis());
        Algo.CACHE.put(id, cached);
        return cached;
    }

    // ---------------------------------------------------------------- helpers

    static List<Expr.Item> items(String[] fields, RowMeta meta) {
        List<Expr.Item> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Expr.items(f, meta));
        }
        return items;
    }

    static List<Expr.Item> fieldItems(RowMeta meta) {
        List<Expr.Item> items = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            Field f = meta.getField(i);
            items.add(new Expr.Item(Expr.field(i, f.getDataType()), f.getName(), false));
        }
        return items;
    }

    static RowMeta meta(List<Expr.Item> items) {
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(items.get(i).name, items.get(i).expr.type);
        }
        return new RowMeta(fields);
    }

    private static DataSet project(RowMeta source, List<Object[]> rows, List<Expr.Item> items) {
        RowMeta meta = meta(items);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = items.get(i).expr.eval(row);
            }
            out.add(DataSetBuilder.convert(meta, values));
        }
        return new DataSet(meta, out);
    }

    static Comparator<Object[]> comparator(List<Expr.Item> items) {
        return (a, b) -> {
            for (Expr.Item item : items) {
                Object x = item.expr.eval(a);
                Object y = item.expr.eval(b);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expr.compare(x, y);
                if (c != 0) {
                    return item.desc ? -c : c;
                }
            }
            return 0;
        };
    }

    static List<Object> key(Object[] row) {
        List<Object> key = new ArrayList<>(row.length);
        for (Object v : row) {
            key.add(Expr.key(v));
        }
        return key;
    }
}
