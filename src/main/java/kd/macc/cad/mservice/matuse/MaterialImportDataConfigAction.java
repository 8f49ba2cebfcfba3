/*
 * Imports material-consumption collection bills for the work-order costing method of one
 * accounting organization, driven by the shared MatUseContext. doExecute walks each collection
 * config scheme with its map of source bills to converted target bills, and keeps only schemes
 * whose calmethod equals CostObjectEnum.BIZTYPE_RO and whose cost-calculation dimension has a
 * rule. For each kept scheme it gathers production-order entry ids, including child entries, from
 * the source bills, may auto-generate cost objects and import process-plan completion, and loads
 * the existing cost objects. getMaterialUseBill then filters each source/target pair, merges
 * changed data into already existing bills, fills cost object and BOM version per entry row, and
 * stamps users and times. Counts and produced bills are added to the context, so later schemes in
 * the same run see them.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.servicehelper.ProcessStructureServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * description:材料耗用引入策略-配置
 */
public class MaterialImportDataConfigAction extends BaseImportDataAction {

    /**
     * Log lines use {} placeholders filled from the trailing arguments.
     */
    private Log logger = LogFactory.getLog(MaterialImportDataConfigAction.class);

    /**
     * 核算组织+成本核算方式+成本核算对象维度
     */
    @Override
    protected void doExecute() {
        // 业务参数
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        // Every value below comes from the shared context and is read once per run, not once per
        // scheme.
        Long accountOrgId = matUseArgs.getAcctOrgId();
        // Outer key is a config scheme; the inner map pairs each source bill row with its
        // converted target bill, and that target may be null (handled in getMaterialUseBill).
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        // Keyed by cost-calculation dimension id; an empty rule for a scheme's dimension makes the
        // scheme be skipped.
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        // Keyed by config id; each inner key is a target field, either bill level or
        // "entry.field", and each value is the source field it is filled from.
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        // Keyed by config id; the "probill" entry names the source field holding the
        // production-order entry id.
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();

        // 工单成本法:获取工单的成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
        List<Long> reProduceCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key);
        // With no work-order cost centers the whole action ends before any scheme is processed,
        // and no progress is reported.
        if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
            logger.info("核算组织:{},没有工单成本下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        // Stored on the collect report so the summary shows which cost centers were in scope.
        getMatUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);

