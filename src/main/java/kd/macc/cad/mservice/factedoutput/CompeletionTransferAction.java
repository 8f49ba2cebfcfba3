/*
 * One step of the completion output collection. It reads the run's arguments and cost object rules
 * from the shared CompletionContext, then builds the valid schemes along with their mappings and
 * filters once. It then works scheme by scheme: the context's existing-bill maps are refilled, and
 * the source entry ids are split into batches. Each batch is converted, given defaults and put
 * into the context, and then the app's action chain runs on it in its own transaction. The batch
 * lists and existing-bill maps are shared with those actions, so they are cleared between batches
 * and again at the end.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.engine.IBillTransfer;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

/**
 * 完工产量归集：按归集配置方案将源单转换为完工产量归集单。For each valid scheme making
 * cad_factnedoutputbill it loads the bills the scheme already made, queries the source rows in
 * batches, turns each batch into completion bills through the collection-config engine and hands
 * it to the import and save actions; bills whose source row no longer comes are deleted at the
 * end of the scheme, and bills of schemes no longer valid before the first one.
 */
public class CompeletionTransferAction extends AbstractCompletionAction {

    /**
     * Logs the per-scheme batch count, the time each action takes, and failed batches.
     */
    private static final Log logger = LogFactory.getLog(CompeletionTransferAction.class);

    /**
     * Every valid scheme must produce this entity; together with the app, it also selects the
     * transfer implementation.
     */
    private static final String TARGET_ENTITY = "cad_factnedoutputbill";

    @Override
    protected void doExecute() {
        CompletionContext context = getCompletionContext();
        CompletionArgs args = context.getCompletionArgs();
        String appNum = args.getAppNum();
        refreshProgress(ResManager.loadKDString("源单转换为目标单。", "CompeletionTransferAction_0", "macc-cad-mservice"), 2, 5, false);
        Set<Long> allCollconfigIds = new HashSet<>(10);
        // 0 stays in the set, so bills without a scheme never count as bills of an old scheme.
        allCollconfigIds.add(0L);
        // Also fills allCollconfigIds as a side effect, and the history deletion below relies on
        // that set.
        List<DynamicObject> collConfigList = getValidCollConfigList(context, allCollconfigIds);
        // With no valid scheme, the step returns before deleting anything, so bills of old schemes
        // are kept.
        if (CadEmptyUtils.isEmpty(collConfigList)) {
            logger.info("完工产量归集：核算组织{}没有有效的归集配置方案", args.getAcctOrgId());
            return;
        }
        CollConfigMappingService mappingService = new CollConfigMappingService();
        // All four maps are keyed by scheme id and are built once for all schemes, before the
        // loop.
        Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);
        Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService.getCollSelectValueMappingMap(collConfigList);
        Map<Long, Map<String, String>> collConfigRuleMappingMap = mappingService.getCollConfigRuleMappingMap(collConfigList);
        Map<Long, List<QFilter>> collConfigFilterMap = new CollConfigFilterService().getCollConfigFilterMap(collConfigList);
        // Only the field and rule mappings go into the context; the select-value mappings and the
        // filters stay local to this step.
        context.getCollConfigMappingMap().putAll(collConfigMappingMap);
        context.getCollConfigRuleMappingMap().putAll(collConfigRuleMappingMap);

        CollConifgContext configContext = getConfigContext(args);
        Map<String, Set<Long>> costCenterSourceTypeDataMap = getCostCenterSourceTypeDataMap(configContext);
        // 老用户按成本中心的单据范围归集
        Map<String, List<Long>> billRangeMap = ImportServiceHelper.isOldUserForSysParamBizRange()
                ? getInnerSys(args.getAcctOrgId(), args.getCostCenterIds(), appNum) : null;

        // 删除不属于当前有效方案的历史归集数据
        delHistoryCollConfigData(collConfigList.get(0), args, collConfigRuleMappingMap, allCollconfigIds);

