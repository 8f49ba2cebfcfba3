/*
 * Gives one static isEmpty overload per value kind, so callers test text, ids, amounts, records
 * and containers the same way. Every reference overload checks for null first, so none of them
 * throws on a null argument. A bare null literal matches several overloads, so the call needs a
 * cast to pick one.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Empty checks of the app: null, blank text, no elements, or the number 0 (ids are longs, and 0
 * stands for "none").
 */
public class CadEmptyUtils {

    /**
     * The constructor is private because the class is only used through its static checks.
     */
    private CadEmptyUtils() {
    }

    /** Null, or only white space. */
    public static boolean isEmpty(String value) {
        // trim() makes text of only spaces or tabs count as empty, the same as "".
        return value == null || value.trim().isEmpty();
    }

    /** Null or 0. */
    public static boolean isEmpty(Long value) {
        // The null test has to run first, because value == 0L unboxes the Long and would throw on
        // null.
        return value == null || value == 0L;
    }

    /** 0. */
    public static boolean isEmpty(long value) {
        return value == 0L;
    }

    /** 0. */
    public static boolean isEmpty(int value) {
        return value == 0;
    }

    /** Null or zero in value, whatever the scale. */
    public static boolean isEmpty(BigDecimal value) {
        // This uses compareTo rather than equals, so 0.00 counts as empty. new
        // BigDecimal("0.00").equals(BigDecimal.ZERO) is false because the scales differ, while
        // compareTo returns 0.
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }

    /** Null. */
    public static boolean isEmpty(DynamicObject value) {
        return value == null;
    }

    /** Null or no elements. */
    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /** Null or no entries. */
    public static boolean isEmpty(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    /** Null or no elements. */
    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }
}
