/*
 * Forwards plan cost calculation to PlanCostCalcHelper with the app number fixed to "aca", so the
 * result records it writes, and the earlier records it replaces, are the ones filed under that
 * app.
 */
package kd.macc.cad.business.calc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Plan cost calculation of plan bills for the actual cost app ("aca"): the same calculation as
 * {@link PlanCostCalcHelper}, its results marked as the actual cost app's.
 */
public class AcaPlanCostCalcHelper {

    private AcaPlanCostCalcHelper() {
    }

    /** Calculates the logged plan bill entries of the entity for the actual cost app. */
    public static void planCostCalc(String entityNum, List<DynamicObject> calcLogs, boolean isFirstCalc) {
        PlanCostCalcHelper.planCostCalc(entityNum, calcLogs, isFirstCalc, "aca");
    }
}
