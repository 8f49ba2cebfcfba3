/*
 * Writes cost change records for the completion output bills of a cost account, covering both
 * bills being saved and bills being deleted. doExecute skips all work when both lists are empty;
 * otherwise it calls writeToCostChangeRecords once per non-empty list and logs the total to the
 * collect report. A record is created only for a bill whose cost object is in the set returned by
 * CostObjectHelper.getSettlCostObject. Deleted bills also need an existing change record in status
 * B for the same source bill and account. All new records are saved in one call, and any exception
 * yields a count of zero.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.FactnedOutPutServiceImpl;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  成本归集-完工产品归集，写成本变更记录表
 */
public class ScaCompletionWriteCostChangeConfigAction extends AbstractCompletionAction {

    private static final Log logger = LogFactory.getLog(FactnedOutPutServiceImpl.class);

    @Override
    protected void doExecute() {
        List<DynamicObject> factnedBills = getCompletionContext().getFactnedBills();
        List<DynamicObject> delFactnedBills = getCompletionContext().getDelFactnedBills();
        if (CollectionUtils.isEmpty(factnedBills) && CollectionUtils.isEmpty(delFactnedBills)) {
            return;
        }
        getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("写成本变更记录", "ScaCompletionWriteCostChangeConfigAction_0", "macc-cad-mservice", new Object[0]));
        int changeCount = 0;
        if (CollectionUtils.isNotEmpty(factnedBills)) {
            // Saved bills pass isDeleted false, so only the cost object check applies to them.
            changeCount += writeToCostChangeRecords(getCompletionContext().getCompletionArgs().getCostAccountId(), factnedBills, false);
        }
        if (CollectionUtils.isNotEmpty(delFactnedBills)) {
            // Deleted bills pass isDeleted true and also need a prior status-B change record.
            changeCount += writeToCostChangeRecords(getCompletionContext().getCompletionArgs().getCostAccountId(), delFactnedBills, true);
        }
        getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("写成本变更记录%s条。", "ScaCompletionWriteCostChangeConfigAction_1", "macc-cad-mservice", new Object[0]), changeCount));
    }


    /**
     * Returns the number of change records saved, or 0 when none qualify or anything throws. The
     * first pass gathers cost object and source bill ids for the two bulk lookups; the second pass
     * builds one record per qualifying bill.
     */
    private int writeToCostChangeRecords(Long costAccountId, List<DynamicObject> factnedBills, Boolean isDeleted) {
        try {
            List<DynamicObject> costChangeRecords = new ArrayList<>(10);
            List<Long> srcbillIds = new ArrayList<>(10);
            List<Long> exitCostObject = new ArrayList<>(10);
            for (DynamicObject factnedBill : factnedBills) {
                // Only the first row of entryentity is read; a bill with no rows throws and ends
                // the method through the catch.
                DynamicObject entryEntity = factnedBill.getDynamicObjectCollection("entryentity").get(0);
                // The cost object may be loaded as an object or held as a bare id, so both forms
                // are read.
                Long costObjectId = entryEntity.get("costobject") instanceof DynamicObject ? entryEntity.getLong("costobject.id") : entryEntity.getLong("costobject");
                exitCostObject.add(costObjectId);
                srcbillIds.add(factnedBill.getLong("sourcebill"));
            }
            // This call clears srcbillIds and refills it with the query result, so afterwards the
            // list holds the matched source bills, not the input ids.
            List<Long> settlChangeRecords = getChangeRecordBySettled(costAccountId, srcbillIds);
            List<Long> settlCostObjects = CostObjectHelper.getSettlCostObject(exitCostObject);
            for (DynamicObject factnedBill : factnedBills) {
                DynamicObject entryEntity = factnedBill.getDynamicObjectCollection("entryentity").get(0);
                //获取成本对象
                Long costObjectId = entryEntity.get("costobject") instanceof DynamicObject ? entryEntity.getLong("costobject.id") : entryEntity.getLong("costobject");
                // Example: with cost object 7 in settlCostObjects, a saved bill on cost object 7
                // always gets a record, while a deleted one gets it only if its sourcebill was
                // returned by getChangeRecordBySettled.
                if (settlCostObjects.contains(costObjectId) && (!isDeleted || settlChangeRecords.contains(factnedBill.getLong("sourcebill")))) {
                    DynamicObject costChange = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
                    Long org = 0L;
                    // org, collcostaccount, costcenter and material each follow the same
                    // object-or-id pattern.
                    if (factnedBill.get("org") instanceof DynamicObject) {
                        org = factnedBill.getLong("org.id");
                    } else {
                        org = factnedBill.getLong("org");
                    }
                    //成本核算账簿
                    Long costAccount = 0L;
                    if (factnedBill.get("collcostaccount") instanceof DynamicObject) {
                        costAccount = factnedBill.getLong("collcostaccount.id");
                    } else {
                        costAccount = factnedBill.getLong("collcostaccount");
                    }
                    //成本中心
                    Long costcenter = 0L;
                    if (factnedBill.get("costcenter") instanceof DynamicObject) {
                        costcenter = factnedBill.getLong("costcenter.id");
                    } else {
                        costcenter = factnedBill.getLong("costcenter");
                    }
                    // 物料信息
                    Long matId = 0L;
                    if (factnedBill.get("material") instanceof DynamicObject) {
                        matId = factnedBill.getLong("material.id");
                    } else {
                        matId = factnedBill.getLong("material");
                    }
                    costChange.set("org", org);//核算组织
                    costChange.set("costaccount", costAccount);//成本核算账簿
                    costChange.set("costobject", costObjectId);//成本对象
                    costChange.set("costcenter", costcenter);//成本中心
                    costChange.set("businessbill", "cad_factnedoutputbill");//业务单据
                    costChange.set("sourcebiztime", factnedBill.getDate("bookdate"));//业务时间
                    // Content is the bill number, material id and completed quantity joined by
                    // "@"; for example billno "B1", material 55 and quantity 10 give "B1@55@10".
                    costChange.set("changecontext", factnedBill.getString("billno") + "@" + matId + "@" + factnedBill.getString("completeqty"));//成本变化内容
                    costChange.set("sourcebill", factnedBill.getLong("sourcebill"));//业务单据id
                    costChange.set("creator", RequestContext.get().getUserId());
                    costChange.set("createtime", TimeServiceHelper.now());
                    costChangeRecords.add(costChange);
                }
            }
            // All qualifying records go in a single save.
            if (!CadEmptyUtils.isEmpty(costChangeRecords) && costChangeRecords.size() > 0) {
                SaveServiceHelper.save(costChangeRecords.toArray(new DynamicObject[0]));
                return costChangeRecords.size();
            }
        } catch (Exception e) {
            logger.error("填写变更记录表失败。" + e.getMessage());
        }
        return 0;
    }

    /**
     * 获取已结账的变更记录 sca_costchangerecord
     */
    private List<Long> getChangeRecordBySettled(Long costAccountId, List<Long> srcbillIds) {
        // Queries sca_costchangerecord for rows of the given account in status B whose sourcebill
        // is among srcbillIds, and returns their sourcebill values in the same list object that
        // was passed in. Several rows for one source bill give repeated ids, which does not affect
        // the contains check.
        QFilter filter = new QFilter("sourcebill", "in", srcbillIds);
        filter.and("bizstatus", "=", "B");
        filter.and("costaccount", "=", costAccountId);
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("sca_costchangerecord", "sourcebill", new QFilter[]{filter});
        srcbillIds.clear();
        for (DynamicObject sourceBill : sourceBills) {
            srcbillIds.add(sourceBill.getLong("sourcebill"));
        }
        return srcbillIds;
    }
}
