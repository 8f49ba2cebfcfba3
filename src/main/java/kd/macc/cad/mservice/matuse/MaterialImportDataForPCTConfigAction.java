/*
 * Brings material-usage collection bills for cost objects into the current run, one collection
 * configuration scheme at a time. doExecute keeps only schemes whose calmethod equals the
 * subclass's getCostobjectType. For each one it builds the dimension check, the key-sorted rule
 * mapping and a map of existing cost objects, then calls getMaterialUseBill. That method runs each
 * source/target bill pair through a series of skip checks and sets the material amount from the
 * matching cost record or cost adjustment. It then resolves a cost object and stamps the audit
 * fields. Accepted bills are appended to the context's new-bill list, which later schemes read to
 * skip bill numbers that are already queued.
 */
package kd.macc.cad.mservice.matuse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Subclasses supply the cost object type that a scheme's calmethod must match and the cost centers
 * whose bills may be collected.
 */
public abstract class MaterialImportDataForPCTConfigAction extends BaseImportDataAction {

    private static final Log LOGGER = LogFactory.getLog(MaterialImportDataForPCTConfigAction.class);

    /**
     * @return 成本核算对象类型，与归集配置方案的calmethod比较
     */
    protected abstract String getCostobjectType();

    /**
     * @return 获取允许归集的成本中心
     */
    protected abstract List<Long> getMethodCostcenter();

