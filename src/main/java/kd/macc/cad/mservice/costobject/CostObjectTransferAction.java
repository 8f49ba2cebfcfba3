/*
 * Collects cost objects for every accounting org and its cost centers, from source bills chosen by
 * collection config schemes. doExecute loads the valid configs once and fills the context's maps
 * of existing cost objects. It then builds the action chain for the app number and calls
 * orgToCollect for each org. orgToCollect builds filters and select fields per config, queries
 * source bill ids, splits them into batches, converts each batch with IBillTransfer and runs every
 * action on the shared CostObjectContext. Per-batch collections in that context are cleared before
 * each batch, and the existing-object maps are cleared after all orgs.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.engine.IBillTransfer;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本对象归集
 */
public class CostObjectTransferAction extends AbstractCostObjectAction {
    private static final Log logger = LogFactory.getLog(CostObjectTransferAction.class);


    /**
     * Orders the run: configs and existing cost objects are loaded first, the batch size and
     * action list are fixed next, and only then is each org collected.
     */
    @Override
    protected void doExecute() {
        // 获取缓存对象
        CostObjectContext context = getCostObjectContext();
        CostObjectArgs collectionArgs = context.getCostObjectArgs();
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        // The id set holds 0L before it is passed on, so it is never empty when it reaches the
        // config query.
        Set<Long> allCollconfigIds = new HashSet<>(10);
        allCollconfigIds.add(0L);
        // Configs are fetched once, using only the first key of the org map (or 0 when the map is
        // empty), and the same list is reused for every org. The target entity is "pct_costobject"
        // when the app number is "pct", otherwise "cad_costobject".
        List<DynamicObject> collConfigList = this.getValidCollConfigList(context,
                CadEmptyUtils.isEmpty(acctOrgCostCentersMap) ? Long.valueOf(0L) : acctOrgCostCentersMap.keySet().toArray(new Long[0])[0],
                "pct".equals(getCostObjectContext().getCostObjectArgs().getAppNum())?"pct_costobject":"cad_costobject",
                allCollconfigIds);
        // Runs before any batch, so the existing-object maps are filled for all orgs before the
        // first action executes.
        this.setExistCostObjectMaterialMap(context,collConfigList);
        // Reads the background parameter "costobjectCollBatch" and falls back to 10000 rows per
        // batch.
        int batchSize = CadBgParamUtils.getCadParamForInt("costobjectCollBatch",10000);
        // Built once and shared by every org and batch. An app number with no case gives an empty
        // list, so batches are converted but no action runs on them.
        List<ICostObjectAction> actions = this.initializeActions(getCostObjectContext().getCostObjectArgs().getAppNum());
        // 循环下发执行
        acctOrgCostCentersMap.forEach((acctOrgId, costCenterIds) -> {
            this.orgToCollect(acctOrgId, costCenterIds,collConfigList,actions,batchSize);
        });

        // Both maps stay filled for the whole run and are emptied only after the last org has been
        // collected.
        context.getExistCostObjectMaterialMap().clear();
        context.getExistCostObjectMaterialMapForCU().clear();
    }

