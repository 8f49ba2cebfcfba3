package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the platform's row-set builder: rows appended one by one, converted to the field types. */
public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(convert(rowMeta, values));
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(row.values());
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }

    static Object[] convert(RowMeta meta, Object[] values) {
        if (values.length != meta.getFieldCount()) {
            throw new IllegalArgumentException("Row has " + values.length + " values, meta has "
                    + meta.getFieldCount() + " fields");
        }
        Object[] row = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            row[i] = meta.getField(i).getDataType().convert(values[i]);
        }
        return row;
    }
}
