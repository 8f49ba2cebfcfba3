/*
 * Imports workshop process structure bills (cad_processstructure) from the source bills named by
 * RO-type collection configurations, re-importing only source entries that are new or whose audit
 * date changed. doExecute narrows the requested cost centers to those the current user may see,
 * then runs orgToCollect for each accounting org in the context map. orgToCollect loads the
 * configurations, resolves the manufacturing order entries to collect, and for each configuration
 * compares source entries with existing results, deletes stale results and transfers the rest in
 * batches. Converted bills reach the save actions through the shared ProcessContext, whose
 * per-configuration state is cleared before each configuration runs.
 */
package kd.macc.cad.mservice.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.engine.IBillTransfer;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

import org.apache.commons.lang3.StringUtils;

public class ProcessTransferAction extends AbstractProcessAction {

    private static final Log logger = LogFactory.getLog(ProcessTransferAction.class);

    /**
     * 执行
     */
    @Override
    protected void doExecute() {
        // Number of source entries per batch, read from the background parameter processCollBatch
        // with 10000 when it is not set; passed down to BatchUtils.batchDataByEntryId.
        int batchSize = CadBgParamUtils.getCadParamForInt("processCollBatch", 10000);
        ProcessContext context = getProcessContext();
        Map<Long, Set<Long>> acctOrgCostCentersMap = context.getAcctOrgCostCentersMap();
        ProcessArgs collectionArgs = context.getProcessArgs();
        // Keeps only the requested cost centers that the current user's data rules allow for
        // cad_plannedoutputbill in the requested accounting org.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(
                Long.parseLong(RequestContext.get().getUserId()),  Collections.singletonList(collectionArgs.getAcctOrgId()), 
                Sets.newHashSet(collectionArgs.getCostCenterIds()), "cad_plannedoutputbill", collectionArgs.getAppNum());
        Set<Long> costCenterSet = new HashSet<>(enableCostCenters);
        // put replaces any set already held for this org, so the requested org is collected with
        // the permitted cost centers only; other orgs in the map keep their own sets.
        acctOrgCostCentersMap.put(collectionArgs.getAcctOrgId(), costCenterSet);

