/*
 * Runs as one step over the shared cost object context. It gathers the updated cost objects and
 * the cost objects whose group object was updated, builds one change record per object, and saves
 * all the records in one call. The records are also left in the context's list.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 写成本变更记录（标准成本）：existing cost objects this batch changed (product group, weight or
 * main product object) change how costs are shared in their group, so each gets a cost change
 * record (sca_costchangerecord) for the cost calculation to take up. New cost objects carry no cost
 * yet and get none.
 */
public class ScaCostObjectWriteCostChangeAction extends AbstractCostObjectAction {

    @Override
    protected void doExecute() {
        // A copy, so adding the group object bills does not grow the context's own update list.
        List<DynamicObject> changed = new ArrayList<>(getCostObjectContext().getUpdateCostObjectBills());
        // An object that appears in both lists is not deduplicated, so it gets two records.
        changed.addAll(getCostObjectContext().getUpdateGroupObjBills());
        if (changed.isEmpty()) {
            return;
        }
        getCostObjectContext().getCollectReport().logReportDetail(ResManager.loadKDString("写成本变更记录", "ScaCostObjectWriteCostChangeAction_0",
                "macc-cad-mservice", new Object[0]));
        // The context's list is cleared and refilled rather than replaced, so whoever holds it
        // sees only this run's records.
        List<DynamicObject> records = getCostObjectContext().getCostObjectCostChangeBills();
        records.clear();
        for (DynamicObject costObject : changed) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
            record.set("org", costObject.getLong("org"));
            // The cost object's own account is used when it has one; otherwise the account from
            // the run's arguments is used.
            record.set("costaccount", CadEmptyUtils.isEmpty(costObject.getLong("costaccount"))
                    ? getCostObjectContext().getCostObjectArgs().getCostAccount() : Long.valueOf(costObject.getLong("costaccount")));
            record.set("costobject", costObject.getLong("id"));
            record.set("costcenter", costObject.getLong("costcenter"));
            record.set("businessbill", "cad_costobject");
            record.set("sourcebiztime", TimeServiceHelper.now());
            // The cost object's bill number describes the change, and its probill becomes the
            // record's source bill.
            record.set("changecontext", costObject.getString("billno"));
            record.set("sourcebill", costObject.getLong("probill"));
            record.set("creator", RequestContext.get().getUserId());
            record.set("createtime", TimeServiceHelper.now());
            records.add(record);
        }
        // Records are built only when changed is non-empty, so this single save never receives an
        // empty array.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // The logged count is the size of the refilled list, including any duplicates from the two
        // source lists.
        getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("写成本变更记录%s条。",
                "ScaCostObjectWriteCostChangeAction_1", "macc-cad-mservice", new Object[0]), records.size()));
    }
}
