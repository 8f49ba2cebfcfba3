/*
 * Turns each config's filterentity rows into QFilter conditions, one list per config id in the
 * configs' order, for callers to combine when querying source bills. Every row is normalized
 * first: the field is trimmed, the operator is lowercased and list values are split and trimmed.
 */
package kd.macc.cad.business.config.engine.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Reads the filters of collection-config schemes (cad_collconfig, entry filterentity): each row
 * is one condition on the source bill, source field filterfield compared with filtervalue by
 * filtercompare ("=", "!=", "&gt;", "&gt;=", "&lt;", "&lt;=", "in", "not in", "like", "not like",
 * "is null", "is not null"; "=" when empty). For "in" and "not in" the value is a comma-separated
 * list. All conditions of a config must hold.
 */
public class CollConfigFilterService {

    /** Config id to the QFilters of its conditions; a config without conditions has an empty list. */
    public Map<Long, List<QFilter>> getCollConfigFilterMap(List<DynamicObject> collConfigs) {
        Map<Long, List<QFilter>> result = new LinkedHashMap<>(8);
        for (DynamicObject config : collConfigs) {
            List<QFilter> filters = new ArrayList<>(4);
            // A row whose field is empty makes toFilter return null, and that row is dropped
            // without failing the rest of the config.
            for (DynamicObject row : config.getDynamicObjectCollection("filterentity")) {
                QFilter filter = toFilter(row.getString("filterfield"), row.getString("filtercompare"), row.getString("filtervalue"));
                if (filter != null) {
                    filters.add(filter);
                }
            }
            // The map is keyed by id, so a config id that appears twice replaces its earlier list.
            result.put(config.getLong("id"), filters);
        }
        return result;
    }

    private QFilter toFilter(String field, String compare, String value) {
        if (CadEmptyUtils.isEmpty(field)) {
            return null;
        }
        // Trimming and lowercasing let an operator written as " IN " match the lowercase operators
        // listed above.
        String cp = CadEmptyUtils.isEmpty(compare) ? QCP.equals : compare.trim().toLowerCase();
        // Null checks take no value, so filtervalue is ignored for them.
        if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
            return new QFilter(field.trim(), cp);
        }
        if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
            List<String> values = new ArrayList<>(4);
            // A null value gives an empty list, and blank items are skipped, so "a, ,b" yields [a,
            // b].
            for (String item : Arrays.asList(value == null ? new String[0] : value.split(","))) {
                if (!item.trim().isEmpty()) {
                    values.add(item.trim());
                }
            }
            return new QFilter(field.trim(), cp, values);
        }
        // Every other operator passes the raw value, untrimmed and possibly null.
        return new QFilter(field.trim(), cp, value);
    }
}
