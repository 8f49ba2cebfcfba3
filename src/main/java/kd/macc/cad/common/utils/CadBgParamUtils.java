/*
 * Reads background parameters by key, falling back from an org's own value to the all-orgs value
 * to a caller default. Every lookup runs a fresh query through findValue with no caching. The int
 * readers parse the all-orgs string and fall back to the default on a bad number.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Background parameters of the app: key/value rows of cad_bgparam. A row with an org holds that
 * accounting org's own value; a row without one (org empty or 0) holds the value for all orgs.
 */
public class CadBgParamUtils {

    private static final String ENTITY = "cad_bgparam";

    private CadBgParamUtils() {
    }

    /** The value for all orgs, or the default when there is none. */
    public static String getCadBgParamForString(String key, String defaultValue) {
        String value = findValue(null, key);
        return value == null ? defaultValue : value;
    }

    /** The org's own value, else the value for all orgs, else the default. */
    public static String getCadBgParamForString(Long orgId, String key, String defaultValue) {
        // Up to two queries: the org's row first, then the all-orgs row when the org has none.
        String value = findValue(orgId, key);
        if (value == null) {
            value = findValue(null, key);
        }
        return value == null ? defaultValue : value;
    }

    /** The value for all orgs as a whole number; the default when there is none or it is not a number. */
    public static int getCadParamForInt(String key, int defaultValue) {
        return toInt(getCadBgParamForString(key, null), defaultValue);
    }

    /**
     * A supply-chain switch the collections follow, kept among the same background parameters;
     * the default when there is none or it is not a number.
     */
    public static int getScmParamForInt(String key, int defaultValue) {
        return toInt(getCadBgParamForString(key, null), defaultValue);
    }

    private static int toInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // trim lets padded values parse: " 50 " gives 50, while "5.0" gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The value of the key's row for the org, or of its row for all orgs when orgId is null. */
    private static String findValue(Long orgId, String key) {
        // All rows of the key are fetched and scanned in the order returned; if several share an
        // org, the first one wins.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "value,org",
                new QFilter[]{new QFilter("key", "=", key)});
        for (DynamicObject row : rows) {
            long org = row.getLong("org");
            // With a null orgId only a row with org 0 matches, which is the all-orgs row.
            if (orgId == null ? org == 0L : org == orgId) {
                return row.getString("value");
            }
        }
        return null;
    }
}