        // 按配置方案(工单成本法标记)、源单分组处理数据
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            // The source bill id is the entity name that getMaterialUseBill compares with each
            // source row's billtype.
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // 过滤工单成本法的配置方案数据
            if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
                continue;
            }

            // 进度条
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MaterialImportDataConfigAction_34", "macc-cad-mservice"), config.getString("number")), 1, 0, true);
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MaterialImportDataConfigAction_35", "macc-cad-mservice"), config.getString("number")), 3, 0, false);

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // Source bill rows are copied into a list so they can be counted and scanned for
            // production-order ids.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            getMatUseContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("查询%s", "MaterialImportDataConfigAction_32", "macc-cad-mservice"), sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MaterialImportDataConfigAction_33", "macc-cad-mservice"), sourcebillName, srcBills.size()));

            // 成本核算维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            // Looks up the rule for this scheme's dimension; a scheme with no rule gets a tip and
            // is skipped.
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MaterialImportDataConfigAction_16", "macc-cad-mservice"),
                                config.getString("number")));
                continue;
            }

            // 工单成本法的成本中心
            List<Long> costcenterIds = getMatUseContext().getOrgMethodCostCenters().get(
                    String.valueOf(accountOrgId).concat(CostObjectEnum.BIZTYPE_RO.getValue()));
            // Stays empty when the scheme has no rule mapping; manuIds then stays empty too, so no
            // cost objects are generated and the existing-object query gets an empty id list.
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            // 自动生成工单对应的成本核算对象
            Set<Long> manuIds = new HashSet<>(16);
            // Rule mapping is only used when the context holds rules for this config id.
            if (!CadEmptyUtils.isEmpty(collConfigRuleMappingMap) && collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                // Copied into a TreeMap so its key order is sorted and the shared map is not
                // touched.
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                manuIds = getCollectManuEntryIds(configRuleMappingMap, srcBills);

                if (CadEmptyUtils.isEmpty(matUseArgs.getMftOrderEntryIds())) {
                    CostObjectService.autoGenerateCostobject(accountOrgId, matUseArgs.getCostAccountId(),
                            costcenterIds != null ? costcenterIds : matUseArgs.getCostCenterIds(), matUseArgs.getManuOrgs(),
                            getMatUseContext().getCollectReport(), matUseArgs.getAppNum(), manuIds);
                }

                // 工序计划单成本
                if (!CadEmptyUtils.isEmpty(manuIds)) {
                    // Imports process-plan completion for the collected order entries; the
                    // returned map carries error groups keyed by name.
                    Map<String, String> pcResMsgMap = ProcessStructureServiceHelper.importCompletion(new ArrayList<>(manuIds),
                            accountOrgId, matUseArgs.getCostAccountId(), costcenterIds, matUseArgs.getAppNum(),null);
                    // 返回值处理
                    if (pcResMsgMap != null && pcResMsgMap.containsKey("btCostcenterNullBillMap")) {
                        List<String> billNos = ProcessStructureServiceHelper
                                .dealPcCollectErrorMsg(pcResMsgMap.get("btCostcenterNullBillMap"));
                        // Each returned bill number is logged as an error, and the continue then
                        // skips this whole scheme, including bill building and its step-5
                        // progress.
                        if (!CadEmptyUtils.isEmpty(billNos)) {
                            String msg = ResManager.loadKDString("工序计划单对应行未正确匹配上成本中心，请确认成本中心映射配置。",
                                    "MaterialImportDataConfigAction_41", "macc-cad-mservice");
                            // 记载错误日志
                            for (String billNo : billNos) {
                                getMatUseContext().logErrorMsg(billNo, msg);
                            }
                            continue;
                        }
                    }
                }
            }

            // 获取已经存在的核算对象
            String costObjectFields = "probill";
            // Existing cost objects are fetched for this org, cost account and costing method,
            // restricted to the collected order entries and keyed by the "probill" field; the
            // result is later read by the org id as text.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId,
                    matUseArgs.getCostAccountId(), null, costObjectFields, matUseArgs.getAppNum(), new ArrayList(manuIds), config.getString("calmethod"));

            // Field mapping for this scheme; its keys and values drive the field copy and the
            // source-data query in getMaterialUseBill.
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            getMatUseContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "MaterialImportDataConfigAction_18", "macc-cad-mservice"), config.getString("number")));

            // 向归集表写数据
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, matUseArgs.getCostAccountId(), reProduceCostCenters,
                    config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
                    getMatUseContext().getIdEntryIdCompleteMap(), getMatUseContext().getExistBillNos(), sourcebill, matUseArgs.getAppNum());

            getMatUseContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("归集数据“%s”条。", "MaterialImportDataConfigAction_19", "macc-cad-mservice"), materialBills.size()));

            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MaterialImportDataConfigAction_36", "macc-cad-mservice"),
                    config.getString("number")), 5, 0, true);
        }

        // 工单成本法完成
        refreshProgress(ResManager.loadKDString("工单成本法的数据处理完成。", "MaterialImportDataConfigAction_37", "macc-cad-mservice"),
                7, 0, false);
    }

    /**
     * Reads the source field named under "probill" from each source row. Example: values 11, 0 and
     * 12 give {11, 12} when CadEmptyUtils rejects 0, and then any child entries are added. Without
     * a "probill" mapping the result is empty.
     */
    private Set<Long> getCollectManuEntryIds(Map<String, String> configRuleMappingMap, List<DynamicObject> srcBills) {
        Set<Long> manuIds = Sets.newHashSetWithExpectedSize(10);
        String srcBillField = configRuleMappingMap.get("probill");
        if (StringUtils.isEmpty(srcBillField)) {
            return manuIds;
        }
        for (DynamicObject dyn : srcBills) {
            // Only ids that CadEmptyUtils.isEmpty accepts as present are kept.
            Long id = dyn.getLong(srcBillField);
            if(!CadEmptyUtils.isEmpty(id)){
                manuIds.add(dyn.getLong(srcBillField));
            }
        }
        // 联副产品
        Set<Long> byCoManuEntryIds = getByCoManuEntryIds(manuIds);
        manuIds.addAll(byCoManuEntryIds);
        return manuIds;
    }

    /**
     * Returns the tree-entry ids whose parent id (pid) is in the given set, searched in the three
     * manufacturing-order entities. Only one level is fetched: entries whose parent is itself a
     * child are not included.
     */
    private Set<Long> getByCoManuEntryIds(Set<Long> manuIds) {
        Set<Long> coByManuIds = Sets.newHashSetWithExpectedSize(10);
        // Returns with no query when there are no parents, so no IN filter is built from an empty
        // set.
        if (CadEmptyUtils.isEmpty(manuIds)) {
            return coByManuIds;
        }

        // One filter on parent id is shared by all three queries.
        QFilter filter = new QFilter("treeentryentity.pid", "in", manuIds);
        DataSet dataSet1 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#1", "pom_mftorder", "treeentryentity.id entryid",
                new QFilter[]{filter}, null);
        DataSet dataSet2 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#2", "om_mftorder", "treeentryentity.id entryid",
                new QFilter[]{filter}, null);
        DataSet dataSet3 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#3", "prop_mftorder", "treeentryentity.id entryid",
                new QFilter[]{filter}, null);

        // The union works because each query selects the same single column aliased "entryid".
        dataSet1 = dataSet1.union(dataSet2);
        dataSet1 = dataSet1.union(dataSet3);
        // The set drops duplicate ids that appear in more than one entity.
        while (dataSet1.hasNext()) {
            Row row = dataSet1.next();
            Long entryId = row.getLong("entryid");
            if (!CadEmptyUtils.isEmpty(entryId)) {
                coByManuIds.add(entryId);
            }
        }

        return coByManuIds;
    }

    /**
     * 工单类型
     *
     * @param acctOrg                 核算组织Id
     * @param costAccountId           成本核算类型Id
     * @param costCenters             成本中心id
     * @param config                  配置方案
     * @param srcAndTargetBillsMap    源单与归集单的关系
     * @param existCostObjectMap      已经存在的核算对象
     * @param collConfigRuleMappingMap    归集配置-规则属性映射
     * @param configMappingMap        配置方案-映射表
     * @param idEntryIdCompleteMap    已经存在的材料耗用数据
     * @param existBillNos            已经存在的单据编号
     * @param sourceBillEntity        源单的数据实体
     * @param appNum                  数据来源应用
     * @return 新增或更新的材料耗用归集单
     */
    @Override
    public List<DynamicObject> getMaterialUseBill(Long acctOrg, Long costAccountId, List<Long> costCenters,
                                                  DynamicObject config, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                  Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap,
                                                  Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap,
                                                  Set<String> existBillNos, String sourceBillEntity, String appNum) {
        // Collected bills to return; each kept pair adds its target bill, or the merged existing
        // bill, once.
        List<DynamicObject> materialBills = new ArrayList<>(10);

        // Returns before the context counters and result arguments are touched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return materialBills;
        }

        // Result is passed to the cost-object lookup for entry rows that carry no cost object yet.
        Map<Long, Boolean> materialMap = getMaterialMap(acctOrg, costAccountId, srcAndTargetBillsMap, collConfigRuleMappingMap);
        Map<String, DynamicObject> changeMaterialMap = new HashMap<>(16);
        // Fills changeMaterialMap; a key there of the form billno-srcId marks an existing bill
        // whose data changed and must be updated.
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changeMaterialMap, new HashSet<>(configMappingMap.keySet()), appNum);
        logger.info("已经存在的材料耗用量归集单:{}", existBillNos);

        // 源单分录与源单数据的关系
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap,
                sourceBillEntity, new HashSet<>(collConfigRuleMappingMap.values()), new HashSet<>(configMappingMap.values()));

        int updNum = 0;
        int addNum = 0;

        MatUseContext context = getMatUseContext();
        // Bill numbers are taken once, before the loop, so they cover bills produced by earlier
        // schemes in this run but not bills added in this call, which are appended only after the
        // loop.
        List<DynamicObject> planOutPutList = getMatUseContext().getNewBillList();
        // 当前即将新增的源单编号
        Set<String> willSaveBillNoSet = planOutPutList.stream().map(o -> o.getString("billno"))
                .collect(Collectors.toSet());
        // A live view of idEntryIdCompleteMap's keys, so the removals below also remove keys from
        // existsIds.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        // 已经存在的
        Map<String, DynamicObject> existMaterialBills = new HashMap<>(idEntryIdCompleteMap);
        // Multi-factory mode enables the production-org permission check for requisition bills.
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg);

        // Source entry ids already collected by other schemes; a target whose first entry row
        // points at one of these is skipped.
        Set<Long> sourceEntryIds = context.getSourceEntryIds();
        CloneUtils cloneUtils = new CloneUtils(Boolean.TRUE, Boolean.FALSE);
        Set<String> commonUseBillRanges = getCommonUseBillRanges();
        // Only the text "1" turns the option on; the default is "0". When on, a row with no cost
        // object is left without one and the bill is kept instead of rejected.
        boolean matAllowCostobjNull = "1".equals(CadBgParamUtils.getCadBgParamForString(acctOrg, "matAllowCostobjNull", "0"));
        // ****************************核心代码************************
        // 源单和归集单关系
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            // 源单
            DynamicObject srcBill = srcAndTargetBill.getKey();
            // 耗用量归集单
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // 若是目标源单与当前的源单不一致，则不做处理
            if (!sourceBillEntity.equals(srcBill.getString("billtype"))) {
                // Rows of another source entity are skipped with no message.
                continue;
            }

            if (targetBill == null) {
                // Errors are keyed as billno@entryseq@billtype so each source row can be told
                // apart.
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill
                                .getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的完工产量归集单据。", "MaterialImportDataConfigAction_22", "macc-cad-mservice"),
                                srcBill.getString("billno")));
                continue;
            }

            // Example: target bill "MU-001" from source id 5 gives key "MU-001-5", the same key
            // form used by idEntryIdCompleteMap and changeMaterialMap.
            String billnoAndSrcId = targetBill.getString("billno") + "-" + srcBill.getString("id");
            // 检验数据是否有改动
            boolean isNeedChangeData = changeMaterialMap.containsKey(billnoAndSrcId);

            //订单编号和已存在的编码重复
            if (existsIds.contains(billnoAndSrcId) && !isNeedChangeData) {
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%s”已存在材料耗用归集单据，且没有数据变化，该单导入结束。", "MaterialImportDataConfigAction_23", "macc-cad-mservice"),
                                srcBill.getString("billno")));
                logger.info("源单{}已存在材料耗用归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));
                // Removing the key drops the bill from idEntryIdCompleteMap and existsIds, while
                // existMaterialBills keeps its copy.
                idEntryIdCompleteMap.remove(billnoAndSrcId);
                continue;
            }

            // 源单编码已经存在  如果编码相同不导入
            if (!existsIds.contains(billnoAndSrcId) && existBillNos.contains(targetBill.getString("billno"))) {
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%s”已存在相同编号的材料耗用归集单，该单导入结束。", "MaterialImportDataConfigAction_24", "macc-cad-mservice"),
                                srcBill.getString("billno")));
                logger.info("源单{}已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                continue;
            }

            // 其它方案已存在对应的耗用量归集单据时跳过
            if (sourceEntryIds != null) {
                // Only the first entry row's sourcebillentryid is checked against the ids from
                // other schemes.
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                if (entryentity != null && !entryentity.isEmpty()
                        && sourceEntryIds.contains(entryentity.get(0).getLong("sourcebillentryid"))) {
                    context.getCollectReport().logTip(
                            ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice"),
                            String.format(ResManager.loadKDString("源单“%s”在其它方案已存在相同编号的材料耗用归集单，该单导入结束。",
                                    "MaterialImportDataConfigAction_38", "macc-cad-mservice"), srcBill.getString("billno")));
                    logger.info("源单{}在其它方案已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }
            }

            // The same first-row check is made against the previous period's source entry ids.
            if (context.getLastSourceEntryIds() != null) {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                if (entryentity != null && !entryentity.isEmpty()
                        && context.getLastSourceEntryIds().contains(
                        entryentity.get(0).getLong("sourcebillentryid"))) {
                    context.getCollectReport().logTip(
                            ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice"),
                            String.format(ResManager.loadKDString("源单“%s”在上月已存在相同编号的材料耗用归集单，该单导入结束。",
                                    "MaterialImportDataConfigAction_39", "macc-cad-mservice"), srcBill.getString("billno")));
                    logger.info("源单{}在其它方案已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }
            }

            // Skips a bill number that an earlier scheme already queued for saving in this run.
            if (willSaveBillNoSet.contains(targetBill.getString("billno"))) {
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%s”已导入，该单导入结束。", "MaterialImportDataConfigAction_25", "macc-cad-mservice"),
                                srcBill.getString("billno")));
                continue;
            }

            Long costCenterId = targetBill.getLong("costcenter.id");
            // A missing cost center is an error, but a cost center outside the scheme's list (next
            // check) is skipped silently.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@")
                                .concat(srcBill.getString("entryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。", "MaterialImportDataConfigAction_26", "macc-cad-mservice"),
                                srcBill.getString("billno")));
                continue;
            }

            // 源单成本中心 不属于当前方案的成本中心，跳过
            if (!costCenters.contains(costCenterId)) {
                continue;
            }

            // 领料单，只处理需求组织的生产组织为委托生产组织的数据
            if ("im_materialreqoutbill".equals(sourceBillEntity)) {
                // The "manuorg" mapping names the source field for the demand org; with no
                // mapping, bizorg is 0.
                String manuorgField = configMappingMap.get("manuorg");
                long bizorg = manuorgField == null ? 0 : srcBill.getLong(manuorgField);
                if (isEnableMultiFactory) {
                    // Under multi-factory, the demand org must yield at least one production org
                    // the user may use for this app's entity, or the row is logged as an error and
                    // skipped.
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                            bizorg, getEntityId(appNum), appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@")
                                        .concat(srcBill.getString("entryseq"))
                                        .concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。",
                                        "MaterialImportDataConfigAction_14", "macc-cad-mservice"));
                        context.getCollectReport().logTip(
                                ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice"),
                                String.format(ResManager.loadKDString("源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。",
                                        "MaterialImportDataConfigAction_28", "macc-cad-mservice"), srcBill.getString("billno")));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
                        continue;
                    }
                }
            }

            // 耗用量归集数据重复处理
            Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg));
            if (isNeedChangeData) {
                // The existing bill is taken out of idEntryIdCompleteMap, so a later pair with the
                // same key no longer counts as existing.
                DynamicObject materialUse = idEntryIdCompleteMap.remove(billnoAndSrcId);
                existMaterialBills.remove(billnoAndSrcId);
                // A clone of the bill before the merge is kept for the result arguments, because
                // the bill itself is changed below.
                existMaterialBills.put(billnoAndSrcId, (DynamicObject) cloneUtils.clone(materialUse));
                // The entry collection name comes from the first dotted mapping key, so
                // "entryentity.qty" gives "entryentity".
                String entryField = "";
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    if (cost.contains(".")) {
                        entryField = cost.split("\\.")[0];
                        break;
                    }
                }
                DynamicObjectCollection entry = materialUse.getDynamicObjectCollection(entryField);
                DynamicObjectCollection srcentry = targetBill.getDynamicObjectCollection(entryField);
                // Dotted keys copy the field after the dot into each existing entry row from the
                // new row of the same sourcebillentryid, along with isrework. Keys without a dot
                // are copied at bill level.
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    if (cost.contains(".")) {
                        String field = cost.split("\\.")[1];
                        for (DynamicObject row : entry) {
                            for (DynamicObject srcrow : srcentry) {
                                if (row.getLong("sourcebillentryid") == srcrow.getLong("sourcebillentryid")) {
                                    row.set(field, srcrow.get(field));
                                    row.set("isrework", srcrow.get("isrework"));
                                }
                            }
                        }
                        continue;
                    }
                    materialUse.set(cost, targetBill.get(cost));
                }
                // Source audit dates are always refreshed, whether or not they are in the mapping.
                materialUse.set("srcauditdate", targetBill.get("srcauditdate"));
                materialUse.set("nsrcauditdate", targetBill.get("nsrcauditdate"));
                // From here on the existing bill, now merged, is what gets finished and returned.
                targetBill = materialUse;
            }
            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            boolean isNoCostObject = false;
            boolean isNoProfitCenter = false;
            // 行赋值
            for (DynamicObject entry : entryentity) {
                // In profit-center mode, a row without a profit center is flagged and left as is;
                // the whole bill is rejected after the loop.
                if (getMatUseContext().isProfitCenterCalc() && CadEmptyUtils.isEmpty(
                        getDynLongId(entry, "profitcenter"))) {
                    isNoProfitCenter = true;
                    continue;
                }
                // 核算对象
                DynamicObject costObject;
                // A cost object already on the row is kept; otherwise it is looked up from the
                // source row using only the "probill" rule.
                if (entry.get("costobject") != null) {
                    costObject = entry.getDynamicObject("costobject");
                } else {
                    long sourcebillEntryId = entry.getLong("sourcebillentryid");
                    DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                    Map<String, String> newRuleMappingMap = new HashMap<>(16);
                    newRuleMappingMap.put("probill",
                            collConfigRuleMappingMap.get("probill"));
                    // The last argument is true whenever doExecute is the caller, since it passes
                    // only work-order costing schemes.
                    costObject = getCostObjectBySrcBillInfo(srcBillData, new TreeMap<>(newRuleMappingMap), sourceBillEntity, null, matInfoList,
                            materialMap, CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")));
                }
                // 赋值
                // 工序、操作除外
                if (costObject == null && !commonUseBillRanges.contains(sourceBillEntity)) {
                    // 参数控制不允许跳单，产品、工单跳单
                    if (matAllowCostobjNull) {
                        isNoCostObject = false;
                    } else {
                        isNoCostObject = true;
                    }
                    continue;
                }
                // Both fields get the same id; 0 is written only for bill types in
                // commonUseBillRanges whose row has no cost object.
                entry.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
                entry.set("costobject_id", costObject == null ? 0L : costObject.getLong("id"));
                if (costObject != null) {
                    // BOM version may be a reference object or a raw id; any other value leaves 0.
                    Long matVersionId = 0L;
                    if (costObject.get("bomversion") instanceof DynamicObject) {
                        matVersionId = costObject.getLong("bomversion.id");
                    } else if (costObject.get("bomversion") instanceof Long) {
                        matVersionId = costObject.getLong("bomversion");
                    }
                    entry.set("matversion", matVersionId);
                }

            }
            // Cost-object errors are checked before profit-center errors, so a bill with both
            // problems logs only the first.
            if (isNoCostObject) {
                context.logErrorMsg(srcBill.getString("billno").concat("@")
                                .concat(srcBill.getString("entryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到已审核的成本核算对象。", "MaterialImportDataConfigAction_31", "macc-cad-mservice"),
                                srcBill.getString("billno")));
                continue;
            }

            if (isNoProfitCenter) {
                context.logErrorMsg(srcBill.getString("billno").concat("@")
                                .concat(srcBill.getString("entryseq")).concat("@")
                                .concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的利润中心。", "MaterialImportDataConfigAction_40", "macc-cad-mservice"),
                                srcBill.getString("billno")));
                continue;
            }

            // Only new bills get creator and create time and count as added; merged bills count as
            // updated.
            if (!isNeedChangeData) {
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", TimeServiceHelper.now());
                addNum = addNum + 1;
            } else {
                updNum = updNum + 1;
            }
            // Modifier and audit stamps use the current user and time for both new and updated
            // bills.
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());
            // 将各字段数据全部注入到归集单后,加入数据结果集中
            materialBills.add(targetBill);
        }
        // Counters add to totals from earlier schemes instead of replacing them.
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
        getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
        // Appending here lets later schemes see these bill numbers in their willSaveBillNoSet
        // check.
        getMatUseContext().getNewBillList().addAll(materialBills);
        this.setMatUseResultArgs(acctOrg, costCenters, config.getLong("id"), materialBills,
                existCostObjectMap, existMaterialBills);
        logger.info("新增或更新的材料耗用量归集单:{}", materialBills.size());
        return materialBills;
    }
}
