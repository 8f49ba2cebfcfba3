/*
 * Loads the listed cost objects of the app's entity. For each one it builds a dimension map from
 * the material and the fields its calc dimension names. It gets or registers the keycol through
 * CalcKeyHelper.getCalcKey with create set, writes the id into the target field, and saves all the
 * objects in one call. The two public methods differ only in which pair of fields genKeyCol
 * writes.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Calculation key columns of cost objects: a cost object collected into without one gets the key
 * column (see {@link CalcKeyHelper}) of its values over the calc dimension its source row's cost
 * record was calculated by, kept in calckeycol, and that dimension text in keycolfield.
 */
public class CalcKeycolHelper {

    /** Cost object fields read for the calc dimensions of a key column. */
    private static final Map<String, String> DIMENSION_FIELDS = new HashMap<>(8);

    static {
        // Keys are dimension names as CalcKeyHelper uses them, values are cost object fields, and
        // two of them differ: auxproperty reads auxpty, project reads projectnumber. Material is
        // not in the map because it is always added.
        DIMENSION_FIELDS.put("auxproperty", "auxpty");
        DIMENSION_FIELDS.put("configuredcode", "configuredcode");
        DIMENSION_FIELDS.put("tracknumber", "tracknumber");
        DIMENSION_FIELDS.put("project", "projectnumber");
        DIMENSION_FIELDS.put("wbs", "wbs");
        DIMENSION_FIELDS.put("lot", "lot");
    }

    private CalcKeycolHelper() {
    }

    /**
     * Gives each cost object of the map (id to (calc dimension, fields not re-calculated, both
     * comma-separated)) the key column of its material and its values over the dimension's fields
     * less those not re-calculated, registered when new; those in keycolfieldUpdateSet also get
     * the dimension text. Cost objects of the app's cost object entity; an empty map does nothing.
     */
    public static void costobjectGenKeyCol(Long orgId, Long costAccountId, String appNum, Map<Long, Tuple2<String, String>> costobjectKeyColMap,
                                           Set<Long> keycolfieldUpdateSet) {
        genKeyCol(appNum, costobjectKeyColMap, keycolfieldUpdateSet, "calckeycol", "keycolfield");
    }

    /**
     * The same for a group collection: with updateCommon the key columns above; with updateGroup
     * the key column of the group accounting kind instead, in grpcalckeycol (and the dimension
     * text in grpkeycolfield), or for a corporate group (groupAccountType CROPGROUP) in
     * cropcalckeycol and cropkeycolfield.
     */
    public static void costobjectGenKeyCol(Long orgId, Long costAccountId, String appNum, Map<Long, Tuple2<String, String>> costobjectKeyColMap,
                                           Set<Long> keycolfieldUpdateSet, boolean updateCommon, boolean updateGroup, String groupAccountType) {
        // The common pass runs first and on its own, so with both flags set one call writes the
        // common pair and a group pair, each with its own load and save.
        if (updateCommon) {
            costobjectGenKeyCol(orgId, costAccountId, appNum, costobjectKeyColMap, keycolfieldUpdateSet);
        }
        if (!updateGroup || CadEmptyUtils.isEmpty(costobjectKeyColMap)) {
            return;
        }
        // Any value other than the exact CROPGROUP code, null included, selects the grp fields.
        boolean cropGroup = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(groupAccountType);
        genKeyCol(appNum, costobjectKeyColMap, keycolfieldUpdateSet, cropGroup ? "cropcalckeycol" : "grpcalckeycol",
                cropGroup ? "cropkeycolfield" : "grpkeycolfield");
    }

    private static void genKeyCol(String appNum, Map<Long, Tuple2<String, String>> costobjectKeyColMap, Set<Long> keycolfieldUpdateSet,
                                  String calcKeyColField, String keyColFieldField) {
        if (CadEmptyUtils.isEmpty(costobjectKeyColMap)) {
            return;
        }
        DynamicObject[] costObjects = BusinessDataServiceHelper.load(CostObjectHelper.getCostObjectEntity(appNum),
                "id,material," + String.join(",", DIMENSION_FIELDS.values()) + "," + calcKeyColField + "," + keyColFieldField,
                new QFilter("id", "in", costobjectKeyColMap.keySet()).toArray());
        for (DynamicObject costObject : costObjects) {
            Tuple2<String, String> dimension = costobjectKeyColMap.get(costObject.getLong("id"));
            // A null dimension counts as empty: splitting "" gives one empty name, which matches
            // no entry, so the keycol holds only the material.
            String calDimension = dimension.t1 == null ? "" : dimension.t1;
            Set<String> noUpdateFields = new HashSet<>(4);
            if (!CadEmptyUtils.isEmpty(dimension.t2)) {
                // Names are trimmed, so "lot, wbs" excludes both lot and wbs.
                for (String field : dimension.t2.split(",")) {
                    noUpdateFields.add(field.trim());
                }
            }
            Map<String, Object> keyColMap = new HashMap<>(8);
            // Example: material 7, dimension "configuredcode,lot", a configured code whose primary
            // key is 5, an empty lot and nothing excluded give "material:7;configuredcode:5".
            keyColMap.put("material", costObject.getLong("material"));
            for (String field : calDimension.split(",")) {
                String costObjectField = DIMENSION_FIELDS.get(field.trim());
                // A field missing from DIMENSION_FIELDS, or listed as not re-calculated, stays out
                // of the map and so out of the keycol.
                if (costObjectField != null && !noUpdateFields.contains(field.trim())) {
                    keyColMap.put(field.trim(), costObject.get(costObjectField));
                }
            }
            // With create true, each new combination is saved to cad_keycol here, before the cost
            // objects themselves are saved.
            Keycol keycol = CalcKeyHelper.getCalcKey(keyColMap, null, true);
            costObject.set(calcKeyColField, keycol.getId());
            // Every loaded object gets the key column id, but only objects in the set get the
            // dimension text; a null set updates no text.
            if (keycolfieldUpdateSet != null && keycolfieldUpdateSet.contains(costObject.getLong("id"))) {
                costObject.set(keyColFieldField, calDimension);
            }
        }
        if (costObjects.length > 0) {
            SaveServiceHelper.save(costObjects);
        }
    }
}
