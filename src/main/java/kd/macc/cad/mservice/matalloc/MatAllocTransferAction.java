/*
 * Runs the allocation transfer step. doExecute merges the cost centers left by the condition step,
 * builds the config engine for the cost account's current period, and hands each scheme's
 * source-to-target map and rule mapping to dealConfigBills. That method drops rows without a cost
 * center, looks up records already collected, resolves cost objects and marks each target as
 * direct or common use. It adds the targets to one shared list and the replaced ids to one shared
 * set. Back in doExecute, the deletes and saves run in one transaction, and the count is stored in
 * the context for the result builder.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 材料耗用分配归集：collects the source rows of the collection-config schemes that make the
 * allocation entity (sca_matalloc, aca_matalloc or pct_matalloc) into allocation records of the
 * cost centers the condition step left, in the cost account's current period. A row the engine
 * could give no cost center is not collected and its reason goes to the diff check. A row already
 * collected (same source entity and source entry) is kept unless its source was audited again
 * (nsrcauditdate differs), and is then replaced. A row whose scheme has a rule mapping gets the
 * existing cost object the source values name: it is a direct use (allocated to that cost
 * object); any other row is a common use still to be allocated.
 */
public class MatAllocTransferAction extends AbstractMatAllocAction {

    private static final Log logger = LogFactory.getLog(MatAllocTransferAction.class);

