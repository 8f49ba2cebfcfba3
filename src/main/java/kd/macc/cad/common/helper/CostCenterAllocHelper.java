/*
 * Static readers that make bill fields uniform: a reference collapses to its id and a missing
 * amount to zero, so callers compare plain values.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reading the fields of allocation bills the same way whether a reference is held as an object
 * or as its id, and whether a number is set or not.
 */
public class CostCenterAllocHelper {

    private CostCenterAllocHelper() {
    }

    /** The field as an id: a reference's id, a number's value; 0 when empty. */
    public static Long getLongValue(DynamicObject bill, String field) {
        Object value = bill.get(field);
        // A loaded reference holds the referenced object, so its id is read from that object; any
        // other value is read directly as a number.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return bill.getLong(field);
    }

    /** The field as an amount; zero when empty. */
    public static BigDecimal getBigDecimalValue(DynamicObject bill, String field) {
        BigDecimal value = bill.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
