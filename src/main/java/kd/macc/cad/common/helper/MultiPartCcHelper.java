/*
 * Hands the collected "costObjectId@costCenterId" pairs to CostObjectHelper.updateCostObject in
 * one call. This class only adds the guard that skips that call when there is nothing to move.
 */
package kd.macc.cad.common.helper;

import java.util.Set;

import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost centers of multi-part cost objects: the parts of such an object are collected in the cost
 * centers that use them, and once the collected bills are saved the object follows the cost
 * center its parts were collected in.
 */
public class MultiPartCcHelper {

    private MultiPartCcHelper() {
    }

    /**
     * Moves each cost object to the cost center it was collected in; each item is
     * "costObjectId@costCenterId". Nothing happens for an empty set.
     */
    public static void resolveMultipartCc(Set<String> costObjCcSet) {
        if (CadEmptyUtils.isEmpty(costObjCcSet)) {
            return;
        }
        CostObjectHelper.updateCostObject(costObjCcSet);
    }
}
