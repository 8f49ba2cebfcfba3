package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/** Stand-in of the platform's row: values laid out by a {@link RowMeta}, read by position or field name. */
public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    Object[] values() {
        return values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    public Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convert(get(field));
    }

    public Double getDouble(String field) {
        return (Double) DataType.DoubleType.convert(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(field));
    }

    public String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    public Boolean getBoolean(String field) {
        return (Boolean) DataType.BooleanType.convert(get(field));
    }

    public Date getDate(String field) {
        return (Date) DataType.DateType.convert(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
