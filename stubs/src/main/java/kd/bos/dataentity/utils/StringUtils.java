package kd.bos.dataentity.utils;

/** Stand-in of the platform's data-entity text helpers. */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