        // Built once and reused for every org and batch; for apps other than aca and sca the list
        // is empty, so bills are converted but no action runs on them.
        List<IProcessAction> actions = initializeActions(collectionArgs.getAppNum());
        for (Map.Entry<Long, Set<Long>> entry : acctOrgCostCentersMap.entrySet()) {
            orgToCollect(entry.getKey(), entry.getValue(), actions, batchSize);
        }
    }

    private void orgToCollect(Long acctOrgId, Set<Long> costCenterIds, List<IProcessAction> actions, int batchSize) {
        List<Long> orgCostCenterIds = new ArrayList<>(costCenterIds);
        ProcessContext context = getProcessContext();
        ProcessArgs processArgs = context.getProcessArgs();
        CollConifgContext configContext = getConfigParam(context, orgCostCenterIds);
        Set<Long> allCollconfigIds = Sets.newHashSet(0L);
        Set<Long> calcDimensionIds = new HashSet<>(10);

        // Queried with the org and cost account from processArgs plus this org's cost centers; the
        // cost calculation dimension of every rule then decides which RO configurations are
        // loaded.
        Map<String, DynamicObject> rulesMap = CostObjectHelper
            .getCostObjectRulesMap(processArgs.getAcctOrgId(), processArgs.getCostAccountId(), orgCostCenterIds);// 取对象规则 成本核算维度-》核算对象规则
        List<DynamicObject> values = new ArrayList<>(rulesMap.values());
        values.forEach(rule -> calcDimensionIds.add(rule.getLong("costcalcdimension")));
        List<DynamicObject> collConfigList = ImportServiceHelper.getCollConfigs(processArgs.getAcctOrgId(),
            processArgs.getCostAccountId(), Sets.newHashSet("RO"), calcDimensionIds, "cad_processstructure",
            processArgs.getAppNum(), allCollconfigIds);
        // Returning here leaves existing process structure bills untouched, since no diff or
        // delete runs without a configuration.
        if (CadEmptyUtils.isEmpty(collConfigList)) {// 归集配置为空时，不再查询业务数据
            return;
        }
        CollConfigMappingService mappingService = new CollConfigMappingService();
        // 归集配置映射字段
        Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);
        CollConfigFilterService filterService = new CollConfigFilterService();
        // 归集配置过滤条件
        Map<Long, List<QFilter>> collConfigFilterMap = filterService.getCollConfigFilterMap(collConfigList);

        // 源单单据类型+业务口径 相同的方案聚合在一起
        Map<String, List<DynamicObject>> souCollConfigsMap = Maps.newHashMapWithExpectedSize(10);
        // The key is the source bill id plus a fixed "@RO" suffix, so configurations that share a
        // source bill (for example two on source A, both keyed "A@RO") fall into one group and run
        // one after another.
        for (DynamicObject config : collConfigList) {
            String sourcebill = config.getString("sourcebill.id") + "@RO";
            souCollConfigsMap.computeIfAbsent(sourcebill, key -> new ArrayList<>()).add(config);
        }
        refreshProgress(
            ResManager.loadKDString("配置方案引入处理。", "ProcessTransferAction_0", "macc-cad-mservice", new Object[0]), 9, 14,
            false);
        List<Long> mftOrderEntryIds = CadEmptyUtils.isEmpty(processArgs.getMftOrderEntryIds()) ? Lists.newArrayList()
                : processArgs.getMftOrderEntryIds();

        // When the caller gave no order entries, every audited cost object (billstatus C) of the
        // org and cost account supplies its probill instead.
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            List<Long> probillList = new ArrayList<Long>();
            // probill工单分录，根据分录筛选条件获取工单信息
            QFilter costObjectFilter = new QFilter("org", "=", processArgs.getAcctOrgId());
            costObjectFilter.and(new QFilter("costaccount", "=", processArgs.getCostAccountId()));
            costObjectFilter.and(new QFilter("billstatus", "=", "C"));
            DataSet costObjectDs =
                QueryServiceHelper.queryDataSet("costObject_query", "cad_costobject", "id,org,costaccount,probill",
                    costObjectFilter.toArray(), null);
            // 获取工单信息
            if (!costObjectDs.isEmpty()) {
                for (Row row : costObjectDs) {
                    Long probill = row.getLong("probill");
                    probillList.add(probill);
                    Long costObjectId = row.getLong("id");
                    Long orgId = row.getLong("org");
                    Long costAccountId = row.getLong("costaccount");
                    // Maps each probill to {cost object id, org, cost account} in the config
                    // context, where the transfer can find them; this map is only filled in this
                    // fallback branch.
                    configContext.getCostObjectMap().put(probill, new Object[] {costObjectId, orgId, costAccountId});
                }
            }
            // The local list feeds the mftentryseq filter and the args list feeds
            // getExistsProcessBill, so both are set; with no cost objects both stay empty.
            mftOrderEntryIds.addAll(probillList);
            processArgs.setMftOrderEntryIds(probillList);
        }

        for (List<DynamicObject> configList : souCollConfigsMap.values()) {
            // A return inside this lambda ends only the current configuration; the loop moves on
            // to the next one.
            configList.forEach((collConfig) -> {
                String confignumber = collConfig.getString("number");
                refreshProgress(
                    String.format(
                        ResManager.loadKDString("【%s】配置方案开始引入处理", "ProcessTransferAction_1", "macc-cad-mservice",
                            new Object[0]),
                        confignumber),
                    1, 0, true);
                // Context state that holds per-configuration results is cleared first so that
                // nothing left from the previous configuration is carried into this one.
                context.getIdEntryIdCompleteMap().clear();
                context.getExistBillNos().clear();
                context.getDelFactnedBills().clear();
                long configId = collConfig.getLong("id");
                collConfig.getString("costbill.id");
                String sourceBillEntity = collConfig.getString("sourcebill.id");
                // 已经存在归集结果的源单数据
                DataSet existsBillDs =
                    getExistsProcessBill(processArgs.getAcctOrgId(), processArgs.getCostAccountId(),
                        processArgs.getManuOrgId(), processArgs.getMftOrderEntryIds(), sourceBillEntity,
                        processArgs.getAppNum(), collConfig.getLong("id"), null);
                Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
                // 获取源单分录实体名称
                String entryEntityName = getSrcEntryEntityName(fieldMappingMap);
                String selectFields = CollectEngineHelper.getSrcSelectFields(collConfig, fieldMappingMap, null,
                    configContext);
                // A configuration with no source fields to select is skipped.
                if (CadEmptyUtils.isEmpty(selectFields)) {
                    return;
                }

                // 引入单据需要审核时间和分录id字段
                StringBuilder selectFieldStr =
                    new StringBuilder("proentryentity,").append(configContext.getParam().getSrcAuditDateField())
                        .append(" AS auditdate");
                if (!"proentryentity".equals(entryEntityName)) {
                    // 避免重复加入proentryentity
                    selectFieldStr.append(",");
                    selectFieldStr.append(entryEntityName);
                }

                List<QFilter> billFilters = new ArrayList<>();
                // Only source entries belonging to the resolved manufacturing order entries are
                // read.
                billFilters.add(new QFilter("mftentryseq", "in", mftOrderEntryIds));
                // 过滤条件
                List<QFilter> qfilters = collConfigFilterMap.get(configId);
                // The configuration's own filters replace the default; billstatus C is added only
                // when the configuration defines none.
                if (!CadEmptyUtils.isEmpty(qfilters)) {
                    billFilters.addAll(qfilters);
                } else {
                    billFilters.add(new QFilter("billstatus", "=", "C"));
                }
                String costCenterFilterByCorporation = CadBgParamUtils.getCadBgParamForString("ccfbcorporation", "0");

                // 参数为0时，按来源单据追加额外过滤条件
                if ("0".equals(costCenterFilterByCorporation)) {
                    QFilter extraSourceBillFilter = ImportServiceHelper.getExtraFiltersBySourceBill(sourceBillEntity,
                        processArgs.getCostAccountId(), processArgs.getAcctOrgId());
                    billFilters.add(extraSourceBillFilter);
                }
                DataSet sourceBills = QueryServiceHelper.queryDataSet("CompeletionTransferAction_doExecute",
                    sourceBillEntity, selectFieldStr.toString(), billFilters.toArray(new QFilter[0]), "id desc");
                // Nothing to collect: progress is finished for this configuration and it is
                // skipped before any existing result is deleted.
                if (sourceBills.isEmpty()) {
                    logger.info("归集个数为0");
                    refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "ProcessTransferAction_2",
                        "macc-cad-mservice", new Object[0]), -1, 0, false);
                    return;
                }
                // 对该批次的归集数据先进行筛选，筛选出前后审核时间一样的部分
                long diffTime = System.currentTimeMillis();
                Set<Long> delIds = new HashSet<>();
                // An inner join on entry id and audit date matches entries that were already
                // imported and whose audit date is unchanged; copies are joined and iterated, and
                // sourceBills and existsBillDs are then filtered.
                if (!(existsBillDs == null || existsBillDs.isEmpty())) {
                    DataSet notChangeDs = sourceBills.copy()
                        .join(existsBillDs.copy(), JoinType.INNER)
                        .on("oprentryentity.id", "id")
                        .on("auditdate", "auditdate")
                        .select(new String[] {"" + entryEntityName + ""}, new String[] {"id as useId"})
                        .finish();
                    // 没有changedata，直接删除所有，有新的
                    if (notChangeDs.isEmpty()) {
                        for (Row existsBillD : existsBillDs.copy()) {
                            delIds.add(existsBillD.getLong("id"));
                        }
                    }
                    // Example: existing results 1, 2, 3 and source entries a, b with a matching
                    // result 1 on audit date; a is dropped from the import, result 1 is kept, and
                    // 2 and 3 are queued for deletion while b is imported.
                    if (notChangeDs != null && !notChangeDs.isEmpty()) {
                        Set<Long> sourceEntryIds = new HashSet<>(512);
                        Set<Long> targetIds = new HashSet<>(512);
                        for (Row notChangeD : notChangeDs) {
                            sourceEntryIds.add(notChangeD.getLong(entryEntityName));
                            targetIds.add(notChangeD.getLong("useId"));
                        }
                        logger.info("差量归集判断：方案：{}有{}条分录数据未改变，剔除", collConfig.getString("number"),
                            sourceEntryIds.size());
                        if (!sourceEntryIds.isEmpty()) {
                            String finalEntryEntityName = entryEntityName;
                            sourceBills = sourceBills.filter(new FilterFunction() {

                                @Override
                                public boolean test(final Row row) {
                                    return !sourceEntryIds.contains(row.getLong(finalEntryEntityName));
                                }

                            });
                        }
                        if (!targetIds.isEmpty()) {
                            existsBillDs = existsBillDs.filter(new FilterFunction() {

                                @Override
                                public boolean test(final Row row) {
                                    return !targetIds.contains(row.getLong("id"));
                                }
                            });
                            for (Row existsBillD : existsBillDs) {
                                delIds.add(existsBillD.getLong("id"));
                            }
                        }
                    }
                }
                logger.info("差量归集判断：差量处理,耗时：{}ms", System.currentTimeMillis() - diffTime);
                // When every entry proved unchanged the configuration ends here, before
                // delSourceEntity, so queued ids are only deleted when at least one entry is left
                // to import.
                if (sourceBills.isEmpty()) {
                    logger.info("归集个数为0");
                    refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "ProcessTransferAction_2",
                        "macc-cad-mservice", new Object[0]), -1, 0, false);
                    return;
                }

                // Stale results are removed before the batches run, so the newly converted bills
                // are stored in their place.
                delSourceEntity(delIds);

                // 将单据按分录数量分批
                List<List<Long>> partitionIds =
                    BatchUtils.batchDataByEntryId(sourceBills, batchSize, entryEntityName);
                logger.info("车间工序结构单归集分批：方案编号：{}，分批id结束，共:{}批", collConfig.getString("number"), partitionIds.size());

                for (int i = 0; i < partitionIds.size(); ++i) {
                    refreshProgress(String.format(ResManager.loadKDString("“%1$s”方案正在引入，%2$s/%3$s批。",
                        "ProcessTransferAction_6", "macc-cad-mservice", new Object[0]), confignumber, (i + 1),
                        partitionIds.size()), 0, 0, true);
                    context.getCollectReport().logReportDetail(String.format(
                        ResManager.loadKDString("归集配置方案【%s】分批处理", "ProcessTransferAction_4", "macc-cad-mservice",
                            new Object[0]),
                        collConfig.getString("number")));
                    context.getCollectReport()
                        .logCheckDesc(String.format(ResManager.loadKDString("当前第%1$s批，共%2$s批。",
                            "ProcessTransferAction_7", "macc-cad-mservice", new Object[0]), (i + 1),
                            partitionIds.size()));
                    long start = TimeServiceHelper.now().getTime();
                    List<Long> entryIdList = partitionIds.get(i);
                    logger.info("车间工序结构单归集分批：开始分批作业:第{}批，单据数量{}", i, entryIdList.size());
                    if (!CadEmptyUtils.isEmpty(entryIdList)) {
                        QFilter entryIdQf = new QFilter(entryEntityName, "in", entryIdList);
                        // Re-reads the full mapped field list for just this batch's entries, and
                        // MaterialPropHelper then fills material properties on those rows.
                        DynamicObjectCollection resResults =
                            QueryServiceHelper.query(sourceBillEntity, selectFields, new QFilter[] {entryIdQf});
                        // 物料属性处理
                        MaterialPropHelper.queryMaterialPropAndSet(resResults, selectFields);

                        IBillTransfer billTransfer = IBillTransfer.getTransferInstance("cad_processstructure",
                            processArgs.getAppNum());
                        // Converts this batch's source rows into cad_processstructure bills using
                        // the configuration and the shared config context.
                        BillTransferResult result = billTransfer.doTransfer(
                            resResults.toArray(new DynamicObject[0]), collConfig, configContext);
                        logger.info("车间工序结构单归集分批：转换结果：{},耗时:{}", context.getConfigSrcAndTargetBillsMap().size(),
                            TimeServiceHelper.now().getTime() - start);
                        // Keyed by the configuration, so each batch replaces the previous batch's
                        // map for the same configuration; the log just above reports the map size
                        // before this put.
                        context.getConfigSrcAndTargetBillsMap().put(collConfig, result.getSrcAndTargetBillsMap());
                        List<DynamicObject> factnedBills = new ArrayList<>(200);
                        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap =
                            context.getConfigSrcAndTargetBillsMap();
                        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                            .entrySet()) {
                            // Tests the current configuration's calmethod, not the entry key, so
                            // when it is not RO every entry is skipped and the batch passes no
                            // bills on.
                            if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(collConfig.getString("calmethod"))) {
                                continue;
                            }
                            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap =
                                configSrcAndTargetBill.getValue();
                            for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap
                                .entrySet()) {
                                DynamicObject targetBill = dynamicObjectEntry.getValue();
                                // Targets without a cost center are recorded by source entity and
                                // bill number through addCostcenterNullBillNo and are not passed
                                // to the actions.
                                if (targetBill.get("costcenter") == null) {
                                    context.addCostcenterNullBillNo(sourceBillEntity, targetBill.getString("billno"));
                                    continue;
                                }
                                factnedBills.add(targetBill);
                            }
                        }
                        // The shared process bills are replaced with this batch's bills, which the
                        // actions then read from the context.
                        this.getProcessContext().getProcessBills().clear();
                        this.getProcessContext().getProcessBills().addAll(factnedBills);

                        // Each action receives the context and runs in list order; for aca and sca
                        // this is the single ProcessSaveAction.
                        for (IProcessAction action : actions) {
                            long actionTime = System.currentTimeMillis();
                            action.setContext(context);
                            action.execute(); // 保存
                            logger.info("车间工序结构单归集分批：车间工序结构单归集引入-action：{},耗时：{}ms",
                                action.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
                        }
                        long end = TimeServiceHelper.now().getTime();
                        logger.info("车间工序结构单归集分批：第{}批作业结束,耗时：{}", i, end - start);
                    }
                }
                // Cleared once all batches of this configuration are done, so the next
                // configuration does not save this one's bills again.
                context.getConfigSrcAndTargetBillsMap().clear();

                // Reports the end of this configuration once all of its batches are done.
                refreshProgress(
                    ResManager.loadKDString("操作完成，归集结束。", "ProcessTransferAction_2", "macc-cad-mservice", new Object[0]),
                    -1, 0, false);
            });
        }
    }

    /**
     * 获取归集参数
     * 
     * @param context 处理环节上下文
     * 
     * @return CollConifgContext
     */
    private CollConifgContext getConfigParam(ProcessContext context, List<Long> orgCostCenterIds) {
        // Builds the collection parameters for the target cad_processstructure from processArgs
        // and this org's cost center ids; the same context object is reused for every
        // configuration of the org.
        ProcessArgs processArgs = context.getProcessArgs();
        CollConifgContext configContext = new CollConifgContext();
        CollConifgParam param = new CollConifgParam();
        param.setAppnum(processArgs.getAppNum());
        param.setCalOrgId(processArgs.getAcctOrgId());
        param.setCostAccountId(processArgs.getCostAccountId());
        param.setCostCenterIds(orgCostCenterIds.toArray(new Long[0]));
        param.setTargetEntity("cad_processstructure");
        configContext.setParam(param);
        List<Map<String, Date>> importScopeDate =
            SysParamHelper.getImportScopeDate(processArgs.getAcctOrgId(), 0L, processArgs.getAppNum());
        // Source data per cost center, looked up from the parameter's cost center ids and the
        // import scope dates of the accounting org.
        Map<String, List<DynamicObject>> costCenterSourceDataMap =
            new CostCenterRelationService().getCostCenterSourceDataMap(param.getCostCenterIds(), importScopeDate);
        configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
        return configContext;
    }

    /**
     * 删除审核时间变动的车间工序结构单
     * 
     * @param srcBillIds 车间工序结构单id
     */
    private static void delSourceEntity(Set<Long> srcBillIds) {
        // Logged before the empty check, so a count of zero is logged as well.
        logger.info("需要删除的审核时间变动的车间工序结构单据数量：{}", srcBillIds.size());
        if (CadEmptyUtils.isEmpty(srcBillIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", srcBillIds);
        // Deletes the process structure bills by id in one call.
        DeleteServiceHelper.delete("cad_processstructure", new QFilter[] {filter});
    }

    /**
     * 获取源单中分录字段的名称，并拼接分录-.id
     * 
     * @param fieldMappingMap 字段映射关系
     * 
     * @return 含有的分录信息
     */
    private String getSrcEntryEntityName(Map<String, String> fieldMappingMap) {
        // Falls back to "id" when no mapped field names an entry, for example when every mapping
        // value is a plain header field.
        String entryEntityName = "";
        if (!CadEmptyUtils.isEmpty(fieldMappingMap)) {
            // Mapping values may hold several comma-separated fields; a dotted field such as
            // "proentryentity.material" yields "proentryentity", and the last dotted field found
            // across the values wins.
            for (String value : fieldMappingMap.values()) {
                String[] split = StringUtils.split(value, ",");

                for (String fieldName : split) {
                    String[] fieldNames = StringUtils.split(fieldName, ".");
                    if (fieldNames.length > 1) {
                        entryEntityName = fieldNames[0];
                    }
                }
            }
        }
        if (!CadEmptyUtils.isEmpty(entryEntityName)) {
            // Example: "proentryentity" becomes "proentryentity.id", the entry id column used in
            // selects and filters.
            entryEntityName = entryEntityName.concat(".id");
        } else {
            entryEntityName = "id";
        }
        return entryEntityName;
    }

    /**
     * 初始化实现了IProcessAction接口列表
     * 
     * @param appNum 应用编码
     * 
     * @return List<IProcessAction>
     */
    private List<IProcessAction> initializeActions(String appNum) {
        List<IProcessAction> actionList = new ArrayList<>();
        // Only aca and sca get a save action; every other app number yields an empty list.
        switch (appNum) {
            case "aca":
            case "sca":
                // 保存（aca/sca应用）
                actionList.add(new ProcessSaveAction());
                break;
            default:
                break;
        }
        return actionList;
    }
}
