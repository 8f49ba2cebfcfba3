/*
 * Builds material-consumption collection bills for configuration schemes whose calculation method
 * equals CostObjectEnum.BIZTYPE_CU, the custom method. doExecute resolves the cost centers for the
 * accounting organization and that method, then walks each matching scheme. For each scheme it
 * checks the cost-calculation dimensions and loads the existing cost objects, then calls
 * getMaterialUseBill with the scheme's source bills and their converted target bills.
 * getMaterialUseBill filters those pairs and merges changed data into existing bills. It then
 * assigns a cost object to each entry and stamps audit fields. Its results are appended to the
 * shared MatUseContext: the new-bill list and the add and update counters. It also removes handled
 * keys from the context's idEntryIdCompleteMap, so each scheme sees what earlier schemes did.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 用于处理自定义方法的数据
 */
public class MaterialImportDataForCUConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(MaterialImportDataForCUConfigAction.class);

    /**
     * Stops before any scheme is processed when the organization has no cost centers for this
     * method. Otherwise each scheme with the matching calcmethod is handled in map order, and
     * progress messages and report lines are written around each one.
     */
    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();

        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();// 按规则维度处理后的 【配置方案，<源单，生成的目标单>】
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap(); //【方案ID，<目标单的字段，源单的字段>】
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();

        // The lookup key is the organization id text followed by the method's value; for
        // organization 1001 it is "1001" directly followed by that value. It must match the key
        // format used when getOrgMethodCostCenters was filled, or no cost centers are found.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
        List<Long> cuCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key); //按组织+方法 读取到的成本中心
        // An empty or missing list ends the whole import for this organization, so no scheme is
        // processed and no bill is produced.
        if (CadEmptyUtils.isEmpty(cuCostCenters)) {
            logger.info("核算组织:{},没有工单成本下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        getMatUseContext().getCollectReport().setCuCostCenters(cuCostCenters);//存成本中心清单用于汇总

        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Schemes with any other calcmethod are skipped here, so getMaterialUseBill is only
            // reached from this loop with custom-method schemes.
            if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MaterialImportDataForCUConfigAction_33","macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MaterialImportDataForCUConfigAction_34","macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();//源单与生成的目标单
            // The source bills are copied into a list only to report how many were fetched; the
            // processing below still works on the map.
            List<DynamicObject>  srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MaterialImportDataForCUConfigAction_31","macc-cad-mservice", new Object[0]), sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MaterialImportDataForCUConfigAction_32","macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));


            DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
            // The dimension string is calcrule followed by each dimension entry's field and a
            // comma; with an empty calcrule and fields a and b it becomes "a,b,". It is empty only
            // when calcrule is empty and the dimension has no entries, and that case skips the
            // scheme with a tip.
            String dimension = costCalcDimension.getString("calcrule");
            DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry :entryentity) {
                dimension =  dimension.concat( entry.getString("field")).concat(",");
            }
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip((ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2","macc-cad-mservice", new Object[0])), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MaterialImportDataForCUConfigAction_16","macc-cad-mservice", new Object[0]), config.getString("number")));
                continue;
            }

            // A TreeMap sorts the target-field keys, so costObjectFields is joined in stable
            // alphabetical order. A scheme without a rule mapping keeps the empty map and yields
            // an empty field list.
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            if (collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            } //【目标单的字段,源单的字段】

            String costObjectFields = String.join(",",configRuleMappingMap.keySet());
            // The result is keyed by organization id text concatenated with cost-center id text,
            // which is how getMaterialUseBill looks it up per target bill.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId,matUseArgs.getCostAccountId(), cuCostCenters, costObjectFields, matUseArgs.getAppNum()); //按组织+方法配置 过滤读取到的成本核算对象
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。", "MaterialImportDataForCUConfigAction_18","macc-cad-mservice", new Object[0]), config.getString("number")));
            // The bills are already added to the context inside getMaterialUseBill; the returned
            // list is only used here for the count in the report.
            List<DynamicObject> materialBills =  getMaterialUseBill(accountOrgId,matUseArgs.getCostAccountId(), cuCostCenters, config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap,
                    configMappingMap, getMatUseContext().getIdEntryIdCompleteMap(),  getMatUseContext().getExistBillNos(),sourcebill, matUseArgs.getAppNum()); //处理待生成的目标单

            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "MaterialImportDataForCUConfigAction_19","macc-cad-mservice", new Object[0]), materialBills.size()));
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MaterialImportDataForCUConfigAction_35","macc-cad-mservice", new Object[0]), config.getString("number")), 5, 0, true);
        }
        refreshProgress(ResManager.loadKDString("自定义法的数据处理完成。", "MaterialImportDataForCUConfigAction_36","macc-cad-mservice", new Object[0]), 15, 0, false);
    }


    /**
     * Turns each source/target pair into a bill to save, or drops it with a tip or error. Pairs
     * are dropped when the target is missing, unchanged, a duplicate of an existing or staged bill
     * number, or already used by another scheme or the previous period. They are also dropped for
     * an unknown or foreign cost center, a failed production-organization check, or a missing
     * profit center or cost object. Changed pairs are merged into the existing bill instead of the
     * new target.
     */
    @Override
    public List<DynamicObject> getMaterialUseBill(Long acctOrg, Long costAccountId, List<Long> costCenters, DynamicObject config, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                  Map<String, Map<String, DynamicObject>> existCostObjectMap,
                                                  TreeMap<String, String> collConfigRuleMappingMap,
                                                  Map<String, String> configMappingMap,
                                                  Map<String, DynamicObject> idEntryIdCompleteMap,
                                                  Set<String> existBillNos,
                                                  String sourceBillEntity, String appNum) {
        List<DynamicObject> materialBills = new ArrayList<>(10);
        // An empty map returns at once, before the context counters, new-bill list or result
        // arguments are touched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return materialBills;
        }

        //设置了需要归集的物料类型
        Map<Long, Boolean> materialMap = getMaterialMap(acctOrg, costAccountId, srcAndTargetBillsMap, collConfigRuleMappingMap);

        // dealExitsData fills this map with the keys of existing bills whose data differs; keys
        // have the form billno + "-" + source id and are matched against billnoAndSrcId below.
        Map<String, DynamicObject> changeMaterialMap = new HashMap<>(16);
        //会把已存的数据设置删除，把需要变更替换数据的添加到变更list中
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changeMaterialMap,
                new HashSet<>(configMappingMap.keySet()),appNum); //对比得出改变的数据
        logger.info("已经存在的材料耗用量归集单:{}", existBillNos);
        // 需要根据源单数据反向查出来,追加成本核算对象
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap,
                sourceBillEntity, new HashSet<>(collConfigRuleMappingMap.values()),
                new HashSet<>(configMappingMap.values()));
        int updNum = 0;
        int addNum = 0;

        MatUseContext context = getMatUseContext();

        List<DynamicObject> planOutPutList = getMatUseContext().getNewBillList();
        // Bill numbers already staged in the context, by earlier schemes or actions, are collected
        // so a target with the same number is not imported twice in one run.
        Set<String> willSaveBillNoSet = planOutPutList.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());

        // existsIds is the key-set view of idEntryIdCompleteMap, so the removals made later in the
        // loop also shrink it for the following pairs.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        // A separate copy, unlike existsIds, so it keeps the pre-update bills; changed entries are
        // replaced with clones before the originals are edited.
        Map<String, DynamicObject> existMaterialBills = new HashMap<>( idEntryIdCompleteMap);

        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg);
        Set<Long> sourceEntryIds = context.getSourceEntryIds();
        Set<String> commonUseBillRanges = getCommonUseBillRanges();
        // Missing cost objects are tolerated only when the background parameter is exactly "1";
        // the default "0" and any other value mean not allowed.
        boolean matAllowCostobjNull = "1".equals(CadBgParamUtils.getCadBgParamForString(acctOrg,"matAllowCostobjNull","0"));
        CloneUtils cloneUtils = new CloneUtils(Boolean.TRUE,Boolean.FALSE);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // Pairs whose source bill type differs from the scheme's source entity are ignored
            // without any log entry.
            if (!sourceBillEntity.equals(srcBill.getString("billtype"))) { //源头单据类型相同,只处理自定义法的单据
                continue;
            }
            if (targetBill == null) {
                // Errors are keyed as billno@entryseq@billtype so each source entry row can be
                // traced.
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的完工产量归集单据。", "MaterialImportDataForCUConfigAction_22","macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }

            //判断所有的新增数据中是否有这条数据 有则删除该条数据
            String billnoAndSrcId = targetBill.getString("billno") + "-" + srcBill.getString("id");
            boolean isNeedChangeData = changeMaterialMap.containsKey(billnoAndSrcId);
            // An existing bill with no detected change needs no save; its key is removed from the
            // shared map, and therefore from existsIds, and the pair is skipped.
            if (existsIds.contains(billnoAndSrcId) && !isNeedChangeData) {
                context.getCollectReport().logTip((ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2","macc-cad-mservice", new Object[0])),
                        String.format(ResManager.loadKDString("源单“%s”已存在材料耗用归集单据，且没有数据变化，该单导入结束。", "MaterialImportDataForCUConfigAction_23","macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                logger.info("源单{}已存在材料耗用归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));
                idEntryIdCompleteMap.remove(billnoAndSrcId);
                continue;
            }

            // A new pair whose target bill number is already used by another stored bill is
            // skipped rather than creating a duplicate number.
            if (!existsIds.contains(billnoAndSrcId) && existBillNos.contains(targetBill.getString("billno"))) {
                context.getCollectReport().logTip((ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2","macc-cad-mservice", new Object[0])),
                        String.format(ResManager.loadKDString("源单“%s”已存在相同编号的材料耗用归集单，该单导入结束。", "MaterialImportDataForCUConfigAction_24","macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                logger.info("源单{}已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                continue;
            }

            if (sourceEntryIds != null) {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                // Only the first entry's sourcebillentryid is checked against entry ids already
                // used by other schemes.
                if (entryentity != null && !entryentity.isEmpty() && sourceEntryIds.contains(entryentity.get(0).getLong("sourcebillentryid"))) {
                    context.getCollectReport().logTip((ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2","macc-cad-mservice", new Object[0])),
                            String.format(ResManager.loadKDString("源单“%s”在其它方案已存在相同编号的材料耗用归集单，该单导入结束。", "MaterialImportDataForCUConfigAction_38","macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno")));
                    logger.info("源单{}在其它方案已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }
            }

            if (context.getLastSourceEntryIds() != null) {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                // The same first-entry check against the previous period's source entry ids.
                if (entryentity != null && !entryentity.isEmpty() && context.getLastSourceEntryIds().contains(entryentity.get(0).getLong("sourcebillentryid"))) {
                    context.getCollectReport().logTip((ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2","macc-cad-mservice", new Object[0])),
                            String.format(ResManager.loadKDString("源单“%s”在上月已存在相同编号的材料耗用归集单，该单导入结束。", "MaterialImportDataForCUConfigAction_37","macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno")));
                    logger.info("源单{}在其它方案已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }
            }


            //存在导入但是没提交的单据
            if (willSaveBillNoSet.contains(targetBill.getString("billno"))) {
                // The target's bill number is already in the staged new-bill list, so it is
                // skipped without counting as an add or update.
                context.getCollectReport().logTip((ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2","macc-cad-mservice", new Object[0])),
                        String.format(ResManager.loadKDString("源单“%s”已导入，该单导入结束。", "MaterialImportDataForCUConfigAction_25","macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                continue;
            }

            Long costCenterId = targetBill.getLong("costcenter.id");
            // A target without a cost center cannot be matched to cost objects and is logged as an
            // error.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。", "MaterialImportDataForCUConfigAction_26","macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }

            //如果成本中心不存在，则认为是其他成本法
            if (!costCenters.contains(costCenterId)) {
                // Cost centers outside the custom-method list are skipped silently, with no tip or
                // error.
                continue;
            }

            // Only material requisition out bills get the production-organization check, and only
            // when the organization has multiple factories enabled.
            if ("im_materialreqoutbill".equals(sourceBillEntity)) {
                //启用多工厂时，校验源单生产组织（manuorg映射字段）是否有生产组织权限或委托生产组织
                String manuorgField = configMappingMap.get("manuorg");
                // When the scheme maps no manuorg field, 0 is passed as the organization, which is
                // then checked like any other id.
                long bizorg = manuorgField == null ? 0L : srcBill.getLong(manuorgField);
                if (isEnableMultiFactory) {
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, getEntityId(appNum), appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")), ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。", "MaterialImportDataForCUConfigAction_14",
                                "macc-cad-mservice", new Object[0]));
                        context.getCollectReport().logTip((ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2","macc-cad-mservice", new Object[0])),
                                String.format(ResManager.loadKDString("源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。", "MaterialImportDataForCUConfigAction_28","macc-cad-mservice", new Object[0]),
                                        srcBill.getString("billno")));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
                        continue;
                    }
                }
            }

            // The key joins organization and cost-center ids as text, e.g. 100 and 200 give
            // "100200". It matches the map built in doExecute, and the result may be null when the
            // cost center has no cost objects.
            Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));

            //把需要更新改变的数据先添加到材料耗用单据，然后用它去替换
            if (isNeedChangeData) {
                // The existing bill is taken out of the shared map and edited in place. The
                // snapshot map gets a clone first, so it still holds the values from before this
                // update.
                DynamicObject materialUse = idEntryIdCompleteMap.remove(billnoAndSrcId);
                existMaterialBills.remove(billnoAndSrcId);
                existMaterialBills.put(billnoAndSrcId,(DynamicObject)cloneUtils.clone(materialUse));

                // The entry collection name is the prefix of the first mapped target key that has
                // a dot; "entryentity.qty" gives "entryentity".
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
                // Rows are reconciled first, so the field copy below finds the matching rows.
                updateEntry(entry, srcentry);
                // Dotted keys copy the field after the dot, plus isrework, between rows with equal
                // sourcebillentryid. Keys without a dot are header fields copied straight from the
                // target bill.
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    if (cost.contains(".")) {
                        String field = cost.split("\\.")[1];
                        for (DynamicObject row :entry) {
                            for (DynamicObject srcrow: srcentry) {
                                if (row.getLong("sourcebillentryid")==srcrow.getLong("sourcebillentryid")){
                                    row.set(field,srcrow.get(field));
                                    row.set("isrework",srcrow.get("isrework"));
                                }
                            }
                        }
                    } else {
                        materialUse.set(cost, targetBill.get(cost));
                    }
                }
                // Source audit dates are copied separately because they are set regardless of the
                // field mapping.
                materialUse.set("srcauditdate", targetBill.get("srcauditdate"));
                materialUse.set("nsrcauditdate", targetBill.get("nsrcauditdate"));
                // From here on the existing bill, now updated, is what gets validated and
                // returned, and it counts as an update rather than an add.
                targetBill = materialUse;
                updNum++;
            } else {
                addNum++;
            }
            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            boolean isNoCostObject = false;
            boolean isNoProfitCenter = false;
            for (DynamicObject entry : entryentity) { //给每个分录的成本核算对象赋值
                // With profit-center calculation on, an entry lacking a profit center is not given
                // a cost object. The flag then drops the whole bill after the loop.
                if (getMatUseContext().isProfitCenterCalc() && CadEmptyUtils.isEmpty(getDynLongId(entry, "profitcenter"))) {
                    isNoProfitCenter = true;
                    continue;
                }
                DynamicObject costObject ;
                // A cost object already on the entry is kept for new bills. For updated bills it
                // is recalculated from the source data; a different id replaces it, and no match
                // clears it to null.
                if (entry.getDynamicObject("costobject") != null) {
                    costObject = entry.getDynamicObject("costobject");
                    if (isNeedChangeData) {
                        long sourceBillEntryId = entry.getLong("sourcebillentryid");
                        DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourceBillEntryId);
                        DynamicObject newCostObject = getCostObjectBySrcBillInfo(srcBillData,
                                collConfigRuleMappingMap, sourceBillEntity, null, matInfoList, materialMap, CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")));

                        if (newCostObject != null) {
                            if (newCostObject.getLong("id") != costObject.getLong("id")) {
                                costObject = newCostObject;
                            }
                        } else {
                            costObject = null;
                        }
                    }
                } else {
                    long sourcebillEntryId = entry.getLong("sourcebillentryid");
                    DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                    costObject = getCostObjectBySrcBillInfo(srcBillData,
                            collConfigRuleMappingMap, sourceBillEntity, null, matInfoList, materialMap, CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")));
                }
                // A missing cost object skips the entry unless the source entity is in the
                // common-use ranges, in which case 0 is stored. The bill is only dropped when the
                // parameter disallows missing cost objects; otherwise it is saved with that entry
                // left unchanged.
                if (costObject == null && !commonUseBillRanges.contains(sourceBillEntity)) {
                    if (matAllowCostobjNull){
                        isNoCostObject=false;
                    }else {
                        isNoCostObject = true;
                    }
                    continue;
                }

                // Both the reference and its _id field get the same value, 0 when there is no cost
                // object.
                entry.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
                entry.set("costobject_id", costObject == null ? 0L : costObject.getLong("id"));
                if (costObject != null) {
                    // bomversion may be loaded as an object or as a bare id, so both forms are
                    // read; any other form leaves the material version at 0.
                    Long matVersionId = 0L;
                    if (costObject.get("bomversion") instanceof DynamicObject) {
                        matVersionId = costObject.getLong("bomversion.id");
                    } else if (costObject.get("bomversion") instanceof Long) {
                        matVersionId = costObject.getLong("bomversion");
                    }

                    entry.set("matversion", matVersionId);
                }
            }

            // A missing profit center is reported in preference to a missing cost object when both
            // occur on the same bill.
            if (isNoProfitCenter) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的利润中心。", "MaterialImportDataForCUConfigAction_39","macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            } else if (isNoCostObject) {
                //sca要求成本核算对象已审核且未结算
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%s”没有找到已审核且未结算的成本核算对象。", "MaterialImportDataForCUConfigAction_29","macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                } else {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%s”没有找到已审核的成本核算对象。", "MaterialImportDataForCUConfigAction_30","macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                }
                continue;
            }

            // Creator, modifier and auditor are all set to the current user with the current time,
            // for new and updated bills alike.
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());
            materialBills.add(targetBill);
        }
        // Counters are added to the context totals, and the bills join the new-bill list, so later
        // schemes see these bill numbers in willSaveBillNoSet.
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
        getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
        getMatUseContext().getNewBillList().addAll(materialBills);

        // The snapshot of existing bills is passed with the saved bills, so the result arguments
        // see both the pre-update and the updated versions.
        setMatUseResultArgs(acctOrg, costCenters, config.getLong("id"), materialBills, existCostObjectMap, existMaterialBills);
        logger.info("新增或更新的材料耗用量归集单:{}", materialBills.size());

        return materialBills;
    }
}
