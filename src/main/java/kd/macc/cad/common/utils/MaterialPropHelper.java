/*
 * Fills material property columns that the source query left null. Each select field is parsed
 * into a material path, a property and a target column. The material ids of rows still missing
 * that column are collected, the property is read from bd_material in one query, and the values
 * are written back into the same rows in place. Fields that are not on a material path are
 * skipped.
 */
package kd.macc.cad.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Material properties read with source rows: a select field {@code <path>.material.<property>}
 * (optionally "AS alias") that the source query left empty is filled from the material
 * (bd_material) the row's {@code <path>.material} column names, with one query per property.
 */
public class MaterialPropHelper {

    private MaterialPropHelper() {
    }

    public static void queryMaterialPropAndSet(DynamicObjectCollection rows, String selectFields) {
        if (CadEmptyUtils.isEmpty(rows) || CadEmptyUtils.isEmpty(selectFields)) {
            return;
        }
        for (String item : selectFields.split(",")) {
            // "a.material.name AS mname" splits into three words and "a.material.name mname" into
            // two. In both cases the first word is the path.
            String[] words = item.trim().split("\\s+");
            String path = words[0];
            int at = path.lastIndexOf(".material.");
            if (at < 0 && !path.startsWith("material.")) {
                continue;
            }
            String materialColumn = at < 0 ? "material" : path.substring(0, at) + ".material";
            // For "a.material.name", at is 1, so materialColumn is "a.material" and property is
            // "name". For "material.name", they are "material" and "name".
            String property = path.substring(at < 0 ? "material.".length() : at + ".material.".length());
            // The row column is the alias when one is given, and otherwise the full path.
            String column = words.length == 3 ? words[2] : words.length == 2 ? words[1] : path;
            Set<Long> materialIds = new HashSet<>(16);
            for (DynamicObject row : rows) {
                // Only rows whose column is still null and whose material id is not 0 are queried,
                // because 0 means no material.
                if (row.get(column) == null && row.containsProperty(materialColumn) && row.getLong(materialColumn) != 0L) {
                    materialIds.add(row.getLong(materialColumn));
                }
            }
            if (materialIds.isEmpty()) {
                continue;
            }
            Map<Long, Object> values = new HashMap<>(16);
            // The property is aliased to value, so each result row is read the same way whatever
            // property was asked for.
            for (DynamicObject material : QueryServiceHelper.query("bd_material", "id," + property + " value",
                    new QFilter("id", "in", materialIds).toArray())) {
                values.put(material.getLong("id"), material.get("value"));
            }
            for (DynamicObject row : rows) {
                if (row.get(column) == null && row.containsProperty(materialColumn)) {
                    // A material id of 0, or one not found, gets null from the map, so that column
                    // stays null.
                    row.set(column, values.get(row.getLong(materialColumn)));
                }
            }
        }
    }
}
