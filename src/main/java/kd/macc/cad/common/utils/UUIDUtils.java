/*
 * Takes a random UUID, removes its dashes to leave 32 hex characters, and keeps the first n. An n
 * above 32 or below 0 makes substring throw.
 */
package kd.macc.cad.common.utils;

import java.util.UUID;

/**
 * Random codes taken from UUIDs.
 */
public class UUIDUtils {

    private UUIDUtils() {
    }

    /** A random code of n hexadecimal characters (n at most 32), e.g. "ab12" for 4. */
    public static String getUUIDN(int n) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, n);
    }
}
