package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/** Stand-in of the platform's field data types; each type converts the values put under it. */
public final class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType StringType = new DataType("String");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of a single value, as a literal or a computed column gets it. */
    static DataType of(Object value) {
        if (value instanceof Long) {
            return LongType;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        } else if (value instanceof Double || value instanceof Float) {
            return DoubleType;
        } else if (value instanceof BigDecimal) {
            return BigDecimalType;
        } else if (value instanceof String) {
            return StringType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        } else if (value instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    boolean isIntegral() {
        return this == LongType || this == IntegerType;
    }

    /** Converts a value to this type's Java class; null stays null. */
    Object convert(Object v) {
        if (v == null || this == AnyType) {
            return v;
        }
        if (this == StringType) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (this == BooleanType) {
            if (v instanceof Boolean) {
                return v;
            }
            if (v instanceof Number) {
                return ((Number) v).doubleValue() != 0;
            }
            String s = v.toString().trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        if (this == DateType || this == TimestampType) {
            return v instanceof Number ? new Date(((Number) v).longValue()) : v;
        }
        if (v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        BigDecimal num = Expr.big(v);
        if (this == LongType) {
            return v instanceof Long ? v : num.longValue();
        } else if (this == IntegerType) {
            return v instanceof Integer ? v : num.intValue();
        } else if (this == DoubleType) {
            return v instanceof Double ? v : num.doubleValue();
        }
        return num;
    }

    @Override
    public String toString() {
        return name;
    }
}