    @Override
    protected void doExecute() {
        MatAllocContext context = this.getMatAllocContext();
        MatAllocArgs allocArgs = context.getMatAllocArgs();
        // 条件动作没有留下可归集的成本中心时不再取源单
        Set<Long> costCenterIds = new LinkedHashSet<>(16);
        // Lists under different org and method keys may share a cost center; the LinkedHashSet
        // keeps each id once, in the order first seen.
        context.getOrgMethodCostCentersMap().values().forEach(costCenterIds::addAll);
        // Returning here leaves addNum at zero, so the result builder answers as it does when
        // there is no data.
        if (costCenterIds.isEmpty()) {
            return;
        }
        // Progress moves to 2 of this.totalNum; the later updates move it to 4 and then 6.
        this.refreshProgress(ResManager.loadKDString("归集配置方案获取源单。", "MatAllocTransferAction_0", "macc-cad-mservice"), 2,
                this.totalNum, false);
        context.getCollectReport().logReportDetail(ResManager.loadKDString("归集材料耗用分配单", "MatAllocTransferAction_5",
                "macc-cad-mservice"));
        Long acctOrgId = allocArgs.getAcctOrgId();
        Long costAccountId = allocArgs.getCostAccountId();
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        // With no current period, periodId is null: the engine still runs, and the targets keep
        // whatever period the engine gave them, because the period is set on them only when it is
        // known.
        Long periodId = period == null ? null : period.getLong("id");
        // The context's rules map is handed to the engine itself, not a copy.
        CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, costAccountId, periodId, new Long[0],
                costCenterIds.toArray(new Long[0]), allocArgs.getEntityId(), context.getRulesMap(), allocArgs.getAppNum());
        // The result maps each scheme to its source rows and their target objects, and holds the
        // rule mappings by scheme id.
        TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);

        this.refreshProgress(ResManager.loadKDString("材料耗用分配单数据处理中。", "MatAllocTransferAction_1", "macc-cad-mservice"), 4,
                this.totalNum, false);
        List<DynamicObject> newBills = new ArrayList<>(16);
        Set<Long> replacedIds = new HashSet<>(16);
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBills
                : transferResult.getConfigSrcAndTargetBillMap().entrySet()) {
            DynamicObject config = configSrcAndTargetBills.getKey();
            // A TreeMap sorts the mapping's keys, so the field list joined for the cost object
            // query has a fixed order: keys b and a join as "a,b".
            TreeMap<String, String> ruleMappingMap = new TreeMap<>();
            // A scheme without a rule mapping passes an empty map, which makes dealConfigBills
            // skip the cost object lookup.
            if (transferResult.getCollConfigRuleMappingMap().get(config.getLong("id")) != null) {
                ruleMappingMap.putAll(transferResult.getCollConfigRuleMappingMap().get(config.getLong("id")));
            }
            // newBills and replacedIds are shared by all schemes, so nothing is written until
            // every scheme has been handled.
            dealConfigBills(config, ruleMappingMap, configSrcAndTargetBills.getValue(), periodId, newBills, replacedIds);
        }

        // 替换的旧分配单与新分配单在同一事务中删除和保存
        try (TXHandle txHandle = TX.required()) {
            // The deletes and saves commit together; any exception marks the transaction for
            // rollback and is rethrown, so a failure keeps neither the deletions nor the saves.
            try {
                if (!replacedIds.isEmpty()) {
                    DeleteServiceHelper.delete(allocArgs.getEntityId(), new QFilter[]{new QFilter("id", "in", replacedIds)});
                }
                if (!newBills.isEmpty()) {
                    SaveServiceHelper.save(newBills.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        // Replacements count as added: 5 saved records, 2 of which replace old ones, give addNum 5
        // and report texts with 5 and 2.
        context.setAddNum(newBills.size());
        logger.info("材料耗用分配归集-新增分配单：{}，替换分配单：{}", newBills.size(), replacedIds.size());
        context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("新增分配单%1$s条，其中替换源单变更的分配单%2$s条。",
                "MatAllocTransferAction_2", "macc-cad-mservice"), newBills.size(), replacedIds.size()));
        this.refreshProgress(ResManager.loadKDString("材料耗用分配单的数据处理完成。", "MatAllocTransferAction_3", "macc-cad-mservice"), 6,
                this.totalNum, false);
    }

    /**
     * Turns one scheme's target objects into the allocation records to save, and collects the ids
     * of the records they replace.
     */
    private void dealConfigBills(DynamicObject config, TreeMap<String, String> ruleMappingMap, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                 Long periodId, List<DynamicObject> newBills, Set<Long> replacedIds) {
        MatAllocArgs allocArgs = this.getMatAllocContext().getMatAllocArgs();
        // The scheme's source entity; it is matched against srcbilltype when existing records are
        // looked up.
        String sourceBillEntity = config.getString("sourcebill.id");
        // 没有成本中心的源单行不归集
        Map<DynamicObject, DynamicObject> collectBillsMap = new HashMap<>(srcAndTargetBillsMap.size());
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject target = srcAndTargetBill.getValue();
            target.set("sourcebillid", srcBill.getLong("id"));
            // A source read at header level has no entryId, so its bill id also serves as the
            // entry id.
            target.set("sourcebillentryid", srcBill.containsProperty("entryId") ? srcBill.getLong("entryId") : srcBill.getLong("id"));
            // The row is logged under its billno@seq@billtype key and left out; it never reaches
            // the existing-record check or the save.
            if (target.get("costcenter") == null) {
                this.getMatAllocContext().logErrorMsg(getBillNoKey(srcBill),
                        String.format(ResManager.loadKDString("源单“%s”没有对应的成本中心。", "MatAllocTransferAction_4", "macc-cad-mservice"),
                                srcBill.getString("billno")));
                continue;
            }
            collectBillsMap.put(srcBill, target);
        }
        // Nothing to collect for this scheme, so no query is run.
        if (collectBillsMap.isEmpty()) {
            return;
        }

        // 已归集的分配单：未变更的保留，源单重新审核过的替换
        Map<Long, DynamicObject> existMatAllocMap = getExistMatAllocMap(sourceBillEntity, collectBillsMap);
        Map<Long, DynamicObject> changeMatAllocMap = new HashMap<>(16);
        // dealExitsData fills changeMatAllocMap with the entry ids whose existing record is to be
        // replaced; the loop below reads only its keys.
        dealExitsData(existMatAllocMap, collectBillsMap, changeMatAllocMap, null, allocArgs.getAppNum());

        Map<String, Map<String, DynamicObject>> existCostObjectMap = null;
        Map<Long, DynamicObject> proBillEntryIdCostObjectMap = null;
        Map<Long, Boolean> materialMap = null;
        // Computed for every scheme but only used in the cost object lookup.
        boolean isBizTypeRO = CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"));
        // Only schemes with a rule mapping load the existing cost objects, the production entry
        // cost objects and the material flags; otherwise these stay null and every target the
        // engine gave no cost object becomes common use.
        if (!ruleMappingMap.isEmpty()) {
            existCostObjectMap = CostObjectHelper.getExistCostObjectMap(allocArgs.getAcctOrgId(), allocArgs.getCostAccountId(),
                    allocArgs.getCostCenterIds(), String.join(",", ruleMappingMap.keySet()), allocArgs.getAppNum(), null,
                    config.getString("calmethod"), null);
            proBillEntryIdCostObjectMap = getProBillEntryIdCostObjectMap(allocArgs.getAcctOrgId(), allocArgs.getCostAccountId(),
                    allocArgs.getCostCenterIds(), collectBillsMap, ruleMappingMap, sourceBillEntity, allocArgs.getAppNum());
            materialMap = getMaterialMap(allocArgs.getAcctOrgId(), allocArgs.getCostAccountId(), collectBillsMap, ruleMappingMap);
        }

        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : collectBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject target = srcAndTargetBill.getValue();
            long entryId = target.getLong("sourcebillentryid");
            DynamicObject existMatAlloc = existMatAllocMap.get(entryId);
            // An entry already collected is skipped unless it is in changeMatAllocMap; in that
            // case its old record id is queued for deletion and the target is saved in its place.
            if (existMatAlloc != null) {
                if (!changeMatAllocMap.containsKey(entryId)) {
                    continue;
                }
                replacedIds.add(existMatAlloc.getLong("id"));
            }
            // A cost object the engine already set is kept; the lookup runs only when none came
            // and the maps were loaded.
            if (target.get("costobject") == null && existCostObjectMap != null) {
                // The key joins the org id and the cost center id as decimal text, so org 100 and
                // cost center 200 give "100200"; when that key is absent, the objects under the
                // org id alone are used.
                String costObjectKey = String.valueOf(allocArgs.getAcctOrgId()) + target.getLong("costcenter");
                Map<String, DynamicObject> costObjects = existCostObjectMap.containsKey(costObjectKey)
                        ? existCostObjectMap.get(costObjectKey) : existCostObjectMap.get(String.valueOf(allocArgs.getAcctOrgId()));
                DynamicObject costObject = getCostObjectBySrcBillInfo(srcBill, ruleMappingMap, sourceBillEntity, proBillEntryIdCostObjectMap,
                        costObjects, materialMap, isBizTypeRO);
                // A null result leaves the target without a cost object, so it becomes common use
                // below.
                if (costObject != null) {
                    target.set("costobject", costObject);
                }
            }
            if (target.get("costobject") == null) {
                // 共同耗用，待分配
                target.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
                target.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
            } else {
                // 直接耗用，分配到成本核算对象
                target.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
                target.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            }
            if (periodId != null) {
                target.set("period", periodId);
            }
            // A billno from the engine is kept; otherwise source billno MO-1 at entry seq 3 gives
            // MO-1-3, and a source without entryseq gives MO-1-0.
            if (CadEmptyUtils.isEmpty(target.getString("billno"))) {
                target.set("billno", srcBill.getString("billno") + "-" + getEntrySeq(srcBill));
            }
            // 未生成凭证
            target.set("vouchernum", " ");
            // Every target that gets here is saved, whether it is new or replaces an old record.
            newBills.add(target);
        }
    }

    /**
     * The records of the org, cost account and app already collected from the source entity's
     * rows, by source entry id.
     */
    private Map<Long, DynamicObject> getExistMatAllocMap(String sourceBillEntity, Map<DynamicObject, DynamicObject> collectBillsMap) {
        MatAllocArgs allocArgs = this.getMatAllocContext().getMatAllocArgs();
        // The entry ids come from the targets, which dealConfigBills set just before this call.
        Set<Long> entryIds = new HashSet<>(collectBillsMap.size());
        collectBillsMap.values().forEach(target -> entryIds.add(target.getLong("sourcebillentryid")));
        QFilter filter = new QFilter("org", "=", allocArgs.getAcctOrgId());
        filter.and("costaccount", "=", allocArgs.getCostAccountId());
        filter.and("appnum", "=", allocArgs.getAppNum());
        filter.and("srcbilltype", "=", sourceBillEntity);
        filter.and("sourcebillentryid", "in", entryIds);
        // Only the id, the source entry id and the audit date are read, which is enough to skip or
        // replace a record but not to update it in place.
        DynamicObjectCollection matAllocs = QueryServiceHelper.query(allocArgs.getEntityId(), "id,sourcebillentryid,nsrcauditdate",
                filter.toArray());
        Map<Long, DynamicObject> existMatAllocMap = new HashMap<>(matAllocs.size());
        for (DynamicObject matAlloc : matAllocs) {
            // If two records share an entry id, the one read last is kept.
            existMatAllocMap.put(matAlloc.getLong("sourcebillentryid"), matAlloc);
        }
        return existMatAllocMap;
    }

    /** The source row as the collect report names it: billno@entryseq@billtype. */
    private static String getBillNoKey(DynamicObject srcBill) {
        // For example, billno A001 at entry seq 2 gives A001@2@ followed by the bill type.
        return srcBill.getString("billno") + "@" + getEntrySeq(srcBill) + "@" + srcBill.getString("billtype");
    }

    /**
     * A source without an entryseq property, such as one read at header level, counts as seq 0.
     */
    private static int getEntrySeq(DynamicObject srcBill) {
        return srcBill.containsProperty("entryseq") ? srcBill.getInt("entryseq") : 0;
    }
}
