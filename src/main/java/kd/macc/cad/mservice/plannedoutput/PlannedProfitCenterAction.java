/*
 * Fills in the profit center on planned output bills. It runs only when the context says the
 * accounting org calculates by profit center and the run holds bills. It gathers the distinct cost
 * object ids of the bills and reads each cost object's profit center in one query. Each saved bill
 * without a profit center takes its cost object's value, and the changed bills are then updated in
 * one batch. A bill whose cost object has no profit center is logged as an error under its source
 * row and left unchanged.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划产量归集单利润中心：when the accounting org calculates by profit center, each planned output
 * bill this run saved without a profit center takes the profit center of its cost object; a bill
 * whose cost object has none is reported as a difference of its source row.
 */
public class PlannedProfitCenterAction extends AbstractPlannedAction {

    @Override
    protected void doExecute() {
        PlannedContext context = getPlannedContext();
        List<DynamicObject> plannedBills = context.getPlanOutPutBills();
        // Boolean.TRUE.equals treats a null flag as false, so a context that never set the flag
        // skips this step.
        if (!Boolean.TRUE.equals(context.isProfitCenterCalc()) || plannedBills.isEmpty()) {
            return;
        }
        CollectReport report = context.getCollectReport();
        report.logReportDetail(ResManager.loadKDString("设置计划产量归集单的利润中心。", "PlannedProfitCenterAction_0", "macc-cad-mservice"));
        // A set keeps one entry per cost object, so bills that share a cost object cost one id in
        // the query filter.
        Set<Long> costObjectIds = new HashSet<>(plannedBills.size());
        for (DynamicObject plannedBill : plannedBills) {
            costObjectIds.add(plannedBill.getLong("costobject.id"));
        }
        Map<Long, Long> costObjectProfitCenters = new HashMap<>(costObjectIds.size());
        // A cost object the query does not return has no map entry, so its bills read null below
        // and go down the error path.
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,profitcenter",
                new QFilter("id", "in", costObjectIds).toArray())) {
            costObjectProfitCenters.put(costObject.getLong("id"), costObject.getLong("profitcenter"));
        }
        List<DynamicObject> updates = new ArrayList<>(plannedBills.size());
        for (DynamicObject plannedBill : plannedBills) {
            // Bills with no id were not saved by this run and are left alone. Bills that already
            // hold a profit center are never overwritten.
            if (CadEmptyUtils.isEmpty(plannedBill.getLong("id")) || !CadEmptyUtils.isEmpty(profitCenterOf(plannedBill))) {
                continue;
            }
            Long profitCenterId = costObjectProfitCenters.get(plannedBill.getLong("costobject.id"));
            if (CadEmptyUtils.isEmpty(profitCenterId)) {
                // The error key is srcbillnumber@srcbillrow@srcbilltype, for example
                // "MO01@2@type", so each difference points at one source row.
                context.logErrorMsg(plannedBill.getString("srcbillnumber") + "@" + plannedBill.getString("srcbillrow") + "@"
                        + plannedBill.getString("srcbilltype"), String.format(ResManager.loadKDString(
                        "计划产量归集单“%s”的成本核算对象没有利润中心。", "PlannedProfitCenterAction_1", "macc-cad-mservice"),
                        plannedBill.getString("billno")));
                continue;
            }
            plannedBill.set("profitcenter", profitCenterId);
            updates.add(plannedBill);
        }
        if (!updates.isEmpty()) {
            // The batch update holds only the bills changed above, and it is skipped when there
            // are none.
            SaveServiceHelper.update(updates.toArray(new DynamicObject[0]));
        }
        // The logged count is the number of bills updated. Skipped bills and reported bills are
        // not counted.
        report.logCheckDesc(String.format(ResManager.loadKDString("设置利润中心%s条。", "PlannedProfitCenterAction_2", "macc-cad-mservice"), updates.size()));
    }

    /** The bill's profit center id, held as an object or as a plain id. */
    private static Long profitCenterOf(DynamicObject plannedBill) {
        Object profitCenter = plannedBill.get("profitcenter");
        // A loaded reference holds a DynamicObject, whose id is read through the "profitcenter.id"
        // path. Otherwise the field is read as a plain long.
        if (profitCenter instanceof DynamicObject) {
            return plannedBill.getLong("profitcenter.id");
        }
        return plannedBill.getLong("profitcenter");
    }
}
