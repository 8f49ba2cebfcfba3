/*
 * Collects resource usage bills for project-type cost centers. doExecute takes the accounting
 * org's cost centers stored under the WBS business type, falling back to the project business
 * type, and then walks each collection configuration whose calculation method is one of those two.
 * For each configuration it merges the existing cost objects of both types. getResourceBill then
 * filters the converted target bills by bill type, by duplicates from other configurations, by
 * cost center and by cost object, and fills each bill it keeps through generateResourceUseAbsorb.
 * When the app number is "sca", getResourcePriceMap first loads price entries into the shared
 * ResourceAbsorbParam, which the per-bill absorb step reads. Counts, imported bills, ids to delete
 * and absorb records all accumulate in the shared ResourceUseContext.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 项目成本（项目、WBS）资源耗用量
 */
public class PctResourceImportAction extends AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(PctResourceImportAction.class);

    @Override
    protected void doExecute() {
        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getResourceUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getResourceUseContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getResourceUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getResourceUseContext().getCollConfigRuleMappingMap();
        // The cost center map is keyed by the org id concatenated with the business type value.
        // WBS is tried first, and the project type is used only when WBS yields nothing, so an org
        // with both lists gets only the WBS list.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_WBS.getValue();
        List<Long> pctCostCenters = getResourceUseContext().getOrgMethodCostCenters().get(key);
        if (CadEmptyUtils.isEmpty(pctCostCenters)) {
            key = accountOrgId + CostObjectEnum.BIZTYPE_XM.getValue();
            pctCostCenters = getResourceUseContext().getOrgMethodCostCenters().get(key);
        }
        // When neither list exists, the action ends before any progress is reported or any
        // configuration is read.
        if(CadEmptyUtils.isEmpty(pctCostCenters)){
            logger.info("核算组织:{},没有项目成本下的成本中心，资源耗用量归集引入结束！", accountOrgId);
            return;
        }
        refreshProgress(ResManager.loadKDString("资源耗用量归集处理", "PctResourceImportAction_0", "macc-cad-mservice"), 3, 7,
                false);
        // Each entry pairs a configuration with its own map from source bill to converted target
        // bill. A target may be null when conversion failed, which getResourceBill handles.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                .entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // 只处理WBS、项目核算方式的配置方案
            if (!(CostObjectEnum.BIZTYPE_WBS.getValue().equals(config.getString("calmethod"))
                    || CostObjectEnum.BIZTYPE_XM.getValue().equals(config.getString("calmethod")))) {
                continue;
            }
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "PctResourceImportAction_1",
                    "macc-cad-mservice"), sourcebillName));
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "PctResourceImportAction_2", "macc-cad-mservice"),
                    sourcebillName, srcBills.size()));
            // A configuration whose cost calculation dimension has no rule in dimensionAndRuleMap
            // is reported as a tip and skipped, so none of its source bills are collected.
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                getResourceUseContext().getCollectReport()
                        .logTip(ResManager.loadKDString("提示", "PctResourceImportAction_3", "macc-cad-mservice"), String.format(
                                ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "PctResourceImportAction_4", "macc-cad-mservice"),
                                config.getString("number")));
                continue;
            }
            // 配置方案下的成本核算维度规则
            TreeMap<String, String> configRuleMappingMap = new TreeMap<String, String>();
            // The rules are copied into a sorted TreeMap. A configuration without rules gets an
            // empty map instead of null, so the cost object matcher always receives a map.
            if (collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            }
            // Existing cost objects are read again for every configuration, once through the "wbs"
            // field and once through "projectnumber". getResourceBill later reads the inner map
            // using the accounting org id as a string.
            Map<String, Map<String, DynamicObject>> wbsExistCostObjectMap = CostObjectHelper.getPctExistCostObjectMap(accountOrgId,
                    resourceUseArgs.getCostAccountId(), "wbs",
                    CostObjectEnum.BIZTYPE_WBS.getValue());
            Map<String, Map<String, DynamicObject>> xmExistCostObjectMap = CostObjectHelper.getPctExistCostObjectMap(accountOrgId,
                    resourceUseArgs.getCostAccountId(), "projectnumber",
                    CostObjectEnum.BIZTYPE_XM.getValue());
            // 合并WBS与项目下已存在的成本核算对象
            for (Map.Entry<String, Map<String, DynamicObject>> entry : xmExistCostObjectMap.entrySet()) {
                // Project-type objects are merged into the WBS map. When both maps share an inner
                // key, the project object overwrites the WBS one because putAll runs second.
                Map<String, DynamicObject> costObjectMap = wbsExistCostObjectMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
                costObjectMap.putAll(entry.getValue());
            }
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            getResourceUseContext().getCollectReport()
                    .logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。", "PctResourceImportAction_5", "macc-cad-mservice"),
                            config.getString("number")));
            // Only the size of the returned list is used here. The bills themselves were already
            // added to the context inside getResourceBill.
            List<DynamicObject> resourceBills = getResourceBill(accountOrgId, pctCostCenters, srcAndTargetBillsMap, wbsExistCostObjectMap,
                    configRuleMappingMap, configMappingMap, getResourceUseContext().getEntryIdIdMap(), sourceBill,resourceUseArgs.getAppNum());
            getResourceUseContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("归集数据%s条。", "PctResourceImportAction_6", "macc-cad-mservice"), resourceBills.size()));
        }
    }

    /**
     * 获取资源耗用量归集单
     *
     * @param acctOrg
     * @param costCenters
     * @param srcAndTargetBillsMap
     * @param existCostObjectMap
     * @param collConfigRuleMappingMap
     * @param configMappingMap
     * @return
     */
    private List<DynamicObject> getResourceBill(Long acctOrg, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap,
            Map<String, String> configMappingMap, Map<Long, Long> entryIdIdMap, String sourceBill,String appNum) {
        // 存放加入到归集的目标单
        List<DynamicObject> resourceBills = new ArrayList<>(10);
        // An empty map returns an empty list without touching the counters, the context lists or
        // the shared absorb parameter.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return resourceBills;
        }
        int addNum = 0;
        int delNum = 0;

        ResourceUseContext context = getResourceUseContext();
        ResourceAbsorbParam resourceSbsParam = getResourceUseContext().getResourceAbsorbParam();
        // The save list lives on the context's shared ResourceAbsorbParam across configurations.
        // Clearing it here keeps absorb records already copied to the context by a previous
        // configuration from being copied a second time at the end of this call.
        resourceSbsParam.getSaveList().clear();

        Long costAccountId = context.getResourceUseArgs().getCostAccountId();
        // Profit-center absorption applies only when the context calculates by profit center and
        // the cost account is a profit-center account. The flag is passed to both the price lookup
        // and absorb bill creation.
        Boolean otherProfitCenterGenAbsorb = context.isProfitCenterCalc() && ProfitCenterHelper.isProfitCenterCostAccount(costAccountId);

        // 获取资源标准价
        if ("sca".equals(appNum)){
            // Prices are loaded for every pair in the map, including pairs whose bill type differs
            // from sourceBill and which the loop below skips.
            getResourcePriceMap(srcAndTargetBillsMap,resourceSbsParam,otherProfitCenterGenAbsorb);
        }

        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // The map can hold bills of several types. Only bills whose billtype equals the
            // configuration's source bill id are processed in this pass.
            if (!sourceBill.equals(srcBill.getString("billtype"))){
                continue;
            }
            // 目标单空，说明数据转换有问题
            if (targetBill == null) {
                // The error key is billno@subentryseq@billtype. For example, bill "R-01",
                // sub-entry 3 and type "T" give "R-01@3@T".
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到对应转换的资源耗用量归集单据。",
                                "PctResourceImportAction_7", "macc-cad-mservice"), srcBill.getString("billno"),
                        srcBill.getString("subentryseq")));
                continue;
            }
            //存在其它方案的相同单据则结束
            Set<Long> sourceEntryIds = context.getSourceEntryIds();
            // A target whose srcentryid was already collected by another configuration is reported
            // as a tip and skipped. A null or empty set disables this check.
            if (sourceEntryIds != null && !sourceEntryIds.isEmpty() && sourceEntryIds.contains(targetBill.getLong("srcentryid"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "PctResourceImportAction_3", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”在其它方案已存在相同编号的资源耗用归集单，该单导入结束。",
                                "PctResourceImportAction_11", "macc-cad-mservice"), srcBill.getString("billno"),
                                srcBill.getString("subentryseq")));
                logger.info("源单{}在其它方案已存在相同编号的资源耗用归集单，该单引入结束！", srcBill.getString("billno"));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            // A target without a cost center is logged as an error keyed like the missing-target
            // case, and is skipped.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到对应的成本中心。",
                                "PctResourceImportAction_8", "macc-cad-mservice"), srcBill.getString("billno"),
                        srcBill.getString("subentryseq")));
                continue;
            }

            // Targets whose cost center is outside the project-cost list are dropped without any
            // log entry.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }

            DynamicObject costObject = null;
            // A cost object already set on the first row of entryentity is reused. Otherwise the
            // configuration's rule mapping is matched against the existing objects stored under
            // the accounting org. Only the first row is examined.
            if (targetBill.containsProperty("costobject")
                    && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity"))
                    && (targetBill.getDynamicObjectCollection("entryentity").get(0)
                            .getDynamicObject("costobject") != null)) {
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0)
                        .getDynamicObject("costobject");
            } else {
                // 项目成本核算
                Map<String, DynamicObject> wbsMatInfoList = existCostObjectMap.get(String.valueOf(acctOrg));
                // 根据构造规则匹配成本核算对象
                costObject = CostObjectHelper.getPCTCostObject(srcBill, collConfigRuleMappingMap, wbsMatInfoList);
            }
            // With app number "sca", the message reports a missing audited and unsettled cost
            // object; otherwise it reports a missing audited one. Both cases skip the bill.
            if (costObject == null) {
                if ("sca".equals(appNum)){
                    // 没有找到已审核且未结算的成本核算对象
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到已审核且未结算的成本核算对象。",
                                    "PctResourceImportAction_9", "macc-cad-mservice"), srcBill.getString("billno"),
                            srcBill.getString("subentryseq")));
                    continue;
                }
                // 没有找到已审核的成本核算对象
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到已审核的成本核算对象。",
                                "PctResourceImportAction_10", "macc-cad-mservice"), srcBill.getString("billno"),
                        srcBill.getString("subentryseq")));
                continue;
            }
            // entryIdIdMap maps a source sub-entry id to an existing collection bill id. For
            // example, sub-entry 101 mapped to bill 9001 queues 9001 for deletion and adds 1 to
            // both delNum and addNum, so the new bill replaces the old one. Because the entry is
            // removed, a later row with the same sub-entry id in the same run counts only as an
            // addition.
            long entryId = srcBill.getLong("subentryId");
            Boolean isNeedChange = entryIdIdMap.containsKey(entryId);
            if (isNeedChange) {
                // 已存在的源单分录ID，说明需要修改
                Long resourceId = entryIdIdMap.remove(entryId);
                delNum++;
                getResourceUseContext().getNeedDelIdSet().add(resourceId);
            }
            // 封装归集数据
            generateResourceUseAbsorb(targetBill, costObject, sourceBill,srcBill,resourceSbsParam,otherProfitCenterGenAbsorb);
            resourceBills.add(targetBill);
            addNum++;

        }
        // Counts are added to the context totals rather than replacing them, because doExecute
        // calls this method once per configuration.
        getResourceUseContext().setAddCount(getResourceUseContext().getAddCount() + addNum);
        getResourceUseContext().setDelCount(getResourceUseContext().getDelCount() + delNum);
        getResourceUseContext().getImportBillList().addAll(resourceBills);
        // Absorb records created by generateResourceUseAbsorb during this call are copied into the
        // context list. The save list itself is cleared at the start of the next call.
        getResourceUseContext().getResourceAbsorbList().addAll(resourceSbsParam.getSaveList());
        logger.info("新增的资源耗用量归集单:{}", resourceBills.size());
        return resourceBills;
    }

    /**
     * 封装资源耗用量归集数据
     *  @param targetBill
     * @param costObject
     * @param srcBill
     * @param resourceSbsParam
     * @param otherProfitCenterGenAbsorb
     */
    private void generateResourceUseAbsorb(DynamicObject targetBill, DynamicObject costObject, String sourceBill,
                                           DynamicObject srcBill, ResourceAbsorbParam resourceSbsParam, Boolean otherProfitCenterGenAbsorb) {
        // id为空时生成新id
        long id = targetBill.getLong("id");
        // An id is generated only when the target has none, so a target that already carries an id
        // keeps it.
        if (CadEmptyUtils.isEmpty(id)) {
          targetBill.set("id", ID.genLongId());
        }
        // 将分录取出，存在不要重新创建
        DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
        DynamicObject entity = null;
        // An empty entry collection gets one new row. Otherwise the first row is reused and any
        // further rows are left unchanged.
        if (CadEmptyUtils.isEmpty(entryentity)) {
            entity = entryentity.addNew();
        } else {
            // 存在的情况下，取出
            entity = entryentity.get(0);
        }
        // Both the costobject reference and costobject_id receive the same id.
        entity.set("costobject", costObject.getLong("id"));
        entity.set("costobject_id", costObject.getLong("id"));
        long entryId = entity.getLong("id");
        if (CadEmptyUtils.isEmpty(entryId)) {
            entity.set("id", ID.genLongId());
        }
        // Material info is refreshed from the cost object only when the source bill is
        // "sfc_reportresource_adjust".
        if ("sfc_reportresource_adjust".equals(sourceBill)) {
            // 按成本核算对象更新物料信息
            updateMaterialInfo(targetBill, costObject);
        }

        // For "sca", the cost object and profit center are written into the shared parameter just
        // before createResourceAbsorbBill reads it, so these fields hold per-bill state. A false
        // return is only logged, and the bill is still collected.
        if ("sca".equals(getResourceUseContext().getResourceUseArgs().getAppNum())){
            // 创建费用吸收成本单
            resourceSbsParam.setCostObject(costObject.getLong("id"));
            resourceSbsParam.setProfitCenter(costObject.getLong("profitcenter"));
            if (!createResourceAbsorbBill(getResourceUseContext(),srcBill,targetBill,resourceSbsParam,otherProfitCenterGenAbsorb)){
                logger.info("单据编号:{}未取到自制/委外资源标准价目表，无需创建费用吸收成本单",targetBill.getString("billno"));
            }
        }

        // The creator, modifier and auditor are all set to the current user. Each timestamp comes
        // from its own call to TimeServiceHelper.now().
        targetBill.set("creator", RequestContext.get().getCurrUserId());
        targetBill.set("createtime", TimeServiceHelper.now());
        targetBill.set("modifier", RequestContext.get().getCurrUserId());
        targetBill.set("modifytime", TimeServiceHelper.now());
        // 设置审核人与审核时间
        targetBill.set("auditor", RequestContext.get().getCurrUserId());
        targetBill.set("auditdate", TimeServiceHelper.now());
    }

    private void getResourcePriceMap(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                     ResourceAbsorbParam resourceSbsParam,Boolean otherProfitCenterGenAbsorb) {

        // buildCostAndPeriod fills the parameter with cost and period data for the accounting org
        // and cost account before the price lookups below.
        ResourceAbsorbHelper.buildCostAndPeriod(getResourceUseContext().getResourceUseArgs().getAcctOrgId(),
                getResourceUseContext().getResourceUseArgs().getCostAccountId(),resourceSbsParam);
        Set<Long> manuOrgs = new HashSet<>(5);
        Set<Long> resources = new HashSet<>(16);
        // Distinct manufacturing orgs and resources are gathered from every target bill in the
        // map, whatever its bill type.
        for (Map.Entry<DynamicObject, DynamicObject> entry : srcAndTargetBillsMap.entrySet()) {
            manuOrgs.add(entry.getValue().getLong("manuorg"));
            resources.add(entry.getValue().getLong("resource"));
        }
        Set<Long> costTypes = new HashSet<>(5);
        // Orgs without a cost type are absent from this map. Their bills are logged and skipped in
        // the loop below.
        Map<Long, Long> manuOrgCostTypeMap = getCostTypeMap(getResourceUseContext().getResourceUseArgs().getAcctOrgId(), manuOrgs);
        for (Map.Entry<Long, Long> entry : manuOrgCostTypeMap.entrySet()) {
            costTypes.add(entry.getValue());
        }
        resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(costTypes));
        // Price entries are loaded once for all cost types and resources, then resolved bill by
        // bill with getResourceByPriceRule.
        Map<String, List<DynamicObject>> resourceMap = ResourceAbsorbHelper.getResourceMap(costTypes, resources, null);

        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        for (Map.Entry<DynamicObject, DynamicObject> entry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            DynamicObject srcObj = entry.getKey();
            Long costType = manuOrgCostTypeMap.get(dynamicObject.getLong("manuorg"));
            if (costType == null) {
                logger.info("资源耗用量归集_未根据生产组织找到对应的成本类型_生产组织==>{},源单编号==>{}",dynamicObject.getLong("manuorg"),srcObj.getString("billno"));
                continue;
            }
            DynamicObject resourceObj = ResourceAbsorbHelper.getResourceByPriceRule(costType,dynamicObject, resourceMap,resourceSbsParam);
            if (resourceObj == null) {
                logger.info("资源耗用量归集_未根据源单找到对应的资源标准费用价目表,源单编号==>{}",srcObj.getString("billno"));
                continue;
            }
            // Results are keyed by the target's billno, so two targets with the same billno keep
            // only the later match.
            resultMap.put(dynamicObject.getString("billno"), resourceObj);
            // With profit-center absorption, a second entry is stored under billno plus "_WX" when
            // getWxResourceByPriceRule finds one. For example, "R-01" then yields the keys "R-01"
            // and "R-01_WX".
            if (otherProfitCenterGenAbsorb) {
                DynamicObject wxResource = ResourceAbsorbHelper.getWxResourceByPriceRule(costType,dynamicObject, resourceMap);
                if (wxResource != null) {
                    resultMap.put(dynamicObject.getString("billno") + "_WX", wxResource);
                }
            }
        }
        // The map replaces any map set on the parameter earlier, including one set for a previous
        // configuration.
        resourceSbsParam.setResourceMap(resultMap);
    }

    /**
     * getCostTypeByOrg is called once per manufacturing org, and the org is mapped to the
     * "costType" value of the returned object. Orgs for which null is returned are left out.
     */
    private Map<Long,Long> getCostTypeMap(Long orgId, Set<Long> manuOrgs) {
        Map<Long, Long> map = new HashMap<>();
        for (Long manuOrg : manuOrgs) {
            DynamicObject dynamicObject = ResourceAbsorbHelper.getCostTypeByOrg(orgId, manuOrg);
            if (dynamicObject != null) {
                logger.info("资源耗用量归集根据生产组织找到成本类型,生产组织==>{},成本类型==>{}",manuOrg,dynamicObject.getString("name"));
                map.put(manuOrg, dynamicObject.getLong("costType"));
            }
        }
        return map;
    }
}
