/*
 * Loads the calc-dimension records of materials for one cost type in a single query. It files
 * them, with their priority-pricing flags, into a MatCostParam under that cost type.
 * setDimensionAndPrioPriceByMatIds reuses the map from getDimensionByMatIds, so both maps have the
 * same material keys.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.constants.MatCostParam;

/**
 * Calc dimensions of materials (cad_matcalcdimension): per calc cost type and material, the
 * dimension text (e.g. ",configuredcode,tracknumber,", material itself not listed), the extended
 * dimensions in entryentity.field, and whether the material is priced by priority (prioprice).
 */
public class MatDimensionHelper {

    private static final String MAT_DIMENSION = "cad_matcalcdimension";

    private MatDimensionHelper() {
    }

    /**
     * The dimension record of each material of the cost type that has one, by material id; a
     * material with several keeps the last read.
     */
    public static Map<Long, DynamicObject> getDimensionByMatIds(Long costType, Set<Long> matIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // A missing cost type or an empty material set returns an empty map, so no query runs with
        // an empty in list.
        if (costType == null || matIds == null || matIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("material", "in", matIds);
        DynamicObject[] dimensions = BusinessDataServiceHelper.load(MAT_DIMENSION,
                "costtype,material,dimension,prioprice,entryentity.field", filter.toArray(), "id asc");
        for (DynamicObject dimension : dimensions) {
            // Records come in id order, so for a repeated material the one with the highest id is
            // kept.
            result.put(dimension.getLong("material.id"), dimension);
        }
        return result;
    }

    /**
     * Puts the materials' dimension records and their priority-pricing flags (false when not set)
     * under the cost type into the request.
     */
    public static void setDimensionAndPrioPriceByMatIds(MatCostParam matCostParam, Long costType, Set<Long> matIds) {
        Map<Long, DynamicObject> dimensions = getDimensionByMatIds(costType, matIds);
        Map<Long, Boolean> prioPrices = new HashMap<>(16);
        for (Map.Entry<Long, DynamicObject> entry : dimensions.entrySet()) {
            prioPrices.put(entry.getKey(), entry.getValue().getBoolean("prioprice"));
        }
        // Both maps replace whatever this cost type held before. A cost type with no records still
        // gets two empty maps.
        matCostParam.getMatDimensionIdMap().put(costType, dimensions);
        matCostParam.getMatPrioPriceMap().put(costType, prioPrices);
    }
}
