/*
 * Keeps cost change records in step when material allocation bills are deleted. The single method
 * first deletes the bills' records that are not yet taken up. It then loads the bills and builds
 * one new record per settled cost object they touch, saving them all in one batch. The delete must
 * come first: the new records carry the same sourcebill, so a later delete would remove them.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost change records (sca_costchangerecord) of the standard cost app: a record tells the cost
 * calculation that a bill feeding a settled cost object changed. Records in bizstatus B are
 * those already taken up by a settled period.
 */
public class CostChangeRecHelper {

    private static final String COST_CHANGE_RECORD = "sca_costchangerecord";

    private static final String MAT_ALLOC = "sca_matalloc";

    private CostChangeRecHelper() {
    }

    /**
     * Before material allocation bills (sca_matalloc) are deleted: their change records not yet
     * taken up are dropped, and each settled cost object they allocated to (the bill's costobject
     * and its rows' costobejctentry) gets a record of the deletion.
     */
    public static void writeCostChangeRecForAllocDel(Set<Long> allocBillIds) {
        // Null or empty input does nothing: no delete, no load and no save.
        if (CadEmptyUtils.isEmpty(allocBillIds)) {
            return;
        }
        QFilter unsettled = new QFilter("sourcebill", "in", allocBillIds);
        unsettled.and("bizstatus", "!=", "B");
        DeleteServiceHelper.delete(COST_CHANGE_RECORD, new QFilter[]{unsettled});
        DynamicObject[] allocBills = BusinessDataServiceHelper.load(MAT_ALLOC,
                "id,billno,org,costaccount,costcenter,costobject,bookdate,entryentity.costobejctentry",
                new QFilter[]{new QFilter("id", "in", allocBillIds)});
        List<DynamicObject> records = new ArrayList<>(allocBills.length);
        for (DynamicObject allocBill : allocBills) {
            // The bill's header cost object and all its row cost objects go into one set, so a
            // cost object named twice gets only one record.
            Set<Long> costObjects = new LinkedHashSet<>(4);
            costObjects.add(CostCenterAllocHelper.getLongValue(allocBill, "costobject"));
            for (DynamicObject row : allocBill.getDynamicObjectCollection("entryentity")) {
                costObjects.add(CostCenterAllocHelper.getLongValue(row, "costobejctentry"));
            }
            // Empty references read as 0 through getLongValue, so 0 is removed before asking which
            // cost objects are settled.
            costObjects.remove(0L);
            // Only cost objects with a settled account row get a record. Every record copies org,
            // cost account and cost center from the bill header, row cost objects included.
            for (Long costObject : CostObjectHelper.getSettlCostObject(new ArrayList<>(costObjects))) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(COST_CHANGE_RECORD);
                record.set("org", CostCenterAllocHelper.getLongValue(allocBill, "org"));
                record.set("costaccount", CostCenterAllocHelper.getLongValue(allocBill, "costaccount"));
                record.set("costcenter", CostCenterAllocHelper.getLongValue(allocBill, "costcenter"));
                record.set("costobject", costObject);
                record.set("businessbill", MAT_ALLOC);
                record.set("sourcebill", allocBill.getLong("id"));
                record.set("sourcebiztime", allocBill.getDate("bookdate"));
                record.set("changecontext", allocBill.getString("billno"));
                record.set("creator", RequestContext.get().getCurrUserId());
                record.set("createtime", TimeServiceHelper.now());
                records.add(record);
            }
        }
        // The save is skipped when no bill touched a settled cost object.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }
}
