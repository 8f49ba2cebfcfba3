package kd.bos.login.utils;

/** Stand-in of the platform's sign-in text helpers. */
public class StringUtils {

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
