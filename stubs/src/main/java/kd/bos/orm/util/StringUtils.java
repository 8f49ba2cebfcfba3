package kd.bos.orm.util;

/** Stand-in of the platform's ORM text helpers. */
public class StringUtils {

    /** Null or empty text (any value is read as its text). */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
