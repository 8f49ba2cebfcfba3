/*
 * A static, non-instantiable helper that lets amount arithmetic treat a missing BigDecimal as
 * zero.
 */
package kd.macc.cad.algox.utils;

import java.math.BigDecimal;

/**
 * Null-safe amounts and quantities of the calculation engines.
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /** The value, or 0 when it is null. */
    public static BigDecimal getOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
