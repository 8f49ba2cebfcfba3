/*
 * A mutable holder that one engine run passes through its filter and transfer steps. The
 * parameters and the relation map can be replaced. The three lookup maps are final and are filled
 * in place by whoever holds the context.
 */
package kd.macc.cad.business.config.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What one collection through the engine shares between its steps: the main parameters, the
 * cost center relations of the cost centers collected for (keyed "sourcetype@sourcedata", or the
 * source type alone for a relation to every object of that type), the manufacturing order entry
 * to work center of each config, the cost object of each order entry
 * ({costObjectId, orgId, costAccountId}), and the material of order entries read ahead.
 */
public class CollConifgContext {

    private CollConifgParam param = new CollConifgParam();

    private Map<String, List<DynamicObject>> costCenterSourceDataMap = new HashMap<>(16);

    private final Map<Long, Map<Long, Long>> configProEntryIdWorkCenterMap = new HashMap<>(8);

    /**
     * Values are untyped arrays, so readers depend on the position order rather than on field
     * names.
     */
    private final Map<Long, Object[]> costObjectMap = new HashMap<>(16);

    /**
     * The transfer fills empty materials from this map only when the map is not empty.
     */
    private final Map<Long, Long> manuToMaterialMap = new HashMap<>(16);

    public CollConifgParam getParam() {
        return param;
    }

    public void setParam(CollConifgParam param) {
        this.param = param;
    }

    public Map<String, List<DynamicObject>> getCostCenterSourceDataMap() {
        return costCenterSourceDataMap;
    }

    public void setCostCenterSourceDataMap(Map<String, List<DynamicObject>> costCenterSourceDataMap) {
        // A null relation map becomes an empty one. The getter therefore never returns null, and
        // getOrDefault lookups need no check.
        this.costCenterSourceDataMap = costCenterSourceDataMap == null ? new HashMap<>(0) : costCenterSourceDataMap;
    }

    /** Config id to (manufacturing order entry id to work center id). */
    public Map<Long, Map<Long, Long>> getConfigProEntryIdWorkCenterMap() {
        return configProEntryIdWorkCenterMap;
    }

    /** Manufacturing order entry id to {costObjectId, orgId, costAccountId}. */
    public Map<Long, Object[]> getCostObjectMap() {
        return costObjectMap;
    }

    /** Manufacturing order entry id to material (master) id. */
    public Map<Long, Long> getManuToMaterialMap() {
        return manuToMaterialMap;
    }
}
