/*
 * For the work-order costing method, collects resource usage into resource-use bills, skipping any
 * cost center outside that method. doExecute walks every collection config of that method and
 * gathers the production order entry ids its source rows point to. It generates cost objects and
 * expands process structures for those entries, then looks up existing cost objects and hands the
 * source/target bill pairs to getResourceBill. getResourceBill attaches a cost object to every
 * accepted target bill through generateResourceUseAbsorb, which also creates absorb cost bills
 * when the app number is "sca". Results go into shared ResourceUseContext state: add and delete
 * counters, the import bill list, the set of ids to delete, and the absorb list. For "sca",
 * ResourceAbsorbParam carries the price map from getResourcePriceMap and the current cost object
 * into createResourceAbsorbBill.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.servicehelper.ProcessStructureServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 工单法资源耗用量归集引入
 *
 */
@SuppressWarnings({"unchecked"})
public class ResourceImportDataConfigAction extends AbstractResourceUseAction{
    private static final Log logger = LogFactory.getLog(ResourceImportDataConfigAction.class);

    @SuppressWarnings("unchecked")
    @Override
    protected void doExecute() {
        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject,DynamicObject>> configSrcAndTargetBillsMap = getResourceUseContext().getConfigSrcAndTargetBillsMap();
        //方案和维度的Map
        Map<Long, String> dimensionAndRuleMap = getResourceUseContext().getDimensionAndRuleMap();
        Map<Long,Map<String,String>> collConfigMappingMap = getResourceUseContext().getCollConfigMappingMap();
        //方案对应的规则Map
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getResourceUseContext().getCollConfigRuleMappingMap();
        //工单法的成本中心
        String key = accountOrgId+CostObjectEnum.BIZTYPE_RO.getValue();
        List<Long> reProduceCostCenters = getResourceUseContext().getOrgMethodCostCenters().get(key);
        // With no work-order cost centers nothing can be collected, so the action ends before any
        // config is processed or any progress is reported.
        if (CadEmptyUtils.isEmpty(reProduceCostCenters)){
            logger.info("核算组织:{},没有工单成本下的成本中心，资源耗用量归集引入结束！", accountOrgId);
            return;
        }
        refreshProgress(ResManager.loadKDString("工单法资源耗用量归集处理",
                "ResourceImportDataConfigAction_44", "macc-cad-mservice", new Object[0]), 3, 7,false);
        getResourceUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
        //按配置方案进行归集
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Configs for other costing methods are left to other actions.
            if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))){
                continue;
            }
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "ResourceImportDataConfigAction_33", "macc-cad-mservice", new Object[0]),sourcebillName));
            // The count covers every source row in the map, including rows whose bill type differs
            // from the config's source bill, which getResourceBill later skips.
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "ResourceImportDataConfigAction_34", "macc-cad-mservice", new Object[0]),sourcebillName,srcBills.size()));
            //方案没有成本核算对象维度时不归集
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            // A config whose cost calculation dimension has no entry in the dimension map is
            // reported as a tip and skipped.
            if (CadEmptyUtils.isEmpty(dimension)){
                getResourceUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataConfigAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。",
                        "ResourceImportDataConfigAction_17", "macc-cad-mservice", new Object[0]),config.getString("number")));
                continue;
            }
            // Same key as the earlier lookup, so this yields the same work-order cost center list.
            List<Long> costcenterIds = getResourceUseContext().getOrgMethodCostCenters().get(String.valueOf(accountOrgId).concat(CostObjectEnum.BIZTYPE_RO.getValue()));
            // Copied into a TreeMap; when the config has no rule mapping the map stays empty, and
            // getCollectManuEntryIds then returns no ids.
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            if (collConfigRuleMappingMap.containsKey(config.getLong("id"))){
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            }
            Set<Long> manuIds = getCollectManuEntryIds(configRuleMappingMap, srcBills);
            // 没有指定生产工单分录时，自动生成成本核算对象
            if (CadEmptyUtils.isEmpty(resourceUseArgs.getMftOrderEntryIds())){
                CostObjectService.autoGenerateCostobject(accountOrgId, resourceUseArgs.getCostAccountId(),
                        costcenterIds == null ? resourceUseArgs.getCostCenterIds() : costcenterIds,
                        resourceUseArgs.getManuOrgs(), getResourceUseContext().getCollectReport(),
                        resourceUseArgs.getAppNum(), manuIds);
            }
            // 展开工序结构，未匹配上成本中心的工序计划单记录错误并跳过该方案
            if (!CadEmptyUtils.isEmpty(manuIds)){
                // Expands process structures for the collected order entries; if any process plan
                // rows fail to match a cost center, each bill number gets an error and the whole
                // config is skipped through the continue below.
                Map<String, String> pcResMsgMap = ProcessStructureServiceHelper.importCompletion(new ArrayList<>(manuIds),
                        accountOrgId, resourceUseArgs.getCostAccountId(),
                        costcenterIds, resourceUseArgs.getAppNum(), null);
                if (pcResMsgMap != null && pcResMsgMap.containsKey("btCostcenterNullBillMap")){
                    List<String> billNos = ProcessStructureServiceHelper.dealPcCollectErrorMsg(pcResMsgMap.get("btCostcenterNullBillMap"));
                    if (!CadEmptyUtils.isEmpty(billNos)){
                        String msg = ResManager.loadKDString("工序计划单对应行未正确匹配上成本中心，请确认成本中心映射配置。",
                                "ResourceImportDataConfigAction_49", "macc-cad-mservice", new Object[0]);
                        for (String billNo : billNos) {
                            getResourceUseContext().logErrorMsg(billNo,msg);
                        }
                        continue;
                    }
                }
            }
            // 查询生产工单分录维度的已有成本核算对象
            String costObjectFields = ("probill");
            // Existing cost objects come back keyed first by org id as a string, then by the
            // "probill" value, which is how getResourceBill reads them.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(
                    accountOrgId, resourceUseArgs.getCostAccountId(), null, costObjectFields,
                    resourceUseArgs.getAppNum(), new ArrayList<>(manuIds));
            Map<String,String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。",
                    "ResourceImportDataConfigAction_19", "macc-cad-mservice", new Object[0]),config.getString("number")));
            // Also consumes entries of the shared entry-id map and appends to the context's import
            // and absorb lists.
            List<DynamicObject> resourceBills = getResourceBill(accountOrgId,reProduceCostCenters,srcAndTargetBillsMap, existCostObjectMap,
                    configRuleMappingMap, configMappingMap,
                    getResourceUseContext().getEntryIdIdMap(), sourceBill, resourceUseArgs.getAppNum());
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "ResourceImportDataConfigAction_20", "macc-cad-mservice", new Object[0]),resourceBills.size()));


        }
    }


    /**
     * description: 获取归集单据的manuIds
     */
    private Set<Long> getCollectManuEntryIds(Map<String, String> configRuleMappingMap, List<DynamicObject> srcBills) {
        Set<Long> manuIds = Sets.newHashSetWithExpectedSize(10);
        // The rule mapping's "probill" entry names the source-bill field that holds the production
        // order entry id; without it no ids are collected.
        String srcBillField = configRuleMappingMap.get("probill");
        if (StringUtils.isEmpty(srcBillField)){
            return manuIds;
        }
        for (DynamicObject dyn : srcBills) {
        	Long id = dyn.getLong(srcBillField);
        	// Empty ids are dropped so that zero or null does not reach the order queries.
        	if(!CadEmptyUtils.isEmpty(id)) {
        		manuIds.add(dyn.getLong(srcBillField));
        	}
        }
        // 加上协同的分录信息
        Set<Long> byCoManuEntryIds = getByCoManuEntryIds(manuIds);
        manuIds.addAll(byCoManuEntryIds);
        return manuIds;
    }

    /**
     * 获取协同的工单分录信息
     */
    private Set<Long> getByCoManuEntryIds(Set<Long> manuIds) {
        Set<Long> coByManuIds = Sets.newHashSetWithExpectedSize(10);
        // Empty input returns an empty set without querying.
        if (CadEmptyUtils.isEmpty(manuIds)) {
            return coByManuIds;
        }
        // Matches tree entries whose parent id is one of the given entries; only one level of
        // children is found, not grandchildren.
        QFilter filter = new QFilter("treeentryentity.pid", "in", manuIds);
        DataSet dataSet1 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#1", "pom_mftorder", "treeentryentity.id entryid", new QFilter[]{filter}, null);
        DataSet dataSet2 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#2", "om_mftorder", "treeentryentity.id entryid", new QFilter[]{filter}, null);
        DataSet dataSet3 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#3", "prop_mftorder", "treeentryentity.id entryid", new QFilter[]{filter}, null);
        // The union works because all three queries select the same single "entryid" column.
        dataSet1 = dataSet1.union(dataSet2);
        dataSet1 = dataSet1.union(dataSet3);
        while (dataSet1.hasNext()) {
            Row row = dataSet1.next();
            Long entryId = row.getLong("entryid");
            if (!CadEmptyUtils.isEmpty(entryId)) {
                coByManuIds.add(entryId);
            }
        }
        return coByManuIds;
    }

    private List<DynamicObject> getResourceBill(Long acctOrg, List<Long> costCenters,
                                      Map<DynamicObject,DynamicObject> srcAndTargetBillsMap,
                                      Map<String,Map<String,DynamicObject>> existCostObjectMap,
                                      TreeMap<String,String> collConfigRuleMappingMap, Map<String,String> configMappingMap,
                                      Map<Long,Long> entryIdIdMap, String sourceBill, String appNum) {
        // An empty map returns before the shared save list is cleared and before the context
        // counters change.
        List<DynamicObject> resourceBills = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return resourceBills;
        }
        int addNum = 0;
        int delNum = 0;
        ResourceUseContext context = getResourceUseContext();
        // The absorb parameter is shared across configs; its save list is cleared on each call so
        // that the later append adds only this config's absorb bills.
        ResourceAbsorbParam resourceSbsParam = getResourceUseContext().getResourceAbsorbParam();

        // 清空待保存的费用吸收成本单
        resourceSbsParam.getSaveList().clear();

        Long costAccountId=context.getResourceUseArgs().getCostAccountId();
        // True only when the context runs profit-center calculation and the cost account is a
        // profit-center account; it enables the extra "_WX" price lookup and is passed to absorb
        // bill creation.
        Boolean otherProfitCenterGenAbsorb = context.isProfitCenterCalc() && ProfitCenterHelper.isProfitCenterCostAccount(costAccountId) ? true : false;
        // The price map is built only for the "sca" app number, the same condition under which
        // absorb bills are created.
        if ("sca".equals(appNum)) {
            getResourcePriceMap(srcAndTargetBillsMap,resourceSbsParam,otherProfitCenterGenAbsorb);
        }
        //只处理单据类型与方案来源单据一致的源单
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // Only rows whose bill type equals the config's source bill are handled; the map may
            // hold rows of other types.
            if (!sourceBill.equals(srcBill.getString("billtype"))){
                continue;
            }
            // Errors are keyed "billno@subentryseq@billtype", for example "B1@2@typeX", so one key
            // identifies a single source sub-entry.
            if (targetBill == null) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到对应转换的资源耗用量归集单据。",
                                "ResourceImportDataConfigAction_45", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                continue;
            }
            Set<Long> sourceEntryIds = context.getSourceEntryIds();
            // If the target's source entry id is already in the context's source entry set and the
            // target has entries, the row is reported as a tip and not imported again.
            if (sourceEntryIds != null && !sourceEntryIds.isEmpty()) {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                if (entryentity != null && !entryentity.isEmpty()
                        && sourceEntryIds.contains(targetBill.getLong("srcentryid"))) {
                    context.getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataConfigAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”在其它方案已存在相同编号的资源耗用归集单，该单导入结束。",
                            "ResourceImportDataConfigAction_50", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                    logger.info("源单{}在其它方案已存在相同编号的资源耗用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }
            }

            Long costCenterId = targetBill.getLong("costcenter.id");
            // A missing cost center is an error, while a cost center outside the work-order list
            // is skipped silently below.
            if (CadEmptyUtils.isEmpty(costCenterId)){
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到对应的成本中心。",
                                "ResourceImportDataConfigAction_46", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                continue;
            }
            if (!costCenters.contains(costCenterId)){
                continue;
            }
            DynamicObject costObject = null;
            // A cost object already on the target's first entry wins; otherwise it is found by the
            // source row's "probill" field value under this org's key in the existing cost object
            // map.
            if(targetBill.containsProperty("costobject") && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity"))
                    && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null){
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");
            } else {
                String srcStr = srcBill.getString(collConfigRuleMappingMap.get("probill"));
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg));
                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
            }
            if (costObject == null){
                // For "sca" the message says no audited and unsettled cost object was found;
                // otherwise it says no audited one. Either way the row is skipped.
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到已审核且未结算的成本核算对象。",
                                    "ResourceImportDataConfigAction_47", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                    continue;
                }
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到已审核的成本核算对象。",
                                "ResourceImportDataConfigAction_48", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                continue;
            }
            long entryId = srcBill.getLong("subentryId");
            // A source sub-entry already present in the entry-id map means an earlier bill exists.
            // That bill's id goes to the delete set and is counted, and removing the key stops a
            // second row for the same entry from deleting it again.
            Boolean isNeedChange = entryIdIdMap.containsKey(entryId);
            if (isNeedChange){
                Long resourceId = entryIdIdMap.remove(entryId);
                delNum++;
                getResourceUseContext().getNeedDelIdSet().add(resourceId);
            }
            generateResourceUseAbsorb(targetBill, costObject, sourceBill, srcBill,resourceSbsParam,otherProfitCenterGenAbsorb);
            resourceBills.add(targetBill);
            addNum++;
        }
        // Counters accumulate on the context across configs instead of being overwritten.
        getResourceUseContext().setAddCount(getResourceUseContext().getAddCount() + addNum);
        getResourceUseContext().setDelCount(getResourceUseContext().getDelCount() + delNum);
        getResourceUseContext().getImportBillList().addAll(resourceBills);
        getResourceUseContext().getResourceAbsorbList().addAll(resourceSbsParam.getSaveList());
        logger.info("新增的资源耗用量归集单:{}", resourceBills.size());
        return resourceBills;
    }

    /**
     * description: 补全归集单信息并增加费用吸收
     */
    @SuppressWarnings("unchecked")
    private void generateResourceUseAbsorb(DynamicObject targetBill, DynamicObject costObject,
                                           String sourceBill, DynamicObject srcBill, ResourceAbsorbParam resourceSbsParam, Boolean otherProfitCenterGenAbsorb) {
        long id = targetBill.getLong("id");
        // New bills get a generated id; existing ids are kept, so a reused bill keeps its
        // identity.
        if (CadEmptyUtils.isEmpty(id)){
            targetBill.set("id", ID.genLongId());
        }
        DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
        DynamicObject entity = null;
        //取第一行分录，没有则新增
        if (CadEmptyUtils.isEmpty(entryentity)){
            entity = entryentity.addNew();
        }
        else {
            entity = entryentity.get(0);
        }
        // Both the reference and its raw id field are set to the same cost object id.
        entity.set("costobject", costObject.getLong("id"));
        entity.set("costobject_id",costObject.getLong("id"));
        long entryId = entity.getLong("id");
        if (CadEmptyUtils.isEmpty(entryId)){
            entity.set("id", ID.genLongId());
        }
        //来源单为sfc_reportresource_adjust时，重新设置物料信息
        if ("sfc_reportresource_adjust".equals(sourceBill)){
            updateMaterialInfo(targetBill, costObject);
        }
        
        if ("sca".equals(getResourceUseContext().getResourceUseArgs().getAppNum())) {
            // The shared parameter must carry this bill's cost object and profit center right
            // before the call below, since the same object is reused for every bill.
            resourceSbsParam.setCostObject(costObject.getLong("id"));
            resourceSbsParam.setProfitCenter(costObject.getLong("profitcenter"));
            
            // 创建费用吸收成本单
            if(!createResourceAbsorbBill(getResourceUseContext(),srcBill, targetBill,resourceSbsParam,otherProfitCenterGenAbsorb)) {
            	logger.info("单据编号:{}未取到自制/委外资源标准价目表，无需创建费用吸收成本单",targetBill.getString("billno"));
            }
        }
        // 设置创建者 创建时间 修改者 修改时间 审核人等
        targetBill.set("creator", RequestContext.get().getCurrUserId());
        targetBill.set("createtime", TimeServiceHelper.now());
        // Creator, modifier and auditor are all the current user, and the times are read
        // separately from the server clock.
        targetBill.set("modifier", RequestContext.get().getCurrUserId());
        targetBill.set("modifytime", TimeServiceHelper.now());
        targetBill.set("auditor", RequestContext.get().getCurrUserId());
        targetBill.set("auditdate", TimeServiceHelper.now());
    }

    private void getResourcePriceMap(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, ResourceAbsorbParam resourceSbsParam, Boolean otherProfitCenterGenAbsorb) {
        // Fills the cost and period data into the shared parameter before any price lookup.
        ResourceAbsorbHelper.buildCostAndPeriod(getResourceUseContext().getResourceUseArgs().getAcctOrgId(),
                getResourceUseContext().getResourceUseArgs().getCostAccountId(), resourceSbsParam);

        // 查询成本类型
        Set<Long> manuOrgs = new HashSet<>(5);
        Set<Long> resources = new HashSet<>(16);
        // Manufacturing orgs and resources are taken from the target bills of every pair, whatever
        // their bill type, so the price data covers all of them.
        for (Map.Entry<DynamicObject, DynamicObject> entry : srcAndTargetBillsMap.entrySet()) {
            manuOrgs.add(entry.getValue().getLong("manuorg"));
            resources.add(entry.getValue().getLong("resource"));
        }
        Set<Long> costTypes = new HashSet<>(5);
        // Orgs with no cost type are left out of this map, so their bills are skipped in the
        // matching loop below.
        Map<Long, Long> manuOrgCostTypeMap = getCostTypeMap(getResourceUseContext().getResourceUseArgs().getAcctOrgId(), manuOrgs);
        for (Map.Entry<Long, Long> entry : manuOrgCostTypeMap.entrySet()) {
            costTypes.add(entry.getValue());
        }
        resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(costTypes));

        // Candidate price lists are loaded once for all cost types and resources, then narrowed
        // per bill by the price rule.
        Map<String, List<DynamicObject>> resourceMap = ResourceAbsorbHelper.getResourceMap(costTypes, resources, null);

        // 按生产组织对应的成本类型为每张单据匹配资源标准价目表
        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        for (Map.Entry<DynamicObject, DynamicObject> entry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            DynamicObject srcObj = entry.getKey();
            Long costType = manuOrgCostTypeMap.get(dynamicObject.getLong("manuorg"));
            if (costType == null) {
                logger.info("资源耗用量归集_未根据生产组织找到对应的成本类型_生产组织==>{},源单编号==>{}", dynamicObject.getLong("manuorg"), srcObj.getString("billno"));
                continue;
            }

            DynamicObject resourceObj = ResourceAbsorbHelper.getResourceByPriceRule(costType, dynamicObject, resourceMap, resourceSbsParam);
            if (resourceObj == null) {
                logger.info("资源耗用量归集_未根据源单找到对应的资源标准费用价目表,源单编号==>{}", srcObj.getString("billno"));
                continue;
            }
            // Prices are keyed by the target bill number; two targets with the same number, for
            // example "A" twice, leave only the later match.
            resultMap.put(dynamicObject.getString("billno"), resourceObj);

            if (otherProfitCenterGenAbsorb) {
                // In the profit-center case a second price is stored under the bill number plus
                // "_WX", for example "A_WX".
                DynamicObject wxResource = ResourceAbsorbHelper.getWxResourceByPriceRule(costType, dynamicObject, resourceMap);
                if (wxResource != null) {
                    resultMap.put(dynamicObject.getString("billno") + "_WX", wxResource);
                }
            }
        }

        // Replaces the parameter's price map with the matches from this call.
        resourceSbsParam.setResourceMap(resultMap);
    }

    /**
     * 得到根据生产组织对应的成本类型
     */
    private Map<Long, Long> getCostTypeMap(Long orgId, Set<Long> manuOrgs) {
        Map<Long, Long> map = new HashMap<>();
        for (Long manuOrg : manuOrgs) {
            // The cost type is fetched per manufacturing org; orgs with no result are omitted from
            // the map rather than mapped to null.
            DynamicObject dynamicObject = ResourceAbsorbHelper.getCostTypeByOrg(orgId, manuOrg);
            if (dynamicObject != null) {
                logger.info("资源耗用量归集根据生产组织找到成本类型,生产组织==>{},成本类型==>{}", manuOrg, dynamicObject.getString("name"));
                map.put(manuOrg, dynamicObject.getLong("costType"));
            }
        }

        return map;
    }
}