        // The batch size handed to BatchUtils, with 2000 passed as the fallback when the parameter
        // is not set.
        int batchSize = CadBgParamUtils.getCadParamForInt("factnedCollBatch", 2000);
        // Built once and reused for every batch of every scheme; each action is handed the context
        // again before every execute.
        List<ICompletionAction> actions = initializeActions(appNum);
        for (DynamicObject config : collConfigList) {
            long configId = config.getLong("id");
            String configNumber = config.getString("number");
            // The source entity id, which serves as the billRangeMap key and as the entity that is
            // queried.
            String sourceBillEntity = config.getString("sourcebill.id");
            refreshProgress(String.format(ResManager.loadKDString("【%s】配置方案开始引入处理", "CompeletionTransferAction_1",
                    "macc-cad-mservice"), configNumber), 0, 0, true);
            List<Long> costCenterIds = args.getCostCenterIds();
            // For old users, the scheme's range list replaces the run's cost centers. A source
            // bill with no listed cost centers skips the scheme, and its existing bills are
            // neither refreshed nor deleted.
            if (billRangeMap != null) {
                costCenterIds = billRangeMap.get(sourceBillEntity);
                if (CadEmptyUtils.isEmpty(costCenterIds)) {
                    logger.info("源单：【{}】不在完工产量归集单设置的归集单据范围内", sourceBillEntity);
                    continue;
                }
            }
            // The shared param is rewritten for every scheme, so the transfer below sees this
            // scheme's cost centers.
            configContext.getParam().setCostCenterIds(costCenterIds.toArray(new Long[0]));
            Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
            Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);

            // 本方案已归集的单据，按源单id-源单分录id
            context.getIdEntryIdCompleteMap().clear();
            // Cleared before refilling, so nothing from the previous scheme can be matched or
            // deleted here.
            context.getExistBillNos().clear();
            List<Long> existIds = getExistsCompletBillIds(args.getAcctOrgId(), args.getCostAccountId(), costCenterIds, args.getManuOrgs(),
                    args.getMftOrderEntryIds(), ruleMappingMap, sourceBillEntity, appNum, args.getCollectParamMap(), configId, null);
            // Whatever this map still holds once the scheme's batches are done is what
            // deleteFactnedBillForNoSrource is given.
            context.getIdEntryIdCompleteMap().putAll(groupEntryIdCompleteMap(existIds, context.getExistBillNos(), null));

