/*
 * Reads the three mapping tables of collection-config schemes into per-config maps keyed by config
 * id, each keeping row order. The field and select-value maps split the same fieldmapentity rows
 * by isFixed, so a row lands in exactly one of them. Spaces are removed from source paths, so "a,
 * b" reaches the select builder as "a,b".
 */
package kd.macc.cad.business.config.engine.mapping;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Reads the mappings of collection-config schemes (cad_collconfig):
 * <ul>
 * <li>field mappings, entry fieldmapentity: target field costfield takes the source field srcfield
 * (a path such as {@code treeentryentity.material}; several paths separated by commas are tried in
 * turn) when selectvalue is empty or "1";</li>
 * <li>select-value mappings, the same entry with selectvalue "2": the target field takes the fixed
 * value sourcedata (a reference or a plain value) whatever the source row holds;</li>
 * <li>rule mappings, entry rulemapentity: the cost object field costfield is found from the source
 * field srcfield, which is how a collected row finds its cost object.</li>
 * </ul>
 * Every map is keyed by config id; a config without such rows has an empty map.
 */
public class CollConfigMappingService {

    /** Select value of a mapping row taking a source field. */
    public static final String SELECT_SOURCE_FIELD = "1";

    /** Select value of a mapping row taking a fixed value. */
    public static final String SELECT_FIXED_VALUE = "2";

    public Map<Long, Map<String, String>> getCollConfigMappingMap(List<DynamicObject> collConfigs) {
        Map<Long, Map<String, String>> result = new LinkedHashMap<>(8);
        for (DynamicObject config : collConfigs) {
            Map<String, String> mapping = new LinkedHashMap<>(16);
            for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
                String costField = row.getString("costfield");
                String srcField = row.getString("srcfield");
                // Any selectvalue other than "2", including empty or "1", counts as a source-field
                // row, and rows missing either field are dropped.
                if (isFixed(row) || CadEmptyUtils.isEmpty(costField) || CadEmptyUtils.isEmpty(srcField)) {
                    continue;
                }
                // If costfield repeats, the last row's path wins, since put overwrites.
                mapping.put(costField, srcField.replace(" ", ""));
            }
            result.put(config.getLong("id"), mapping);
        }
        return result;
    }

    /** Target field to the fixed value (a reference's id, or the plain value) as text. */
    public Map<Long, Map<String, String>> getCollSelectValueMappingMap(List<DynamicObject> collConfigs) {
        Map<Long, Map<String, String>> result = new LinkedHashMap<>(8);
        for (DynamicObject config : collConfigs) {
            Map<String, String> mapping = new LinkedHashMap<>(4);
            for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
                String costField = row.getString("costfield");
                // Rows with an empty costfield are skipped, but a null sourcedata is kept as a
                // null value, so the key is still present.
                if (!isFixed(row) || CadEmptyUtils.isEmpty(costField)) {
                    continue;
                }
                Object value = row.get("sourcedata");
                // A reference is reduced to its primary key, so a referenced object with pk 1001
                // becomes "1001"; plain values go through String.valueOf.
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                mapping.put(costField, value == null ? null : String.valueOf(value));
            }
            result.put(config.getLong("id"), mapping);
        }
        return result;
    }

    /**
     * Keys are cost object fields, and a later row with the same costfield overwrites an earlier
     * one.
     */
    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap(List<DynamicObject> collConfigs) {
        Map<Long, Map<String, String>> result = new LinkedHashMap<>(8);
        for (DynamicObject config : collConfigs) {
            Map<String, String> mapping = new LinkedHashMap<>(8);
            for (DynamicObject row : config.getDynamicObjectCollection("rulemapentity")) {
                String costField = row.getString("costfield");
                String srcField = row.getString("srcfield");
                // Unlike field mapping rows, rule rows have no selectvalue check; all that matters
                // is that both fields are non-empty.
                if (!CadEmptyUtils.isEmpty(costField) && !CadEmptyUtils.isEmpty(srcField)) {
                    mapping.put(costField, srcField.replace(" ", ""));
                }
            }
            result.put(config.getLong("id"), mapping);
        }
        return result;
    }

    /** Whether a field mapping row gives a fixed value rather than a source field. */
    public static boolean isFixed(DynamicObject mappingRow) {
        // Only an exact "2" counts, so a null selectvalue gives false.
        return SELECT_FIXED_VALUE.equals(mappingRow.getString("selectvalue"));
    }
}
