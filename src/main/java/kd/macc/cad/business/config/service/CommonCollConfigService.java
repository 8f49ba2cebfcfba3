/*
 * Provides shared helpers for collection configs: a canonical text form of a bill's collected
 * values, used to compare a rebuilt bill with the stored one, and a pass-through query for schemes
 * that leaves the calc method open.
 */
package kd.macc.cad.business.config.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * Services on collection-config schemes shared by the collections.
 */
public class CommonCollConfigService {

    private CommonCollConfigService() {
    }

    /**
     * The collected values of a bill over the fields, to tell whether a bill made again from its
     * source differs from the one kept: "field=value" joined by ";" in field order, a reference as
     * its id, a number without trailing zeros, an "entry.field" as the values of all the entry's
     * rows joined by "|".
     */
    public static String getBillInfoBySelectFields(DynamicObject bill, Set<String> selectFields) {
        List<String> items = new ArrayList<>(selectFields.size());
        // Walking a TreeSet sorts the fields alphabetically, so the text does not depend on the
        // order of the caller's set.
        for (String field : new TreeSet<>(selectFields)) {
            int dot = field.indexOf('.');
            // For "entry.field", only the prefix is read first, to see whether it names an entry
            // collection.
            Object value = bill.get(dot > 0 ? field.substring(0, dot) : field);
            String text;
            // If the prefix value is not a List, the whole dotted path is read through bill.get
            // instead.
            if (dot > 0 && value instanceof List) {
                List<String> rowValues = new ArrayList<>(8);
                for (DynamicObject row : bill.getDynamicObjectCollection(field.substring(0, dot))) {
                    rowValues.add(text(row.get(field.substring(dot + 1))));
                }
                text = String.join("|", rowValues);
            } else {
                text = text(bill.get(field));
            }
            items.add(field + "=" + text);
        }
        return String.join(";", items);
    }

    /**
     * The enabled schemes making the target entity in the app for the org (and cost account), of
     * the cost calc dimensions when given, whatever their calc method; see
     * {@link ImportServiceHelper#getCollConfigs}.
     */
    public static List<DynamicObject> getCollConfigs(Long orgId, Long costAccountId, Set<Long> calcDimensionIds, String targetEntity,
                                                     String appNum, Set<Long> collconfigIds) {
        return ImportServiceHelper.getCollConfigs(orgId, costAccountId, null, calcDimensionIds, targetEntity, appNum, collconfigIds);
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            // Zero is written as "0" whatever its scale; 1.500 becomes "1.5", and 100, which
            // strips to 1E+2, prints as "100" through toPlainString.
            return number.signum() == 0 ? "0" : number.toPlainString();
        }
        // Null becomes an empty string, so a missing value and an empty text compare as equal.
        return value == null ? "" : String.valueOf(value);
    }
}
