/*
 * Holds the whole output of an engine run in three insertion-ordered maps that callers fill and
 * read through the getters. The getters return the live maps, not copies, so a write by one caller
 * is seen by every other holder of the result.
 */
package kd.macc.cad.business.config.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The result of a whole engine run ({@link CollConfigEngine#getTargetDynamicObject}): per config,
 * its source rows with their target objects, and the field and rule mappings of every config used.
 */
public class TransferResult {

    /**
     * Keyed by the config object itself. Each value maps a source row to the target object made
     * from it, and both levels keep insertion order.
     */
    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new LinkedHashMap<>(8);

    private final Map<Long, Map<String, String>> collConfigMappingMap = new LinkedHashMap<>(8);

    private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new LinkedHashMap<>(8);

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }

    /** Config id to (target field to source field). */
    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    /** Config id to (cost object field to source field). */
    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }
}