            List<QFilter> filters = ImportServiceHelper.getSrcQFilters(args.getAcctOrgId(), costCenterIds,
                    Arrays.asList(configContext.getParam().getManuOrgIds()), config, collConfigFilterMap, fieldMappingMap,
                    collSelectValueMappingMap.get(configId), costCenterSourceTypeDataMap, args.getMftOrderEntryIds(),
                    args.getCollectParamMap(), args.getCostAccountId(), configContext.getParam().getCurPeriodId(), appNum,
                    configContext.getConfigProEntryIdWorkCenterMap(), context.getCollectReport());
            String selectFields = CollectEngineHelper.getSrcSelectFields(config, fieldMappingMap, ruleMappingMap, configContext);
            // A scheme without source fields is skipped, and its bills are left as they are.
            if (CadEmptyUtils.isEmpty(selectFields)) {
                continue;
            }
            String entryEntity = CollectEngineHelper.getSrcEntryEntityName(fieldMappingMap);
            // A scheme with entry-level fields batches and queries by, for example, entryentity.id
            // together with id; a header-only scheme uses id alone.
            String entryIdField = CadEmptyUtils.isEmpty(entryEntity) ? "id" : entryEntity.concat(".id");
            String idFields = "id".equals(entryIdField) ? "id" : "id,".concat(entryIdField);
            // Only ids are read here; the full select fields are loaded per batch below, so only
            // one batch's rows are in memory at a time.
            DataSet sourceBills = QueryServiceHelper.queryDataSet("CompeletionTransferAction_doExecute", sourceBillEntity, idFields,
                    filters.toArray(new QFilter[0]), "id desc");
            List<List<Long>> partitionIds = BatchUtils.batchDataByEntryId(sourceBills, batchSize, entryIdField);
            logger.info("完工产量归集分批：方案编号：{}，共{}批", configNumber, partitionIds.size());
            for (int i = 0; i < partitionIds.size(); i++) {
                context.getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】分批处理",
                        "CompeletionTransferAction_2", "macc-cad-mservice"), configNumber));
                context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("当前第%1$s批，共%2$s批。",
                        "CompeletionTransferAction_3", "macc-cad-mservice"), i + 1, partitionIds.size()));
                clearBatch(context);
                // The batch is loaded with an "in" filter on the same field the ids were batched
                // by.
                DynamicObjectCollection rows = QueryServiceHelper.query(sourceBillEntity, selectFields,
                        new QFilter[]{new QFilter(entryIdField, "in", partitionIds.get(i))});
                MaterialPropHelper.queryMaterialPropAndSet(rows, selectFields);
                // The transfer instance is chosen by target entity and app for every batch.
                IBillTransfer billTransfer = IBillTransfer.getTransferInstance(TARGET_ENTITY, appNum);
                BillTransferResult result = billTransfer.doTransfer(rows.toArray(new DynamicObject[0]), config, configContext);
                fillDefaults(result.getSrcAndTargetBillsMap(), args.getCostAccountId());
                // Keyed by scheme. clearBatch emptied this map, so it now holds only this batch's
                // pairs.
                context.getConfigSrcAndTargetBillsMap().put(config, result.getSrcAndTargetBillsMap());
                // Each batch commits on its own: a failure rolls back this batch only and stops the run.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        for (ICompletionAction action : actions) {
                            long actionTime = System.currentTimeMillis();
                            action.setContext(context);
                            action.execute();
                            logger.info("完工产量归集分批：action：{}，耗时：{}ms", action.getClass().getSimpleName(),
                                    System.currentTimeMillis() - actionTime);
                        }
                    } catch (Exception e) {
                        // Marking rollback before rethrowing discards this batch's writes; earlier
                        // batches have already committed in their own transactions and stay.
                        txHandle.markRollback();
                        logger.error("完工产量归集批次保存失败，回滚。批次:{}", i);
                        // Rethrown, so later batches, later schemes and this scheme's final
                        // deletions do not run.
                        throw e;
                    }
                }
            }
            // Reached only when every batch of the scheme succeeded.
            context.getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，数据处理完成。",
                    "CompeletionTransferAction_4", "macc-cad-mservice"), configNumber));
            // 本方案已归集但源单不再满足条件的单据
            int delNum = deleteFactnedBillForNoSrource(context.getIdEntryIdCompleteMap());
            context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。",
                    "CompeletionTransferAction_5", "macc-cad-mservice"), delNum));
        }
        // Leaves the shared context empty when the step ends, so nothing from the last batch or
        // scheme carries over into later steps.
        clearBatch(context);
        context.getIdEntryIdCompleteMap().clear();
        context.getExistBillNos().clear();
    }

    /**
     * The valid schemes making completion bills: those of the calc methods and cost calc dimensions
     * of the cost object rules found for the cost centers; their ids are added to collconfigIds.
     */
    private List<DynamicObject> getValidCollConfigList(CompletionContext context, Set<Long> collconfigIds) {
        Set<String> calMethodTypes = new HashSet<>(10);
        Set<Long> calcDimensionIds = new HashSet<>(10);
        for (Map.Entry<String, DynamicObject> rule : context.getRulesMap().entrySet()) {
            // Keys are org@calmethod@dimension or org@costcenter@calmethod@dimension.
            String[] split = rule.getKey().split("@");
            // A three-part key yields its middle part, and a four-part key yields its third part.
            // Keys of any other length add no calc method but still add their dimension.
            if (split.length == 3) {
                calMethodTypes.add(split[1]);
            } else if (split.length == 4) {
                calMethodTypes.add(split[2]);
            }
            // Every rule's dimension is collected, whatever the shape of its key.
            calcDimensionIds.add(rule.getValue().getLong("costcalcdimension"));
        }
        CompletionArgs args = context.getCompletionArgs();
        return ImportServiceHelper.getCollConfigs(args.getAcctOrgId(), args.getCostAccountId(), calMethodTypes, calcDimensionIds,
                TARGET_ENTITY, args.getAppNum(), collconfigIds);
    }

    /** 归集主参数与成本中心来源关系 */
    private CollConifgContext getConfigContext(CompletionArgs args) {
        CollConifgContext configContext = new CollConifgContext();
        CollConifgParam param = new CollConifgParam();
        param.setAppnum(args.getAppNum());
        param.setCalOrgId(args.getAcctOrgId());
        param.setCostAccountId(args.getCostAccountId());
        // A null or empty manufacturing org list becomes an empty array, so the later
        // Arrays.asList on getManuOrgIds never receives null.
        param.setManuOrgIds(CadEmptyUtils.isEmpty(args.getManuOrgs()) ? new Long[0] : args.getManuOrgs().toArray(new Long[0]));
        // Cost centers have no such guard; the per-scheme loop overwrites them later anyway.
        param.setCostCenterIds(args.getCostCenterIds().toArray(new Long[0]));
        param.setTargetEntity(TARGET_ENTITY);
        configContext.setParam(param);
        // Null when the org import scope map has no entry for the accounting org.
        List<Map<String, Date>> importScopeDate = getCompletionContext().getOrgImportScopeDate().get(args.getAcctOrgId());
        configContext.setCostCenterSourceDataMap(new CostCenterRelationService().getCostCenterSourceDataMap(param.getCostCenterIds(),
                importScopeDate));
        return configContext;
    }

    /** The ids the cost center relations name, by source type, from keys shaped "type@id". */
    private Map<String, Set<Long>> getCostCenterSourceTypeDataMap(CollConifgContext configContext) {
        Map<String, Set<Long>> costCenterSourceTypeDataMap = new HashMap<>(16);
        configContext.getCostCenterSourceDataMap().forEach((key, relations) -> {
            String[] split = key.split("@");
            // A key without "@" is skipped; a second part that is not a number makes parseLong
            // throw.
            if (split.length < 2) {
                return;
            }
            // For example, the keys "a@15" and "a@16" give a → {15, 16}, and a repeated id is kept
            // only once in the set.
            costCenterSourceTypeDataMap.computeIfAbsent(split[0], type -> new HashSet<>(10)).add(Long.parseLong(split[1]));
        });
        return costCenterSourceTypeDataMap;
    }

    /**
     * What a completion bill needs and no scheme maps: the cost account it was collected for, an
     * empty voucher type (the bills not yet vouchered are the ones a collection may replace), and
     * the number "source bill number-row" the import checks repeats by.
     */
    private void fillDefaults(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Long costAccountId) {
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTarget : srcAndTargetBillsMap.entrySet()) {
            DynamicObject src = srcAndTarget.getKey();
            DynamicObject target = srcAndTarget.getValue();
            // A source row that produced no target bill is skipped.
            if (target == null) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(target.getString("billno"))) {
                // For example, source bill number B with entryseq 3 gives "B-3"; a row with no
                // entryseq property gives "B-0".
                target.set("billno", src.getString("billno") + "-" + (src.containsProperty("entryseq") ? src.getString("entryseq") : "0"));
            }
            if (target.get("collcostaccount") == null) {
                target.set("collcostaccount", costAccountId);
            }
            if (CadEmptyUtils.isEmpty(target.getString("vouchertype"))) {
                // A single space is stored, not an empty string.
                target.set("vouchertype", " ");
            }
        }
    }

    /** The bill lists of one batch start empty, so each batch saves only its own bills. */
    private void clearBatch(CompletionContext context) {
        context.getConfigSrcAndTargetBillsMap().clear();
        context.getFactnedBills().clear();
        context.getDelFactnedBills().clear();
        context.getWwCompletions().clear();
        context.getFeeAbsorbs().clear();
        // The two finish-difference lists are replaced with new lists instead of being cleared, so
        // references taken earlier keep the old contents.
        context.setFinishDiffBills(new ArrayList<>(0));
        context.setFinishHasDiffBills(new ArrayList<>(0));
    }

    /**
     * Bills made by schemes no longer valid (their collconfig is none of the valid ones) within the
     * collection's scope are deleted before collecting.
     */
    private void delHistoryCollConfigData(DynamicObject config, CompletionArgs args, Map<Long, Map<String, String>> collConfigRuleMappingMap,
                                          Set<Long> allCollconfigIds) {
        // -1L and allCollconfigIds are passed where the per-scheme call passes a scheme id and
        // null; the first valid scheme supplies the rule mapping and the source entity for this
        // lookup.
        List<Long> historyIds = getExistsCompletBillIds(args.getAcctOrgId(), args.getCostAccountId(), args.getCostCenterIds(),
                args.getManuOrgs(), args.getMftOrderEntryIds(), collConfigRuleMappingMap.get(config.getLong("id")),
                config.getString("sourcebill.id"), args.getAppNum(), args.getCollectParamMap(), -1L, allCollconfigIds);
        if (historyIds.isEmpty()) {
            return;
        }
        // Null is passed where the per-scheme call passes the context's bill number set, so these
        // bills never enter existBillNos.
        int delNum = deleteFactnedBillForNoSrource(groupEntryIdCompleteMap(historyIds, null, null));
        getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("历史方案删除单据%s条。",
                "CompeletionTransferAction_6", "macc-cad-mservice"), delNum));
    }

    /**
     * The per-batch chain of the app; the save is always last. Any other app gets none.
     */
    private List<ICompletionAction> initializeActions(String appNum) {
        List<ICompletionAction> actions = new ArrayList<>(4);
        // A null appNum makes the switch on a String throw.
        switch (appNum) {
            case "sca":
                actions.add(new CompletionImportDataConfigAction());
                actions.add(new CompletionSaveAction());
                break;
            case "aca":
                actions.add(new CompletionImportDataConfigAction());
                // Only the aca app runs this extra import, between the common import and the save.
                actions.add(new AcaCompletionImportDataForFLConfigAction());
                actions.add(new CompletionSaveAction());
                break;
            default:
                break;
        }
        return actions;
    }
}
