/*
 * Decides for each voucher row whether it falls outside a scheme's dimension conditions. Each row
 * value is reduced to trimmed texts and compared with the scheme's values. isFilterAssgrp walks
 * the scheme's dimensions and stops at the first one that rejects the row, and texts flattens
 * nested maps and collections.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QCP;

/**
 * Manufacturing fee collection from vouchers: whether a voucher row's accounting dimensions
 * (assist groups) meet the value conditions of the collection-config scheme that reads it.
 */
public class MfgfeeBillImportHelper {

    private MfgfeeBillImportHelper() {
    }

    /**
     * True when the row is to be left out. The scheme lists, per dimension (assgrp), the values it
     * takes, and per dimension (assgrpcondition) how: "not in" (or "!=") takes the rows whose value
     * is not among them, any other (or none, "in") the rows whose value is. A row value that is a
     * map (a referenced base data: id, number, ...) matches when any of its values does; values are
     * compared as text. A dimension the scheme lists no values for is not checked.
     *
     * @param vAssgrpValueMap   the row's dimension values
     * @param assgrpMap         the scheme's values per dimension
     * @param assgrpConditionMap the scheme's condition per dimension
     */
    public static boolean isFilterAssgrp(LinkedHashMap<String, Object> vAssgrpValueMap, Map<String, List<String>> assgrpMap,
                                         Map<String, String> assgrpConditionMap) {
        if (assgrpMap == null || assgrpMap.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, List<String>> dimension : assgrpMap.entrySet()) {
            List<String> values = dimension.getValue();
            if (values == null || values.isEmpty()) {
                continue;
            }
            // A dimension missing from the row gives no texts and never matches, so an "in"
            // condition leaves the row out and a "not in" keeps it.
            Object rowValue = vAssgrpValueMap == null ? null : vAssgrpValueMap.get(dimension.getKey());
            boolean matched = false;
            for (String text : texts(rowValue)) {
                for (Object value : values) {
                    // Scheme values are trimmed as well, so " 01" and "01" match.
                    if (text.equals(String.valueOf(value).trim())) {
                        matched = true;
                    }
                }
            }
            String condition = assgrpConditionMap == null ? null : assgrpConditionMap.get(dimension.getKey());
            boolean exclude = condition != null
                    && (QCP.not_in.equalsIgnoreCase(condition.trim()) || QCP.not_equals.equals(condition.trim()));
            // exclude equal to matched means this dimension rejects the row. Example: condition
            // "not in", values [A], row value "A" gives exclude=true and matched=true, so the row
            // is left out.
            if (exclude == matched) {
                return true;
            }
        }
        return false;
    }

    private static List<String> texts(Object rowValue) {
        List<String> texts = new ArrayList<>(4);
        // The recursion reaches any depth; a map counts only through its values, never its keys.
        if (rowValue instanceof Map) {
            for (Object value : ((Map<?, ?>) rowValue).values()) {
                texts.addAll(texts(value));
            }
        } else if (rowValue instanceof Collection) {
            for (Object value : (Collection<?>) rowValue) {
                texts.addAll(texts(value));
            }
        } else if (rowValue != null) {
            texts.add(String.valueOf(rowValue).trim());
        }
        return texts;
    }
}
