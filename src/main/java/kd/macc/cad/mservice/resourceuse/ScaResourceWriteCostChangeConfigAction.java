/*
 * Writes cost change records (sca_costchangerecord) for resource use bills in two passes.
 * doExecute first logs the step and reports progress. It then sends the context's importBillList
 * through writeToCostChangeRecords as not deleted. Next it loads the ids in needDelIdSet as
 * sca_resourceuse bills in batches and sends each batch through as deleted, and finally it logs
 * the total. writeToCostChangeRecords filters the bills by cost object and source bill, builds
 * each record with getCostChange, and saves them all in one call.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 回写成本变更
 *
 */
public class ScaResourceWriteCostChangeConfigAction extends AbstractResourceUseAction {

    @Override
    protected void doExecute() {
        // The same localized text is used for the report log and the progress message.
        this.getResourceUseContext().getCollectReport().logReportDetail(
            ResManager.loadKDString("写成本变更记录", "ScaResourceWriteCostChangeConfigAction_0", "macc-cad-mservice", new Object[0]));
        refreshProgress(ResManager.loadKDString("写成本变更记录", "ScaResourceWriteCostChangeConfigAction_0", "macc-cad-mservice", new Object[0]),
            6, 7, false);

        // Running total across the import pass and every delete batch; it feeds the final log
        // line.
        int changeCount = 0;
        List<DynamicObject> resourceBills = this.getResourceUseContext().getImportBillList();
        if (CollectionUtils.isNotEmpty(resourceBills)) {
            changeCount += writeToCostChangeRecords(this.getResourceUseContext().getResourceUseArgs().getCostAccountId(), resourceBills,
                false);
        }
        Set<Long> needDelIdSet = this.getResourceUseContext().getNeedDelIdSet();
        if (!needDelIdSet.isEmpty()) {
            // Each load call gets at most 5000 ids; for example, 12000 ids become batches of 5000,
            // 5000 and 2000.
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(needDelIdSet), 5000);
            for (List<Long> partition : partitions) {
                DynamicObject[] delResourceBills =
                    BusinessDataServiceHelper.load(partition.toArray(), EntityMetadataCache.getDataEntityType("sca_resourceuse"));
                // Copies the loaded array into a list because writeToCostChangeRecords takes a
                // List.
                List<DynamicObject> delResourceList = new ArrayList<>(delResourceBills.length);
                CollectionUtils.addAll(delResourceList, delResourceBills);

                // A batch whose load returns nothing is skipped, so it adds nothing to the count.
                if (!CadEmptyUtils.isEmpty(delResourceBills)) {
                    changeCount += writeToCostChangeRecords(this.getResourceUseContext().getResourceUseArgs().getCostAccountId(), delResourceList, true);
                }
            }
        }
        // The count fills the %s slot of the localized pattern.
        this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("写成本变更记录%s条。", "ScaResourceWriteCostChangeConfigAction_1", "macc-cad-mservice", new Object[0]), changeCount));
    }

    /**
     * 写入成本变更记录表
     *
     * @param costAccountId    成本核算体系
     * @param costChangedBills 变更单据
     * @param isDeleted        是否为删除的单据
     * @return 写入的成本变更记录数
     */
    private int writeToCostChangeRecords(Long costAccountId, List<DynamicObject> costChangedBills, Boolean isDeleted) {
        List<DynamicObject> costChangedRecs = new ArrayList<>(10);
        List<Long> srcbillIds = new ArrayList<>(10);
        List<Long> exitCostObject = new ArrayList<>(10);
        for (DynamicObject costChangedBill : costChangedBills) {
            // Each bill must have at least one entryentity row, and only the first row's cost
            // object is used. That field may hold a loaded reference object or a bare id, so both
            // forms are read as a Long id.
            DynamicObject entryEntity = costChangedBill.getDynamicObjectCollection("entryentity").get(0);
            // 成本对象
            Long costObjectId = entryEntity.get("costobject") instanceof DynamicObject ? entryEntity.getLong("costobject.id") : entryEntity.getLong("costobject");
            exitCostObject.add(costObjectId);
            srcbillIds.add(costChangedBill.getLong("srcbillid"));
        }
        // Both lookups run once for the whole list rather than once per bill; below, their results
        // are only tested with contains.
        List<Long> settlChangeRecords = getChangeRecordBySettled(costAccountId, srcbillIds);
        List<Long> settlCostObjects = CostObjectHelper.getSettlCostObject(exitCostObject);
        for (DynamicObject changeBill : costChangedBills) {
            DynamicObject entryEntity = changeBill.getDynamicObjectCollection("entryentity").get(0);
            // 成本对象
            Long costObjectId = entryEntity.get("costobject") instanceof DynamicObject ? entryEntity.getLong("costobject.id") : entryEntity.getLong("costobject");
            // A bill is written only if its cost object is in the settled list. A deleted bill
            // also needs its srcbillid in settlChangeRecords, so the same bill may be recorded in
            // the import pass but skipped in the delete pass.
            if (!settlCostObjects.contains(costObjectId) || (isDeleted && !settlChangeRecords.contains(changeBill.getLong("srcbillid")))) {
                continue;
            }
            // 成本变更记录
            DynamicObject costChange = getCostChange(changeBill);
            //更新变更内容
            String key = changeBill.getString("billno") + "-" + changeBill.get("srcbillid");
            // The key must match what earlier steps stored, billno + "-" + srcbillid; with no
            // match, changecontext is set to null.
            String changeText = this.getResourceUseContext().getCostChangeContentMap().get(key);
            costChange.set("changecontext", changeText);
            // getCostChange does not set the cost object, so it is taken here from the first entry
            // row.
            costChange.set("costobject", costObjectId);
            costChangedRecs.add(costChange);
        }

        // All records from this call are saved in one request, even when the list is empty.
        SaveServiceHelper.save(costChangedRecs.toArray(new DynamicObject[0]));
        // Returns the number of records built and passed to save, which doExecute adds to its
        // total.
        return costChangedRecs.size();
    }

    /**
     * Builds a new record by copying header fields from the bill. costaccount is read in both the
     * reference-object and bare-id forms, and either branch overwrites the 0L default.
     */
    private DynamicObject getCostChange(DynamicObject newBill) {
        DynamicObject costChange = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
        costChange.set("org", newBill.get("org"));// 法人组织
        Long costAccount = 0L;
        if (newBill.get("costaccount") instanceof DynamicObject) {
            costAccount = newBill.getLong("costaccount.id");
        } else {
            costAccount = newBill.getLong("costaccount");
        }
        costChange.set("costaccount", costAccount);// 成本核算体系
        costChange.set("costcenter", newBill.get("costcenter"));// 成本中心
        // 来源单据ID
        costChange.set("sourcebill", newBill.getLong("srcbillid"));
        // Fixed to sca_resourceuse, the same entity the deleted bills are loaded from.
        costChange.set("businessbill", "sca_resourceuse");
        // The creator is the user of the current request, and the creation time comes from the
        // platform time service.
        costChange.set("creator", RequestContext.get().getUserId());
        costChange.set("createtime", TimeServiceHelper.now());
        costChange.set("sourcebiztime", newBill.get("bookdate"));// 业务时间
        return costChange;
    }

}
