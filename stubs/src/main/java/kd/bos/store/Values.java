package kd.bos.store;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in's value rules for the in-memory store: the conversions and comparisons a database does
 * between the values held (numbers, texts, dates, booleans, references by object or by id).
 */
public final class Values {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,3})?)?)?");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private Values() {
    }

    public static boolean isDateText(String text) {
        return text != null && DATE.matcher(text).matches();
    }

    public static Date parseDate(String text) {
        String t = text.replace('T', ' ');
        String pattern = t.length() == 10 ? "yyyy-MM-dd" : t.length() == 16 ? "yyyy-MM-dd HH:mm"
                : t.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS";
        try {
            return new SimpleDateFormat(pattern).parse(t);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** The id of a reference held as an object or as an id; other values as they are. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    public static Long toLong(Object value) {
        Object v = plain(value);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String text = v.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return new BigDecimal(text).longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        Object v = plain(value);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = v.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static Boolean toBoolean(Object value) {
        Object v = plain(value);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String text = v.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        Object v = plain(value);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String text = v.toString().trim();
        return text.isEmpty() ? null : parseDate(text);
    }

    public static String toText(Object value) {
        Object v = plain(value);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** Equality as the database compares: numbers by value, dates by time, booleans against 1/0. */
    public static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == null && y == null;
        }
        Integer order = order(x, y);
        return order != null ? order == 0 : toText(x).equals(toText(y));
    }

    /** Ordering as the database sorts; null first. */
    public static int compare(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        Integer order = order(x, y);
        return order != null ? order : toText(x).compareTo(toText(y));
    }

    private static Integer order(Object x, Object y) {
        if (x instanceof Boolean || y instanceof Boolean) {
            return Boolean.compare(toBoolean(x), toBoolean(y));
        }
        if (x instanceof Number || y instanceof Number) {
            if (isNumeric(x) && isNumeric(y)) {
                return toBigDecimal(x).compareTo(toBigDecimal(y));
            }
            return null;
        }
        if (x instanceof Date || y instanceof Date) {
            Object other = x instanceof Date ? y : x;
            if (other instanceof Date || (other instanceof String && isDateText((String) other))) {
                return toDate(x).compareTo(toDate(y));
            }
        }
        return null;
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || NUMBER.matcher(v.toString().trim()).matches();
    }
}