    /**
     * Reads the arguments, the scheme-to-bill-pair map and both mapping tables from the shared
     * MatUseContext. It processes schemes in the map's iteration order, and each scheme's output
     * adds to the context state that the following schemes see.
     */
    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();
        List<Long> cuCostCenters = getMethodCostcenter();
        // With no allowed cost center the method returns before any scheme is touched, so the
        // final progress refresh below is never sent.
        if (CadEmptyUtils.isEmpty(cuCostCenters)) {
            LOGGER.info("核算组织:{},没有工单成本下的成本中心，材料耗用归集引入结束！", new Object[]{accountOrgId});
            return;
        }
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            // 源单类型-材料费用归集单
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // A scheme whose calmethod differs from this subclass's type is skipped silently, with
            // no progress or report entry.
            if (!getCostobjectType().equals(config.getString("calmethod"))) {
                continue;
            }
            // 正在处理归集配置方案“%s”的数据，请稍候。
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MaterialImportDataForPCTConfigAction_0", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            // The first refresh starts the scheme at step 1; this one moves it to step 3, and the
            // refresh after collection sets step 5.
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MaterialImportDataForPCTConfigAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            // 查询%s
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MaterialImportDataForPCTConfigAction_2", "macc-cad-mservice", new Object[0]), sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MaterialImportDataForPCTConfigAction_3", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));

            DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
            // 成本核算维度
            String dimension = costCalcDimension.getString("calcrule");
            // The dimension text starts with calcrule and gets each entry's field plus a comma.
            // For example, calcrule "R" with fields "a" and "b" gives "Ra,b,".
            DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                dimension = dimension.concat(entry.getString("field")).concat(",");
            }

            // The text is empty only when calcrule is empty and the dimension has no entries. Such
            // a scheme is reported as a tip and skipped.
            if (CadEmptyUtils.isEmpty(dimension)) {
                // 提示
                getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForPCTConfigAction_4", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MaterialImportDataForPCTConfigAction_5", "macc-cad-mservice", new Object[0]), config.getString("number")));
                continue;
            }
            // The scheme's rule mapping is copied into a TreeMap so its entries iterate in key
            // order. A scheme without rules gets an empty map, never null.
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            if (collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            }

            // Existing cost objects are loaded twice, keyed by WBS for the WBS business type and
            // by project number for the project type. The project map is then merged into the WBS
            // map under the same outer key.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getPctExistCostObjectMap(accountOrgId, matUseArgs.getCostAccountId(), "wbs", CostObjectEnum.BIZTYPE_WBS.getValue());
            Map<String, Map<String, DynamicObject>> xmExistCostObjectMap = CostObjectHelper.getPctExistCostObjectMap(accountOrgId, matUseArgs.getCostAccountId(), "projectnumber", CostObjectEnum.BIZTYPE_XM.getValue());
            for (Map.Entry<String, Map<String, DynamicObject>> entry : xmExistCostObjectMap.entrySet()) {
                existCostObjectMap.computeIfAbsent(entry.getKey(), k -> {
                    return new HashMap<>();
                }).putAll(entry.getValue());
            }
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。", "MaterialImportDataForPCTConfigAction_6", "macc-cad-mservice", new Object[0]), config.getString("number")));
            // The returned list is used here only for the count logged below; the method itself
            // has already added these bills to the context's new-bill list.
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, matUseArgs.getCostAccountId(), cuCostCenters, config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, getMatUseContext().getIdEntryIdCompleteMap(), getMatUseContext().getExistBillNos(), sourcebill, matUseArgs.getAppNum());

            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "MaterialImportDataForPCTConfigAction_7", "macc-cad-mservice", new Object[0]), materialBills.size()));

            // 归集配置方案“%s”的数据处理完成。
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MaterialImportDataForPCTConfigAction_8", "macc-cad-mservice", new Object[0]), config.getString("number")), 5, 0, true);
        }

        // 自定义法的数据处理完成。
        refreshProgress(ResManager.loadKDString("自定义法的数据处理完成。", "MaterialImportDataForPCTConfigAction_9", "macc-cad-mservice", new Object[0]), 15, 0, false);

    }

    /**
     * Turns source/target pairs of one source bill type into ready material bills. For each pair
     * it checks, in order: bill type, target present, cost record present, non-zero quantity,
     * duplicates, cost center and profit center. It then sets the amount and resolves the cost
     * object. A row that fails a check gets an error or tip and is left out, and the remaining
     * rows still run.
     */
    @Override
    public List<DynamicObject> getMaterialUseBill(Long acctOrg, Long costAccountId, List<Long> costCenters, DynamicObject config, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap, Set<String> existBillNos, String sourceBillEntity, String appNum) {
        List<DynamicObject> materialBills = new ArrayList<>(10);
        // An empty pair map returns an empty list before any query is made and before the context
        // list is changed.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return materialBills;
        }
        getMaterialMap(acctOrg, costAccountId, srcAndTargetBillsMap, collConfigRuleMappingMap);
        LOGGER.info("已经存在的材料耗用量归集单:{}", existBillNos);

        // 用于生成源单数据时，根据分录获取
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = this.getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap, sourceBillEntity, new HashSet<>(collConfigRuleMappingMap.values()), new HashSet<>(configMappingMap.values()));
        Set<Long> srcIds = new HashSet<>(16);
        // These header ids of the source bills limit the cost record or cost adjustment query.
        srcAndTargetBillsMap.keySet().forEach(p -> srcIds.add(p.getLong("id")));

        // Cost adjustment sources take their amount from the adjustment bill and skip the
        // zero-quantity check. All other sources use posted cost records.
        boolean isCostAdjust = sourceBillEntity.equals("cal_costadjust_subentity");
        Map<Long, DynamicObject> costRecords = null;

        if (isCostAdjust) {
            costRecords = getCalCostAdjust(costAccountId, srcIds);
        } else {
            costRecords = getCalCostRecord(costAccountId, srcIds);
        }

        int addNum = 0;
        MatUseContext context = getMatUseContext();
        List<DynamicObject> planOutPutList = getMatUseContext().getNewBillList();
        // This snapshot of bill numbers already queued by earlier schemes is taken once. Bills
        // accepted in this call reach the list only after the loop.
        Set<String> willSaveBillNoSet = planOutPutList.stream()
                .map((o) -> {
                    return o.getString("billno");
                }).collect(Collectors.toSet());
        // 已经存在的单据id
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        Map<String, DynamicObject> existMaterialBills = new HashMap<>(idEntryIdCompleteMap);
        Set<Long> sourceEntryIds = context.getSourceEntryIds();
        // 项目计算对象成本数据Map
        Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg));

        // 启用成本对象的项目
        Set<Long> costobjProjectIds = getCostObjProjects(srcAndTargetBillsMap);

        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // The pair map may hold pairs of several source bill types; only pairs of the type
            // being processed are handled.
            if (!sourceBillEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                // 源单%s没有找到对应转换的材料费用归集单据。
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的材料费用归集单据。", "MaterialImportDataForPCTConfigAction_10", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }

            Long entryId = srcBill.getLong("entryId");
            // The cost map is keyed by entry id, bizbillentryid for cost records and the
            // adjustment entry id for adjustments, so the lookup uses the source entry id, not the
            // header id.
            DynamicObject costrecordDyn = costRecords.get(entryId);
            if (costrecordDyn == null) {
                // 未找到关联的成本调整单或核算成本记录。
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        isCostAdjust ? ResManager.loadKDString("未找到关联的成本调整单。", "MaterialImportDataForPCTConfigAction_11", "macc-cad-mservice", new Object[0]) : ResManager.loadKDString("未找到关联的核算成本记录。", "MaterialImportDataForPCTConfigAction_12", "macc-cad-mservice", new Object[0]));
                continue;
            }

            // 领料数量为0，不能进行引入。
            if (!isCostAdjust && 0 == BigDecimal.ZERO.compareTo(BigDecimalUtils.getBigDecimalOrZero(targetBill.getBigDecimal("useqty")))) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), ResManager.loadKDString("领料数量为0，不能进行引入。", "MaterialImportDataForPCTConfigAction_13", "macc-cad-mservice", new Object[0]));
                continue;
            }

            // 材料费用=核算材料成本
            targetBill.set("useamount", BigDecimalUtils.getBigDecimalOrZero(costrecordDyn.getBigDecimal("actualcost")));

            // For example, billno CL001 from source id 42 gives "CL001-42".
            String billnoAndSrcId = targetBill.getString("billno") + "-" + srcBill.getString("id");
            // 该物耗有没有被导入过
            if (!existsIds.contains(billnoAndSrcId)) {
                // 因为单据会有重复
                if (existBillNos.contains(targetBill.getString("billno"))) {
                    // 提示
                    context.getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForPCTConfigAction_4", "macc-cad-mservice", new Object[0]),
                            // 源单“%s”已存在相同编号的物料费用归集单，该单导入结束。
                            String.format(ResManager.loadKDString("源单“%s”已存在相同编号的物料费用归集单，该单导入结束。", "MaterialImportDataForPCTConfigAction_14", "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno")));
                    LOGGER.info("源单{}已存在相同编号的物料费用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }
            }

            // 已经参与成本核算的源单不可以反复导入
            Long sourceEntryId = targetBill.getLong("sourcebillentryid");
            // Source entries that already belong to collection bills of other schemes are skipped.
            // When the context holds no such set, this check is skipped.
            if (sourceEntryIds != null && sourceEntryIds.contains(sourceEntryId)) {
                // 提示
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForPCTConfigAction_4", "macc-cad-mservice", new Object[0]),
                        // 源单“%s”在其它方案已存在相同编号的物料费用归集单，该单导入结束。
                        String.format(ResManager.loadKDString("源单“%s”在其它方案已存在相同编号的物料费用归集单，该单导入结束。", "MaterialImportDataForPCTConfigAction_15", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                LOGGER.info("源单{}在其它方案已存在相同编号的物料费用归集单，该单引入结束！", srcBill.getString("billno"));
                continue;
            }
            // 上月引入过的
            if (context.getLastSourceEntryIds() != null && context.getLastSourceEntryIds().contains(sourceEntryId)) {
                // 提示
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForPCTConfigAction_4", "macc-cad-mservice", new Object[0]),
                        // 源单“%s”在上月已存在相同编号的物料费用归集单，该单导入结束。
                        String.format(ResManager.loadKDString("源单“%s”在上月已存在相同编号的物料费用归集单，该单导入结束。", "MaterialImportDataForPCTConfigAction_16", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                LOGGER.info("源单{}在其它方案已存在相同编号的物料费用归集单，该单引入结束！", srcBill.getString("billno"));
                continue;
            }

            // 归集单已在待保存列表中的排除
            if (willSaveBillNoSet.contains(targetBill.getString("billno"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForPCTConfigAction_4", "macc-cad-mservice", new Object[0]),
                        // 源单“%s”已导入，该单导入结束。
                        String.format(ResManager.loadKDString("源单“%s”已导入，该单导入结束。", "MaterialImportDataForPCTConfigAction_17", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                continue;
            }

            Long costCenterId = targetBill.getLong("costcenter.id");
            // A zero or missing cost center id is an error for this row.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                // 源单%s没有找到对应的成本中心。
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。", "MaterialImportDataForPCTConfigAction_18", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }
            // 不在允许归集的成本中心内的跳过
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            addNum++;

            // 启用了利润中心的，不可以为空
            if (getMatUseContext().isProfitCenterCalc() && CadEmptyUtils.isEmpty(getDynLongId(targetBill, "profitcenter"))) {
                // 源单%s没有找到对应的利润中心。
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%s”没有找到对应的利润中心。", "MaterialImportDataForPCTConfigAction_21", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }

            DynamicObject costObject;
            // 目标单据已有成本对象时直接使用，否则按源单数据匹配
            if (targetBill.getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObject("costobject");
            } else {
                long sourcebillEntryId = targetBill.getLong("sourcebillentryid");
                DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                costObject = CostObjectHelper.getPCTCostObject(srcBillData, collConfigRuleMappingMap, matInfoList);
            }
            // 未匹配到成本对象：有WBS或启用成本对象的项目时报错
            if (costObject == null) {
                Long wbsId = getDynLongId(targetBill, "wbs");
                if (wbsId != null && wbsId.longValue() != 0L) {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。", "MaterialImportDataForPCTConfigAction_22", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                }

                Long projectId = getDynLongId(targetBill, "project");
                if (!(projectId == null || projectId == 0L) && costobjProjectIds.contains(projectId)) {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。", "MaterialImportDataForPCTConfigAction_22", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                }
            }
            // A row without a cost object is saved with cost object id 0.
            Long costobejctId = costObject != null ? costObject.getLong("id") : 0L;

            // Both the reference and its id property are set to the same value.
            targetBill.set("costobject", costobejctId);
            targetBill.set("costobject_id", costobejctId);

            // Creator, modifier and auditor are all the current user, and the three times come
            // from separate now() calls.
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());

            materialBills.add(targetBill);
        }
        // Appending to the shared list makes these bill numbers visible to the willSaveBillNoSet
        // of later schemes in this run.
        getMatUseContext().getNewBillList().addAll(materialBills);
        // The copy of existing bills taken before the loop is passed on with the accepted bills.
        setMatUseResultArgs(acctOrg, costCenters, config.getLong("id"), materialBills, existCostObjectMap, existMaterialBills);
        LOGGER.info("新增或更新的材料耗用量归集单:{}", materialBills.size());
        return materialBills;
    }

    /**
     * Collects the non-zero project ids of all target bills and keeps those whose bd_project
     * costobj flag is true. This uses a single query, which is skipped when there are no projects.
     */
    private Set<Long> getCostObjProjects(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap) {
        Set<Long> projectIds = new HashSet<>(16);
        for (DynamicObject targetBillValue : srcAndTargetBillsMap.values()) {
            Long projectId = getDynLongId(targetBillValue, "project");
            if (!(projectId == null || projectId == 0L)) {
                projectIds.add(projectId);
            }
        }

        Set<Long> costobjProjectIds = new HashSet<>(0);
        // 启用情况
        if (!CadEmptyUtils.isEmpty(projectIds)) {
            // Only ids come back; projects with costobj false or unset are left out by the filter.
            DynamicObjectCollection projectList = QueryServiceHelper.query("bd_project",
                    "id,costobj",
                    new QFilter[]{
                            new QFilter("id", "in", projectIds),
                            // 为是才处理
                            new QFilter("costobj", "=", true)
                    });
            for (DynamicObject project : projectList) {
                costobjProjectIds.add(project.getLong("id"));
            }
        }
        return costobjProjectIds;
    }

    /**
     * 按源单分录id获取核算成本记录
     */
    private Map<Long, DynamicObject> getCalCostRecord(Long costAccountId, Collection<Long> sourceBillIds) {
        DynamicObjectCollection costRecords = this.getCalCostRecordData(costAccountId, sourceBillIds);
        Map<Long, DynamicObject> resultMap = new HashMap<>();
        costRecords.forEach(e -> {
            long bizbillentryid = e.getLong("bizbillentryid");
            resultMap.put(bizbillentryid, e);
        });
        return resultMap;
    }

    /**
     * Keys each adjustment line by its entry id so it can be looked up by source entry id like a
     * cost record. Duplicate ids keep the last line read.
     */
    private Map<Long, DynamicObject> getCalCostAdjust(Long costAccountId, Collection<Long> sourceBillIds) {
        DynamicObjectCollection costRecords = this.getCalCostAdjustData(costAccountId, sourceBillIds);
        Map<Long, DynamicObject> resultMap = new HashMap<>();
        costRecords.forEach(e -> {
            long bizbillentryid = e.getLong("entryid");
            resultMap.put(bizbillentryid, e);
        });
        return resultMap;
    }

    private DynamicObjectCollection getCalCostRecordData(Long costAccountId, Collection<Long> sourceBillIds) {
        // The aliases flatten entry fields so callers read bizbillentryid and actualcost directly
        // from each row.
        String fields = "biztype.number biztypenum,bizbillid,entry.bizbillentryid bizbillentryid,entry.actualcost actualcost,entry.material material,entry.assist assist";
        // Rows must belong to the given source bills and cost account, have billstatus C, and have
        // a datatype other than A.
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity", fields,
                new QFilter[]{
                        // 所有的源单据id
                        new QFilter("bizbillid", "in", sourceBillIds),
                        // 成本账簿==账簿
                        new QFilter("costaccount", "=", costAccountId),
                        // 单据状态归集提交，是已审核
                        new QFilter("billstatus", "=", "C"),
                        // 排除数据类型A
                        new QFilter("datatype", "!=", 'A')
                });
        return costRecords;
    }

    private DynamicObjectCollection getCalCostAdjustData(Long costAccountId, Collection<Long> sourceBillIds) {
        // adjustamt is aliased as actualcost so the caller sets useamount the same way for both
        // sources.
        String fields = "id,entryentity.id entryid,entryentity.adjustamt actualcost,entryentity.material material,entryentity.assist assist";
        // Adjustments are matched by their own header id, with no datatype filter, unlike cost
        // records.
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costadjust_subentity", fields,
                new QFilter[]{
                        // 所有的源单据id
                        new QFilter("id", "in", sourceBillIds),
                        // 成本账簿==账簿
                        new QFilter("costaccount", "=", costAccountId),
                        // 单据状态归集提交
                        new QFilter("billstatus", "=", "C")
                });
        return costRecords;
    }
}
