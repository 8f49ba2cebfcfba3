/*
 * Builds keycol texts from a map of dimension name to value. getKeycol returns the text alone and
 * touches no database. getCalcKey queries cad_keycol by that text and saves a new record only when
 * the text is absent and create is set. Both go through buildKeycol, which fixes the field order;
 * text reduces each value to its text form or drops it.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * Calculation key columns (keycol) of materials: the joined values of a material's calc dimensions,
 * registered once in cad_keycol (fields keycol, material) so cost records can point at them.
 * <p>
 * A keycol lists each dimension that has a value as {@code name:value}, joined by ";", the standard
 * dimensions in the fixed order material, auxproperty, configuredcode, tracknumber, project, wbs, lot,
 * then the extended ones in the order given. Empty values (null, blank, 0) are left out, so a
 * dimension set to 0 and a dimension not used give the same keycol. Example: material 1 with
 * configured code 5 gives "material:1;configuredcode:5". It never holds "@", which callers use to
 * join keycols with other values.
 */
public class CalcKeyHelper {

    /**
     * The order of this array is the order inside every keycol, so reordering it changes each
     * built text and breaks lookups of keycols already registered.
     */
    private static final String[] STANDARD_DIMENSIONS = {"material", "auxproperty", "configuredcode", "tracknumber",
        "project", "wbs", "lot"};

    private static final String KEYCOL = "cad_keycol";

    private CalcKeyHelper() {
    }

    /**
     * The dimension fields of a dimension text: the first and last character are stripped and the
     * rest split on commas. Example: ",configuredcode,tracknumber," gives {configuredcode,
     * tracknumber}; a zero-length text gives an empty set.
     */
    public static Set<String> getDimensions(String dimension) {
        Set<String> set = new HashSet<>(16);
        if (dimension == null || dimension.length() == 0) {
            return set;
        }
        dimension = dimension.substring(1, dimension.length() - 1);
        // split keeps leading empty strings, so ",,a," gives the set {"", "a"}.
        for (String item : dimension.split(",")) {
            set.add(item);
        }
        return set;
    }

    /**
     * The keycol of the dimension values, with the id of its cad_keycol record. A keycol not yet
     * registered gets id 0, or with create is registered there and gets the new record's id.
     */
    public static Keycol getCalcKey(Map<String, Object> keyColMap, List<?> extColList, boolean create) {
        String keycol = buildKeycol(keyColMap, extColList);
        // The lookup matches the exact keycol text; because empty values are dropped, maps that
        // differ only in zero or blank values share one record.
        DynamicObject registered = QueryServiceHelper.queryOne(KEYCOL, "id", new QFilter("keycol", "=", keycol).toArray());
        if (registered != null) {
            return new Keycol(registered.getLong("id"), keycol);
        }
        // Without create nothing is written, and id 0 marks the keycol as unregistered.
        if (!create) {
            return new Keycol(0L, keycol);
        }
        DynamicObject newKeycol = BusinessDataServiceHelper.newDynamicObject(KEYCOL);
        newKeycol.set("keycol", keycol);
        // The raw map value is stored, not the text form used in the keycol, and it is null when
        // the map has no material.
        newKeycol.set("material", keyColMap.get("material"));
        SaveServiceHelper.save(new DynamicObject[]{newKeycol});
        return new Keycol(newKeycol.getLong("id"), keycol);
    }

    /** The keycol text of the dimension values, whether it is registered in cad_keycol or not. */
    public static String getKeycol(Map<String, Object> keyColMap, List<?> extColList) {
        return buildKeycol(keyColMap, extColList);
    }

    private static String buildKeycol(Map<String, Object> keyColMap, List<?> extColList) {
        List<String> fields = new ArrayList<>(16);
        for (String field : STANDARD_DIMENSIONS) {
            fields.add(field);
        }
        if (extColList != null) {
            for (Object field : extColList) {
                // An extended field that is already present, whether standard or repeated, is
                // skipped, so it appears only once, at its first position.
                if (field != null && !fields.contains(field.toString())) {
                    fields.add(field.toString());
                }
            }
        }
        StringJoiner keycol = new StringJoiner(";");
        for (String field : fields) {
            String value = text(keyColMap.get(field));
            if (value != null) {
                keycol.add(field + ":" + value);
            }
        }
        return keycol.toString();
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            // A DynamicObject counts by its primary key, so a loaded object and its bare id give
            // the same keycol text.
            value = ((DynamicObject) value).getPkValue();
        }
        String text = value.toString().trim();
        // Example: " 0 " trims to "0" and is dropped, while "0.0" or "00" stays, because only the
        // exact text 0 counts as empty; a map without the field gives null and is dropped the same
        // way.
        return text.isEmpty() || "0".equals(text) ? null : text;
    }
}
