/*
 * Orchestrates a planned output run after the condition step. It returns at once when there are no
 * order method cost centers, then runs the inherited permission step and stops if that step
 * reports an error. The engine builds the target bills per scheme; they get their source fields
 * filled and are copied into the context with the scheme mappings. The stored bills and order logs
 * are read next. Two nested actions, the deletion and the save then run in a new transaction that
 * rolls back as a whole when any step throws, and the counts the actions leave on the context are
 * logged last.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 计划产量归集：按归集配置方案将生产工单转换为计划产量归集单，并引入、删除、保存。
 * <p>
 * The order method's (RO) cost centers of the org are collected: the collection-config engine turns
 * the order rows of the schemes making cad_plannedoutputbill into bills; the bills already stored
 * for those schemes, the orders' change and split logs are read; {@link PlannedImportDataConfigAction}
 * and {@link CreatePlanDataDiffDateByLogAction} decide what is new and what changed; stored bills
 * whose order row no longer turns up are deleted, and the rest is saved in one transaction.
 */
public class PlannedOutPutTransferAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(PlannedOutPutTransferAction.class);

    private static final String TARGET_ENTITY = "cad_plannedoutputbill";

    @Override
    protected void doExecute() {
        PlannedContext context = getPlannedContext();
        PlannedArgs args = context.getPlannedArgs();
        Long orgId = args.getAccountOrgId();
        CollectReport report = context.getCollectReport();
        // 没有可用的成本核算对象规则时，条件构建已给出提示
        if (CadEmptyUtils.isEmpty(context.getAcctOrgCalmethodCostCenters())) {
            return;
        }
        // 生产工单查看权限
        super.doExecute();
        // The permission step reports through the response info; an error there ends the run
        // before anything is converted.
        if (context.getResponseInfo().containsKey("error")) {
            MsgUtils.putMsg2Map("error", context.getResponseInfo().get("error"), context.getResponseInfo());
            return;
        }
        // The total number of progress steps depends on the app; the conversion step is set as
        // step 2, not added.
        int totalNum = "aca".equals(args.getAppNum()) ? 24 : 5;
        refreshProgress(ResManager.loadKDString("源单转换为目标单。", "PlannedOutPutTransferAction_0", "macc-cad-mservice"), 2, totalNum, false);
        Set<Long> costCenters = context.getAcctOrgCostCentersMap().get(orgId);
        // A null or empty manufacturing org list becomes an empty array for the engine, and so
        // does a missing cost center set.
        Long[] manuOrgIds = CadEmptyUtils.isEmpty(args.getManuOrgs()) ? new Long[0] : args.getManuOrgs().toArray(new Long[0]);
        CollConfigEngine configEngine = CollConfigEngine.buildEngine(orgId, args.getCostAccountId(), null, manuOrgIds,
                costCenters == null ? new Long[0] : costCenters.toArray(new Long[0]), TARGET_ENTITY, context.getAcctOrgObjRules(), args.getAppNum());
        TransferResult transferResult = configEngine.getTargetDynamicObject(report, args.getMftOrderEntryIds(), args.getCollectParamMap());
        report.logReportDetail(ResManager.loadKDString("获取归集配置方案。", "PlannedOutPutTransferAction_1", "macc-cad-mservice"));
        // When no scheme produced bills, the run stops before reading the stored bills or touching
        // the database.
        if (CadEmptyUtils.isEmpty(transferResult.getConfigSrcAndTargetBillMap())) {
            report.logCheckDesc(ResManager.loadKDString("没有可用的计划产量归集配置方案。", "PlannedOutPutTransferAction_2", "macc-cad-mservice"));
            return;
        }
        report.logCheckDesc(String.format(ResManager.loadKDString("获取到归集配置方案%s个。", "PlannedOutPutTransferAction_3", "macc-cad-mservice"),
                transferResult.getConfigSrcAndTargetBillMap().size()));
        // Source fields are filled before the maps are copied, so every later step sees bills that
        // already name their source row.
        for (Map<DynamicObject, DynamicObject> srcAndTargetBills : transferResult.getConfigSrcAndTargetBillMap().values()) {
            srcAndTargetBills.forEach((srcBill, targetBill) -> fillSourceFields(orgId, srcBill, targetBill));
        }
        // putAll follows the engine map's iteration order, and the context's linked map keeps it.
        context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
        context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
        context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());

        // Only the order method's cost centers scope the stored bills; without them nothing is
        // deleted or saved.
        List<Long> roCostCenters = context.getAcctOrgCalmethodCostCenters().get(orgId + CostObjectEnum.BIZTYPE_RO.getValue());
        if (CadEmptyUtils.isEmpty(roCostCenters)) {
            report.logCheckDesc(ResManager.loadKDString("没有工单成本下的成本中心。", "PlannedOutPutTransferAction_4", "macc-cad-mservice"));
            return;
        }
        readStoredBillsAndLogs(orgId, roCostCenters);

        // Opens a new transaction apart from any the caller holds; try-with-resources closes the
        // handle.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                PlannedImportDataConfigAction importAction = new PlannedImportDataConfigAction();
                importAction.setContext(context);
                importAction.execute();
                CreatePlanDataDiffDateByLogAction diffDateAction = new CreatePlanDataDiffDateByLogAction(context.getIdEntryIdCompleteMap());
                diffDateAction.setContext(context);
                diffDateAction.execute();
                report.logReportDetail(ResManager.loadKDString("删除源单已不存在的计划产量归集单。", "PlannedOutPutTransferAction_5", "macc-cad-mservice"));
                // The deletion acts on whatever the stored bill map still holds once both actions
                // have run, so it must come after them.
                int delNum = deletePlannedBillForNoSrource(context.getIdEntryIdCompleteMap());
                report.logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "PlannedOutPutTransferAction_6", "macc-cad-mservice"), delNum));
                report.logReportDetail(ResManager.loadKDString("保存计划产量归集单。", "PlannedOutPutTransferAction_7", "macc-cad-mservice"));
                int saveNum = save(context.getPlanOutPutBills(), report);
                report.logCheckDesc(String.format(ResManager.loadKDString("保存单据%s条。", "PlannedOutPutTransferAction_8", "macc-cad-mservice"), saveNum));
            } catch (Exception e) {
                // Marks the whole transaction for rollback, so deletions already made are undone
                // as well, then rethrows to the caller.
                txHandle.markRollback();
                throw e;
            }
        }
        // Logged only after the transaction block completes; a thrown exception skips it.
        logger.info("计划产量归集：新增{}条，修改{}条，删除{}条", context.getAddNum(), context.getUpdateNum(), context.getDelNum());
    }

    /**
     * The planned output bill names its source row: the accounting org, the order and order entry
     * (sourcebill, sourcebillentry) and the number "order number-entry seq", unless the scheme's
     * mappings set them.
     */
    private void fillSourceFields(Long orgId, DynamicObject srcBill, DynamicObject targetBill) {
        // A source row without a target bill is skipped.
        if (targetBill == null) {
            return;
        }
        // Each field is filled only when the scheme mapping left it empty, so mapped values win.
        if (targetBill.get("accountorg") == null) {
            targetBill.set("accountorg", orgId);
        }
        if (CadEmptyUtils.isEmpty(targetBill.getLong("sourcebill"))) {
            targetBill.set("sourcebill", srcBill.getLong("id"));
        }
        // The entry id is copied only when the source row carries an entryId property.
        if (CadEmptyUtils.isEmpty(targetBill.getLong("sourcebillentry")) && srcBill.containsProperty("entryId")) {
            targetBill.set("sourcebillentry", srcBill.getLong("entryId"));
        }
        if (CadEmptyUtils.isEmpty(targetBill.getString("billno"))) {
            // Order number MO-8 with entry seq 2, for example, gives billno MO-8-2.
            targetBill.set("billno", srcBill.getString("billno") + "-" + srcBill.getString("entryseq"));
        }
    }

    /**
     * Reads what the import compares the new bills with: the stored bills of the order schemes
     * (by "order id-entry id", log bills by "order id-entry id-log id") with their numbers, and the
     * change and split logs of the orders read. A scheme without a cost calc dimension is left out,
     * as the import leaves it out, so that its bills are not taken for bills without a source.
     */
    private void readStoredBillsAndLogs(Long orgId, List<Long> roCostCenters) {
        PlannedContext context = getPlannedContext();
        PlannedArgs args = context.getPlannedArgs();
        List<Long> existIds = new ArrayList<>(16);
        Set<String> mappingFields = new HashSet<>(16);
        // Keyed by source bill entity, each value is a pair of sets: order ids at index 0 and
        // order entry ids at index 1, in the order the schemes were met.
        Map<String, Set<Long>[]> orderIdsBySource = new LinkedHashMap<>(4);
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configBills : context.getConfigSrcAndTargetBillsMap().entrySet()) {
            DynamicObject config = configBills.getKey();
            String sourceBill = config.getString("sourcebill.id");
            // Failing any one of the three checks skips the scheme, before its stored bills or
            // order ids are gathered.
            if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))
                    || !CollectEngineHelper.MFT_ORDERS.contains(sourceBill)
                    || CadEmptyUtils.isEmpty(context.getDimensionAndRuleMap().get(config.getLong("costcalcdimension.id")))) {
                continue;
            }
            Map<String, String> mapping = context.getCollConfigMappingMap().get(config.getLong("id"));
            // A scheme without mappings adds no fields, but its stored bills are still read.
            if (mapping != null) {
                mappingFields.addAll(mapping.keySet());
            }
            // Stored bill ids accumulate over the schemes; the bills themselves are grouped once,
            // after the loop.
            existIds.addAll(getExistsCompletBillId(orgId, args.getCostAccountId(), roCostCenters, args.getManuOrgs(),
                    args.getMftOrderEntryIds(), sourceBill, args.getAppNum(), null, null, args.getCollectParamMap(),
                    config.getLong("id"), null));
            @SuppressWarnings("unchecked")
            Set<Long>[] orderIds = orderIdsBySource.computeIfAbsent(sourceBill, k -> new Set[]{new HashSet<Long>(16), new HashSet<Long>(16)});
            // Each source row adds its order id and its entry id; duplicates collapse in the sets.
            for (DynamicObject srcBill : configBills.getValue().keySet()) {
                orderIds[0].add(srcBill.getLong("id"));
                orderIds[1].add(srcBill.getLong("entryId"));
            }
        }
        context.getCollectReport().logReportDetail(ResManager.loadKDString("查询已归集的计划产量归集单。", "PlannedOutPutTransferAction_9", "macc-cad-mservice"));
        // The count logged is the number of grouped entries, which need not equal the number of
        // ids read.
        Map<String, DynamicObject> stored = groupEntryIdCompleteMap(existIds, context.getExistBillNos(), mappingFields,
                context.getIdentryidMftLogMap());
        context.getIdEntryIdCompleteMap().putAll(stored);
        context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("已归集%s条。", "PlannedOutPutTransferAction_10", "macc-cad-mservice"), stored.size()));
        // Logs are read once per source entity, with the order and entry ids gathered from every
        // scheme of that source.
        for (Map.Entry<String, Set<Long>[]> source : orderIdsBySource.entrySet()) {
            setChangeAndSplitLog(orgId, args.getCostAccountId(), args.getManuOrgs(), args.getAppNum(), args.getMftOrderEntryIds(),
                    args.getCollectParamMap(), source.getKey(), source.getValue()[0], source.getValue()[1]);
        }
    }
}
