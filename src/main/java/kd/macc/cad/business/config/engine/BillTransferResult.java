/*
 * Holds the transfer's output map. The LinkedHashMap keeps the source order, and the getter
 * returns the live map that the transfer fills and the engine copies into its result.
 */
package kd.macc.cad.business.config.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The result of transferring one batch of source rows with one config: each source row with the
 * target object made from it, in the rows' order.
 */
public class BillTransferResult {

    private final Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = new LinkedHashMap<>(64);

    public Map<DynamicObject, DynamicObject> getSrcAndTargetBillsMap() {
        return srcAndTargetBillsMap;
    }
}
