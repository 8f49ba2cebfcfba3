/*
 * Turns a null amount into BigDecimal.ZERO so sums and comparisons need no null check.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;

/**
 * Null-safe amounts and quantities.
 */
public class BigDecimalUtils {

    private BigDecimalUtils() {
    }

    /** The value, or 0 when it is null. */
    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