    /**
     * 提前判断已存在成本对象的数据
     */
    private void setExistCostObjectMaterialMap(CostObjectContext context,List<DynamicObject> collConfigList) {
        // For each org, cost centers are looked up per calculation method. The key is the org id
        // string followed by the enum value string, so each org and method pair has its own entry.
        CostObjectArgs collectionArgs = context.getCostObjectArgs();
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        for(Map.Entry<Long, List<Long>> orgCostCenters : acctOrgCostCentersMap.entrySet()){
            Long acctOrgId = orgCostCenters.getKey();

            List<Long> soCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(
                    acctOrgId + CostObjectEnum.BIZTYPE_SO.getValue());
            // SO cost centers use the FP-specific helper, which also receives the app number. PZ
            // and FL use the generic helper with false. Every result goes into the same map
            // through putAll, so a later key replaces an earlier one.
            if(!CadEmptyUtils.isEmpty(soCostCenters)){
                context.getExistCostObjectMaterialMap().putAll(CostObjectHelper.getExistCostObjectMaterialMapForFP(acctOrgId,
                        collectionArgs.getCostAccount(),soCostCenters,collectionArgs.getAppNum()));
            }
            List<Long> pzCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(
                    acctOrgId + CostObjectEnum.BIZTYPE_PZ.getValue());
            if(!CadEmptyUtils.isEmpty(pzCostCenters)){
                context.getExistCostObjectMaterialMap().putAll(CostObjectHelper.getExistCostObjectMaterialMap(acctOrgId,
                        collectionArgs.getCostAccount(),pzCostCenters,false));
            }
            List<Long> flCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(
                    acctOrgId + CostObjectEnum.BIZTYPE_FL.getValue());
            if(!CadEmptyUtils.isEmpty(flCostCenters)){
                context.getExistCostObjectMaterialMap().putAll(CostObjectHelper.getExistCostObjectMaterialMap(acctOrgId,
                        collectionArgs.getCostAccount(),flCostCenters,false));
            }
            // 按归集配置方案的核算维度查询已存在的成本对象
            List<Long> cuCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(
                    acctOrgId + CostObjectEnum.BIZTYPE_CU.getValue());
            // CU cost centers are handled only when there are also configs, because the fields to
            // match come from each CU config's cost calculation dimension.
            if(!CadEmptyUtils.isEmpty(cuCostCenters) && !CadEmptyUtils.isEmpty(collConfigList)){
                for(DynamicObject config : collConfigList){
                    // Skips configs whose calmethod is not the CU value, so dimension fields are
                    // read only from CU schemes.
                    if(!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))){
                        continue;
                    }
                    DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
                    // The dimension string is calcrule with each entry field and a comma appended.
                    // For example, calcrule "r," with fields "f1" and "f2" gives "r,f1,f2,".
                    String dimension = costCalcDimension.getString("calcrule");
                    DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryentity) {
                        dimension = dimension.concat(entry.getString("field")).concat(",");
                    }
                    // A dimension with no rule and no entry fields gives no field list to query
                    // with, so that config is skipped.
                    if(CadEmptyUtils.isEmpty(dimension)){
                        continue;
                    }
                    // The TreeSet sorts and de-duplicates the field names, so the same dimension
                    // always gives the same comma-joined string.
                    Set<String> costObjectFieldSet = new TreeSet<>(CostObjectHelper.getCostObjectFields(dimension));
                    String costObjectFields = String.join(",",costObjectFieldSet);
                    Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(
                            acctOrgId,collectionArgs.getCostAccount(),cuCostCenters,costObjectFields, collectionArgs.getAppNum(), null, null, null, false);
                    for(Long cuCostCenter:cuCostCenters){
                        // The key joins the two ids with no separator. For example, org 100 and
                        // cost center 200 give "100200", the form expected in the returned map.
                        String key = String.valueOf(acctOrgId) + cuCostCenter;
                        if(!existCostObjectMap.containsKey(key)){
                            continue;
                        }
                        // Results from several CU configs are merged under one key. An inner key
                        // found again by a later config replaces the earlier object.
                        context.getExistCostObjectMaterialMapForCU()
                                .computeIfAbsent(key,p->new HashMap<>())
                                .putAll(existCostObjectMap.get(key));
                    }
                }
            }

        }
    }

    private void orgToCollect(Long acctOrgId,List<Long> costCenterIds, List<DynamicObject> collConfigList, List<ICostObjectAction> actions,int batchSize){
       // An org with no valid configs has nothing to collect and returns before any query is made.
       if (CadEmptyUtils.isEmpty(collConfigList)) {
            return;
        }
        // Works on a copy, so later steps cannot change the list held in the org map.
        List<Long> orgCostCenterIds = new ArrayList<>(costCenterIds);
        CostObjectContext context = getCostObjectContext();
        CostObjectArgs collectionArgs = context.getCostObjectArgs();

        // 参数准备
        //归集主参数
        CollConifgContext configContext = getConfigParam(context,acctOrgId,orgCostCenterIds);
        // 属性mapping
        CollConfigMappingService mappingService = new CollConfigMappingService();
        // The field, select value and rule mappings, and the filters below, are each keyed by
        // config id and read per config in the loop.
        Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);
        // 选择值mapping
        Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService.getCollSelectValueMappingMap(collConfigList);
        Map<Long, Map<String, String>> collConfigRuleMappingMap = mappingService.getCollConfigRuleMappingMap(collConfigList);
        // 过滤规则
        Map<Long, List<QFilter>> collConfigFilterMap = new CollConfigFilterService().getCollConfigFilterMap(collConfigList);

        String entity = "pct".equals(collectionArgs.getAppNum())?"pct_costobject":"cad_costobject";
        // 老用户管理参数
        boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();
        Map<String, List<Long>> billRangeMap =  isOldUserForSysParamBizRange ?
                this.getBillRangeMap(acctOrgId,orgCostCenterIds,entity,collectionArgs.getAppNum(),context.getCollectReport()) : null;

        // The field mappings are published to the shared context and accumulate across orgs.
        context.getCollConfigMappingMap().putAll(collConfigMappingMap);
        //拼装成本中心范围
        Map<String, Set<Long>> costCentersourceTypeDataMap = this.getCostCentersourceTypeDataMap(configContext);

        //相同来源单据和计算类型进行分组,并获取
        Map<String, List<DynamicObject>> souCollConfigsMap = Maps.newHashMapWithExpectedSize(10);
        // Groups configs by source bill id and calmethod, for example "billA@x". Each config in a
        // group is still processed on its own; the grouping only sets the order.
        for(DynamicObject config : collConfigList){
            String sourcebill = config.getString("sourcebill.id") + "@" +config.getString("calmethod");
            souCollConfigsMap.computeIfAbsent(sourcebill,t->new ArrayList<>())
                .add(config);
        }
        // The progress total counts one step per config plus two extra steps.
        int total = collConfigList.size()+2;
        this.refreshProgress(ResManager.loadKDString("配置方案引入处理",
                "CostObjectTransferAction_10", "macc-cad-mservice", new Object[0]), 1, total, false);
        for(List<DynamicObject> cofigList:souCollConfigsMap.values()){
            // The lambda's return statements skip only the current config, acting like continue.
            cofigList.forEach(config -> {
                String confignumber = config.getString("number");
                this.refreshProgress(String.format(ResManager.loadKDString("【%s】配置方案开始引入处理",
                        "CostObjectTransferAction_13", "macc-cad-mservice", new Object[0]),
                        confignumber), 1, 0, true);
                long configId = config.getLong("id");
                String targetBillEntity = config.getString("costbill.id");
                String sourceBillEntity = config.getString("sourcebill.id");
                Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
                // Gives "<entry>.id" when the mapping names an entry field, otherwise "id", and
                // this column then drives both the id query and batching.
                String entryEntityName = this.getSrcEntryEntityName(fieldMappingMap);
                Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
                Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);
                // Applies only when the range map exists and has no "norange" marker. A source
                // bill outside the range, or one with no cost centers, skips the config. Otherwise
                // the param's cost center ids are replaced, and this replacement stays on the
                // shared param for this org's later configs.
                if(isOldUserForSysParamBizRange && billRangeMap != null && !billRangeMap.containsKey("norange")){
                    if(!billRangeMap.containsKey(sourceBillEntity)){
                        logger.info("源单：【" + sourceBillEntity + "】，不在目标单【" + targetBillEntity + "】设置的归集单据范围内");
                        return;
                    }
                    List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                    if(CadEmptyUtils.isEmpty(ccsIds)){
                        logger.info("源单：【" + sourceBillEntity + "】，目标单【" + targetBillEntity + "】，没有需要归集的成本中心");
                        return;
                    }
                    configContext.getParam().setCostCenterIds(ccsIds.toArray(new Long[0]));
                }
                // Source filters combine the org, its cost centers, manufacturing orgs, config
                // filters, mappings, cost center source data, order entry ids and the period. The
                // collect report is also passed in.
                List<QFilter> collConfigFilter = ImportServiceHelper.getSrcQFilters(configContext.getParam().getCalOrgId(),
                        orgCostCenterIds, Arrays.asList(configContext.getParam().getManuOrgIds()),
                        config, collConfigFilterMap,fieldMappingMap,selectValueMappingMap,costCentersourceTypeDataMap,
                        collectionArgs.getMftOrderEntryIds(), collectionArgs.getCollectParamMap(),
                        configContext.getParam().getCostAccountId(), configContext.getParam().getCurPeriodId(), configContext.getParam().getAppnum(),
                        configContext.getConfigProEntryIdWorkCenterMap(),context.getCollectReport());

                String selectFields = CollectEngineHelper.getSrcSelectFields(config,fieldMappingMap,
                        ruleMappingMap,configContext);
                // An empty select-field list means nothing can be mapped, so the config is skipped
                // before any source query.
                if(CadEmptyUtils.isEmpty(selectFields)){
                    return;
                }
                logger.info("查询源单过滤条件：{}",collConfigFilter);
                // The first query reads only bill ids, plus entry ids when there is an entry
                // entity, to keep the batching query small.
                StringBuilder selectFieldStr = new StringBuilder("id");
                if(!"id".equals(entryEntityName)){
                    selectFieldStr.append(",");
                    selectFieldStr.append(entryEntityName);
                }
                DataSet sourceBills = QueryServiceHelper.queryDataSet(
                        "CompeletionTransferAction_doExecute",
                        sourceBillEntity,
                        selectFieldStr.toString(),
                        collConfigFilter.toArray(new QFilter[0]),
                        "id desc");
                List<List<Long>> partitionIds = new ArrayList<>(10);
                // RO configs are batched with batchDataEntryIds and all other configs with
                // batchDataByEntryId. Both split on the entry-id column into batches of up to
                // batchSize.
                if(CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))){
                    partitionIds = BatchUtils.batchDataEntryIds(sourceBills,batchSize,entryEntityName);
                }else {
                    partitionIds = BatchUtils.batchDataByEntryId(sourceBills,batchSize,entryEntityName);
                }
                logger.info("成本对象分批：方案编号：{}，分批id结束，共:{}批",config.getString("number"),partitionIds.size());
                for (int i = 0; i < partitionIds.size(); i++) {
                    this.refreshProgress(String.format(ResManager.loadKDString("“%1$s”方案正在引入，%2$s/%3$s批。",
                            "CostObjectTransferAction_16", "macc-cad-mservice", new Object[0]),
                            confignumber, i + 1, partitionIds.size()), 0, 0, true);
                    context.getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】分批处理",
                            "CostObjectTransferAction_5", "macc-cad-mservice", new Object[0]),
                            config.getString("number")));
                    context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("当前第%1$s批，共%2$s批。",
                            "CostObjectTransferAction_17", "macc-cad-mservice", new Object[0]),
                            (i + 1), partitionIds.size()));
                    // Per-batch collections are cleared first, so the actions see only the bills
                    // produced by this batch.
                    this.getCostObjectContext().getCostObjectBills().clear();
                    this.getCostObjectContext().getProductGroups().clear();
                    this.getCostObjectContext().getUpdateCostObjectBills().clear();
                    this.getCostObjectContext().getUpdateGroupObjBills().clear();
                    this.getCostObjectContext().getPgMainMap().clear();
                    this.getCostObjectContext().getUpdateCostObjectParamsList().clear();
                    long start = TimeServiceHelper.now().getTime();
                    List<Long> entryIdList = partitionIds.get(i);
                    logger.info("成本对象分批：开始分批作业:第{}批，单据数量{}",i,entryIdList.size());
                    // An empty batch is logged and then skipped without conversion.
                    if(CadEmptyUtils.isEmpty(entryIdList)){
                        continue;
                    }
                    // The second query loads the full select fields, but only for this batch's
                    // ids.
                    QFilter entryIdQf = new QFilter(entryEntityName,"in",entryIdList);
                    DynamicObjectCollection resResults = QueryServiceHelper.query(sourceBillEntity,
                            selectFields,
                            new QFilter[]{entryIdQf});

                    /* 查询并回填物料辅助属性 */
                    MaterialPropHelper.queryMaterialPropAndSet(resResults,selectFields);

                    IBillTransfer billTransfer = IBillTransfer.getTransferInstance(entity,collectionArgs.getAppNum());
                    BillTransferResult result = billTransfer.doTransfer(
                            resResults.toArray(new DynamicObject[0]), config, configContext);
                    logger.info("成本对象分批：转换结果：{},耗时:{}",context.getConfigSrcAndTargetBillsMap().size(),(TimeServiceHelper.now().getTime() - start));
                    // Stores this batch's source-to-target bills under the config key. Each batch
                    // overwrites the previous one, and the actions read this map from the context.
                    context.getConfigSrcAndTargetBillsMap().put(config,result.getSrcAndTargetBillsMap());

                    // Actions run in list order and each one is given the context before execute.
                    // Their results stay in the context for the next action.
                    for(ICostObjectAction action : actions){
                        long actionTime = System.currentTimeMillis();
                        action.setContext(context);
                        action.execute();
                        logger.info("成本对象分批：成本对象引入-action：{},耗时：{}ms",action.getClass().getSimpleName(),(System.currentTimeMillis()-actionTime));
                    }
                    long end = TimeServiceHelper.now().getTime();
                    logger.info("成本对象分批：第{}批作业结束,耗时：{}",i,(end-start));
                }
                // Cleared after all batches of a config, so the next config starts with an empty
                // map.
                context.getConfigSrcAndTargetBillsMap().clear();
                context.getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”数据处理完成。",
                        "CostObjectTransferAction_15", "macc-cad-mservice", new Object[0]),
                        config.getString("number")));
                context.getCollectReport().logCheckDesc(ResManager.loadKDString("处理完成。",
                        "CostObjectTransferAction_8", "macc-cad-mservice", new Object[0]));
            });

        }
    }

    /**
     * Scans every mapping value split on commas. Any dotted name sets the entry entity to its
     * first part, and the last one found wins. For example, "entry.material,billno" gives
     * "entry.id", and values with no dotted name give "id".
     */
    private String getSrcEntryEntityName(Map<String,String> fieldMappingMap){
        String entryEntityName = "";
        if(!CadEmptyUtils.isEmpty(fieldMappingMap)){
            for (String value : fieldMappingMap.values()) {
                String[] split = StringUtils.split(value, ",");
                for (String fieldName : split) {
                    String[] fieldNames = StringUtils.split(fieldName, ".");
                    if (fieldNames.length > 1) {
                        // 源单分录实体
                        entryEntityName = fieldNames[0];
                    }
                }
            }
        }
        if(!CadEmptyUtils.isEmpty(entryEntityName)){
            entryEntityName = entryEntityName.concat(".id");
        }else{
            entryEntityName = "id";
        }
        return entryEntityName;
    }
    /**
     * Turns keys of the form "type@id" into a map from type to a set of ids. For example, "x@5"
     * and "x@7" give x → {5, 7}.
     */
    private Map<String, Set<Long>> getCostCentersourceTypeDataMap(CollConifgContext configContext) {
        Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
        configContext.getCostCenterSourceDataMap().forEach((ccs,obj)->{
            String[] srcDataStr = ccs.split("@");
            // A key with no "@" is skipped. The values of the source map are not used.
            if(srcDataStr.length < 2){
                return;
            }
            String sourceType = srcDataStr[0];
            // The part after the first "@" must parse as a long, or parseLong throws.
            Long sourceData = Long.parseLong(srcDataStr[1]);
            Set<Long> srcDataIds = costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet<>(10));
            srcDataIds.add(sourceData);
        });

        return costCentersourceTypeDataMap;
    }

    /**
     * Chooses which system parameter gives the bill range from the target entity. The "norange"
     * marker with an empty list means no range limit applies.
     */
    private Map<String,List<Long>> getBillRangeMap(Long accountOrg, List<Long> costCenters,String targetEntity,String appNum,CollectReport collectReport) {
        Map<String,List<Long>> billRangeMap = new HashMap<>(16);
        // An empty target entity gives an empty map. With no "norange" marker, orgToCollect then
        // treats every source bill as out of range.
        if(CadEmptyUtils.isEmpty(targetEntity)){
            return billRangeMap;
        }
        switch (targetEntity){
            case "cad_plannedoutputbill":
                // Planned output bills are range-limited only for "aca". Other apps get "norange".
                if("aca".equals(appNum)){
                    billRangeMap = ImportServiceHelper.getInnerSys(accountOrg,costCenters,
                            "plancollectrange", appNum,collectReport);
                }else {
                    billRangeMap.put("norange",new ArrayList<>());
                }
                break;
            case "cad_factnedoutputbill":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg,costCenters,
                        "billrange", appNum,collectReport);
                break;
            case "sca_matusecollect":
            case "aca_matusecollect":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg,costCenters,
                        "matcollectrange", appNum,collectReport);
                break;
            case "sca_resourceuse":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg,costCenters,
                        "resourcerange", appNum,collectReport);
                break;
            // Any other target entity is not limited by range.
            default:
                billRangeMap.put("norange",new ArrayList<>());
                break;
        }
        return billRangeMap;
    }

    /**
     * Collects calculation methods and cost calculation dimension ids from the org's cost object
     * rules, then queries the matching configs.
     */
    public List<DynamicObject> getValidCollConfigList(CostObjectContext context,Long orgId,String targetEntity,Set<Long> collconfigIds){
        List<DynamicObject> values = new ArrayList<>(context.getAcctOrgObjRules().values());
        Set<String> calMethodTypes = new HashSet<>(10);
        for (Map.Entry<String, DynamicObject> ruleMap : context.getAcctOrgObjRules().entrySet()){
            String key = ruleMap.getKey();
            String[] split = key.split("@");
            // Rule keys split on "@". With three parts the method is the middle part, for example
            // "a@m@b" gives m. With four parts it is the third part. Keys with any other count add
            // no method.
            if(split.length == 3){
                calMethodTypes.add(split[1]);
            }else if(split.length == 4){
                calMethodTypes.add(split[2]);
            }
        }
        Set<Long> calcDimensionIds = new HashSet<>(10);
        // Each rule adds its costcalcdimension id. Duplicates collapse in the set.
        values.forEach(p->calcDimensionIds.add(p.getLong("costcalcdimension")));
        return ImportServiceHelper.getCollConfigs(orgId,
                context.getCostObjectArgs().getCostAccount(),
                calMethodTypes, calcDimensionIds, targetEntity,context.getCostObjectArgs().getAppNum(),collconfigIds);
    }

    /**
     * 归集主参数
     */
    private CollConifgContext getConfigParam(CostObjectContext context,Long orgId,List<Long> orgCostCenterIds) {
        CostObjectArgs collectionArgs = context.getCostObjectArgs();
        CollConifgContext configContext = new CollConifgContext();
        // 归集参数
        CollConifgParam param = new CollConifgParam();
        param.setAppnum(collectionArgs.getAppNum());
        param.setCalOrgId(orgId);
        param.setCostAccountId(context.getCostObjectArgs().getCostAccount());
        // Manufacturing org ids stay an empty array when the args have none, so later calls that
        // wrap this array do not get null.
        Long[] manuOrgIds = new Long[0];
        if(!CadEmptyUtils.isEmpty(collectionArgs.getManuOrgs())){
            manuOrgIds = collectionArgs.getManuOrgs().toArray(new Long[0]);
        }
        param.setManuOrgIds(manuOrgIds);
        param.setCostCenterIds(orgCostCenterIds.toArray(new Long[0]));
        // The target entity is fixed to "cad_costobject", whatever the app number is.
        param.setTargetEntity("cad_costobject");
        configContext.setParam(param);
        // Import scope dates are read for the org with 0L as the second argument, and they limit
        // the cost center source data loaded below.
        List<Map<String, Date>> importScopeDate =
                SysParamHelper.getImportScopeDate(orgId, 0L, collectionArgs.getAppNum());
        // 核算成本中心和业务数据源集合
        Map<String,List<DynamicObject>> costCenterSourceDataMap = new CostCenterRelationService().getCostCenterSourceDataMap(param.getCostCenterIds(), importScopeDate);
        configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
        return configContext;

    }

    /**
     * Returns the actions in the order they will run on each batch. In every case
     * CompletionSaveAction follows the import actions, and for "sca" the cost-change write follows
     * the save.
     */
    private List<ICostObjectAction> initializeActions(String appNum) {
        List<ICostObjectAction> collectionActions = new ArrayList<>(8);
        switch (appNum) {
            case "sca":
                collectionActions.add(new ScaCostObjectImportDataAction());
                collectionActions.add(new CostObjectImportDataOtherAction());
                collectionActions.add(new ScaCostObjectImportForFPAction());
                collectionActions.add(new CostObjectImportForCUAction());
                collectionActions.add(new CompletionSaveAction());
                collectionActions.add(new ScaCostObjectWriteCostChangeAction());
                break;
            case "aca":
                collectionActions.add(new AcaCostObjectImportDataAction());
                collectionActions.add(new CostObjectImportDataOtherAction());
                collectionActions.add(new AcaCostObjectImportForFPAction());
                collectionActions.add(new AcaCostObjectImportForPZAction());
                collectionActions.add(new AcaCostObjectImportForFLAction());
                collectionActions.add(new CostObjectImportForCUAction());
                collectionActions.add(new CompletionSaveAction());
                break;
            case "eca":
                collectionActions.add(new EcaCostObjectImportForSWAction());
                collectionActions.add(new EcaCostObjectImportForSPAction());
                collectionActions.add(new CostObjectImportForCUAction());
                collectionActions.add(new CompletionSaveAction());
                break;
            case "pct":
                collectionActions.add(new PctCostObjectImportAction());
                collectionActions.add(new CompletionSaveAction());
                break;
            // Unknown app numbers get an empty list.
            default:
                break;
        }

        return collectionActions;
    }

}
