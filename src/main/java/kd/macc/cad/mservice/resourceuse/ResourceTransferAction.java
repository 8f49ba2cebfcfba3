/*
 * Collects resource usage by converting source bills into resource-use target records, following
 * the valid collection configuration schemes of an accounting org and cost account. doExecute
 * first builds a shared configuration context and deletes target records that belong to no valid
 * scheme. It then groups the schemes by source bill and processes each scheme in turn: it loads
 * the records the scheme already produced, queries the matching source entries, drops entries
 * unchanged since the last collection, and converts the rest batch by batch. Each batch goes
 * through an IBillTransfer and then through an app-specific chain of actions inside its own new
 * transaction. Collections on the ResourceUseContext are cleared per scheme and per batch, but the
 * entry-to-target map lasts through every batch of a scheme, and the records left in it are
 * deleted when that scheme finishes.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 资源耗用归集：按归集配置方案将源单转换为目标单。
 */
public class ResourceTransferAction extends AbstractResourceUseAction {
    private static final Log logger = LogFactory.getLog(ResourceTransferAction.class);
    /**
     * Replaced with a fresh context at the start of each doExecute call, so parameters set on it
     * in one run do not carry into the next.
     */
    private CollConifgContext configContext = new CollConifgContext();
    /**
     * Also works as a cache: getValidCollConfigList returns this list unchanged when it is
     * non-empty, so a later doExecute on the same instance reuses the schemes from the first run
     * instead of querying again.
     */
    private List<DynamicObject> collConfigList = new ArrayList<>();
    /**
     * Created, together with the two services below, only when at least one valid scheme exists;
     * otherwise they stay null.
     */
    private CollConfigFilterService filterService;
    private CollConfigMappingService mappingService;
    private CostCenterRelationService costCenterRelationService;

    @Override
    protected void doExecute() {
        ResourceUseContext context = this.getResourceUseContext();
        ResourceUseArgs collectionArgs = context.getResourceUseArgs();

        List<Long> manuOrgs = collectionArgs.getManuOrgs();
        CollectReport collectReport = context.getCollectReport();
        // An empty array rather than null keeps Arrays.asList on the manufacturing org ids working
        // when the source filters are built without manufacturing orgs.
        Long[] manuOrgIds = new Long[0];
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            manuOrgIds = manuOrgs.toArray(new Long[0]);
        }
        // Only the pct app writes to pct_resourceuse; every other app number, sca and aca
        // included, targets sca_resourceuse.
        String entity = "pct".equals(collectionArgs.getAppNum()) ? "pct_resourceuse" : "sca_resourceuse";

        refreshProgress(ResManager.loadKDString("源单转换为目标单。", "ResourceTransferAction_1", "macc-cad-mservice"), 2, 7, false);

        // The action chain is chosen once per run and reused for every batch of every scheme.
        List<IResourceUseAction> resourceUseActions = initializeActions(collectionArgs.getAppNum());

        configContext = new CollConifgContext();
        CollConifgParam param = new CollConifgParam();
        param.setAppnum(collectionArgs.getAppNum());
        param.setCalOrgId(collectionArgs.getAcctOrgId());
        param.setCostAccountId(collectionArgs.getCostAccountId());
        param.setManuOrgIds(manuOrgIds);
        // Cost center ids must be non-null here; for legacy-range users this array can later be
        // replaced per scheme.
        param.setCostCenterIds(collectionArgs.getCostCenterIds().toArray(new Long[0]));
        param.setTargetEntity(entity);
        configContext.setParam(param);
        // Seeded with 0 and passed both to the scheme query and to the deletion of records from
        // removed schemes, where it becomes the collconfig not-in list, so target records whose
        // collconfig is 0 are excluded from that deletion.
        Set<Long> allCollconfigIds = new HashSet<>(10);
        allCollconfigIds.add(0L);
        collConfigList = getValidCollConfigList(context, entity, allCollconfigIds);
        if (!CadEmptyUtils.isEmpty(collConfigList)) {
            mappingService = new CollConfigMappingService();
            filterService = new CollConfigFilterService();
            costCenterRelationService = new CostCenterRelationService();
            // The three mapping maps and the filter map are keyed by scheme id and looked up per
            // scheme inside the loop below.
            Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);
            Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService.getCollSelectValueMappingMap(collConfigList);
            Map<Long, Map<String, String>> collConfigRuleMappingMap = mappingService.getCollConfigRuleMappingMap(collConfigList);
            Map<Long, List<QFilter>> collConfigFilterMap = filterService.getCollConfigFilterMap(collConfigList);
            List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(this.getResourceUseContext().getResourceUseArgs().getAcctOrgId(), 0L, this.getResourceUseContext().getResourceUseArgs().getAppNum());
            Map<String, List<DynamicObject>> costCenterSourceDataMap = costCenterRelationService.getCostCenterSourceDataMap(this.getResourceUseContext().getResourceUseArgs().getCostCenterIds().toArray(new Long[0]), importScopeDate);
            configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
            Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
            // Turns the cost-center source-data keys into a type-to-ids map for the source
            // filters: a key "T@1001" adds 1001 to the set under "T", and a key without "@" adds
            // nothing. A second segment that is not numeric makes Long.parseLong throw and ends
            // the run.
            costCenterSourceDataMap.forEach((ccs, obj) -> {
                //ccs有两种形式 单独一个字符串，代表支持所有的个体，还有解析出来有2段 一是个体类型，二是个体明细。
                String[] srcDataStr = ccs.split("@");
                if (srcDataStr.length < 2) {
                    return;
                }
                String sourceType = srcDataStr[0];
                Long sourceData = Long.parseLong(srcDataStr[1]);
                costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet<>(10)).add(sourceData);
            });
            // 如果是老用户，则增加成本中心单据范围影响，pct不区分
            Boolean isOldUserForSysParamBizRange = "pct".equals(collectionArgs.getAppNum()) ? Boolean.FALSE :
                    ImportServiceHelper.isOldUserForSysParamBizRange();
            // 非老用户时为null
            Map<String, List<Long>> billRangeMap = isOldUserForSysParamBizRange ? this.getBillRangeMap(this.getResourceUseContext().getResourceUseArgs().getAcctOrgId(),
                    this.getResourceUseContext().getResourceUseArgs().getCostCenterIds(),
                    "sca_resourceuse", this.getResourceUseContext().getResourceUseArgs().getAppNum(),
                    this.getResourceUseContext().getCollectReport()) : null;
            // Published on the shared context so the chained actions can read the field and rule
            // mappings by scheme id.
            context.getCollConfigMappingMap().putAll(collConfigMappingMap);
            context.getCollConfigRuleMappingMap().putAll(collConfigRuleMappingMap);
            //是否关闭归集报告
            boolean disableCollectReport = CollectReportHelper.disableCollectReport();
            //删除不属于当前有效方案的历史归集数据
            delHistoryCollConfigData(collConfigList, collectionArgs, collConfigRuleMappingMap, allCollconfigIds);
            //相同源单拆分到多方案时,将子配置归组
            Map<String, List<DynamicObject>> souCollConfigsMap = Maps.newHashMapWithExpectedSize(10);
            // Groups schemes that read the same source bill. For example, two schemes on bill B
            // with calc method M share the key "B@M" and form one group of two. pct ignores the
            // calc method, so its schemes on the same bill always share a group.
            for (DynamicObject subConfig : collConfigList) {
                String sourcebill = subConfig.getString("sourcebill.id") + "@" + subConfig.getString("calmethod");
                //pct只按源单分组
                if ("pct".equals(this.getResourceUseContext().getResourceUseArgs().getAppNum())) {
                    sourcebill = subConfig.getString("sourcebill.id");
                }
                souCollConfigsMap.computeIfAbsent(sourcebill, t -> new ArrayList<>()).add(subConfig);
            }
            for (List<DynamicObject> cofigList : souCollConfigsMap.values()) {
                //同一源单被拆分至多个方案归集时，除最后一个方案外都需要校验重复
                if (cofigList.size() > 1) {
                    // A non-null set marks a group of several schemes and gathers the source entry
                    // ids collected by its earlier schemes; null marks a single-scheme group with
                    // nothing to check.
                    this.getResourceUseContext().setSourceEntryIds(new HashSet<>());
                } else {
                    this.getResourceUseContext().setSourceEntryIds(null);
                }
                // Counts the schemes of the group handled so far. Comparing it with the group size
                // later leaves the last scheme out when collected source entries are recorded.
                int[] execIndex = {0};
                for (DynamicObject config : cofigList) {
                    execIndex[0]++;
                    //处理前要清除一次，防止上个配置方案的数据影响到此方案
                    this.getResourceUseContext().getNeedDelIdSet().clear();
                    this.getResourceUseContext().getEntryIdIdMap().clear();
                    this.getResourceUseContext().getImportBillList().clear();
                    this.getResourceUseContext().getResourceAbsorbList().clear();

                    long configId = config.getLong("id");
                    String targetBillEntity = config.getString("costbill.id");
                    String sourceBillEntity = config.getString("sourcebill.id");
                    //目标单里的已归集数据
                    DataSet existsResourceUseBill = getExistsResourceUseBill(collectionArgs.getAcctOrgId(),
                            collectionArgs.getCostAccountId(), collectionArgs.getCostCenterIds(), collectionArgs.getManuOrgs(),
                            collectionArgs.getMftOrderEntryIds(), collConfigRuleMappingMap.get(config.getLong("id")),
                            sourceBillEntity, targetBillEntity, collectionArgs.getAppNum(), collectionArgs.getCollectParamMap(),
                            configId, null);
                    if (existsResourceUseBill != null && !existsResourceUseBill.isEmpty()) {
                        // A copy is handed over so the original data set can still be joined,
                        // filtered and turned into the entry map below.
                        ResourceCheckAbsorbAction resourceCheckAbsorbAction = new ResourceCheckAbsorbAction(existsResourceUseBill.copy());
                        resourceCheckAbsorbAction.setContext(context);
                        resourceCheckAbsorbAction.execute();
                    }
                    // Derives the source entity path from the field mappings. entityName is the
                    // first segment of the first mapping value that contains a dot. subEntityName
                    // is the first two segments of the first field that has at least three
                    // segments and whose second segment contains "entry". For example,
                    // "entryentity.subentryentity.qty" gives entityName "entryentity" and
                    // subEntityName "entryentity.subentryentity". Which value counts as first
                    // follows the map's iteration order.
                    String subEntityName = "";
                    String entityName = "";
                    Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
                    if (!CadEmptyUtils.isEmpty(fieldMappingMap)) {
                        for (String value : fieldMappingMap.values()) {
                            String[] split = StringUtils.split(value, ",");
                            if (CadEmptyUtils.isEmpty(entityName) && value.contains(".")) {
                                entityName = value.split("\\.")[0];
                            }
                            for (String fieldName : split) {
                                String[] fieldNames = StringUtils.split(fieldName, ".");
                                if (CadEmptyUtils.isEmpty(subEntityName) && fieldNames.length > 2 && fieldNames[1].contains("entry")) {
                                    subEntityName = fieldNames[0].concat(".").concat(fieldNames[1]);
                                    // Leaves only the inner loop; later values cannot overwrite
                                    // subEntityName because of the emptiness check.
                                    break;
                                }
                            }
                        }
                    }
                    // Either map may be null for this scheme id; both are passed on as they are.
                    Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
                    Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);

                    //老用户按单据范围过滤源单和成本中心
                    if (isOldUserForSysParamBizRange && billRangeMap != null && !billRangeMap.containsKey("norange")) {
                        //单据范围是否包含该源单
                        if (!billRangeMap.containsKey(sourceBillEntity)) {
                            logger.info("源单：【" + sourceBillEntity + "】，不在目标单【" + targetBillEntity + "】设置的归集单据范围内");
                            continue;
                        }
                        List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                        if (CadEmptyUtils.isEmpty(ccsIds)) {
                            logger.info("源单：【" + sourceBillEntity + "】，目标单【" + targetBillEntity + "】，没有需要归集的成本中心");
                            continue;
                        }
                        //修改成本中心的过滤条件
                        this.configContext.getParam().setCostCenterIds(ccsIds.toArray(new Long[0]));
                    }

                    // Builds the source query conditions from the org, cost centers, manufacturing
                    // orgs, scheme filters, value mappings, source-data types, production order
                    // entries and collect parameters.
                    List<QFilter> collConfigFilter = ImportServiceHelper.getSrcQFilters(configContext.getParam().getCalOrgId(),
                            Arrays.asList(configContext.getParam().getCostCenterIds()), Arrays.asList(configContext.getParam().getManuOrgIds()), config, collConfigFilterMap,
                            fieldMappingMap, selectValueMappingMap, costCentersourceTypeDataMap, collectionArgs.getMftOrderEntryIds(), collectionArgs.getCollectParamMap(), configContext.getParam().getCostAccountId(),
                            configContext.getParam().getCurPeriodId(), configContext.getParam().getAppnum(), configContext.getConfigProEntryIdWorkCenterMap(), collectReport);

                    String selectFields = CollectEngineHelper.getSrcSelectFields(config, fieldMappingMap, ruleMappingMap, configContext);
                    // With no selectable fields nothing can be mapped, so the scheme is skipped,
                    // leftover deletion included.
                    if (CadEmptyUtils.isEmpty(selectFields)) {
                        continue;
                    }
                    logger.info("查询源单过滤条件：{}", collConfigFilter);
                    // The audit date is selected under the alias auditdate so the diff join can
                    // match it with nsrcauditdate of the existing records.
                    String selectField = "id," + configContext.getParam().getSrcAuditDateField() + " AS auditdate";
                    // Chooses the key column that identifies one source row: the sub-entry id when
                    // found, otherwise the entry id, otherwise the header id. For example,
                    // "entryentity.subentryentity" becomes "entryentity.subentryentity.id". The
                    // same column drives the diff join, the batching and the per-batch query.
                    if (!CadEmptyUtils.isEmpty(subEntityName)) {
                        subEntityName = subEntityName.concat(".id");
                        selectField = selectField.concat(",").concat(subEntityName);
                    } else {
                        if (!CadEmptyUtils.isEmpty(entityName)) {
                            subEntityName = entityName.concat(".id");
                            selectField = selectField.concat(",").concat(subEntityName);
                        } else {
                            subEntityName = "id";
                        }
                    }
                    //源单
                    DataSet sourceBills = QueryServiceHelper.queryDataSet("ResourceTransferAction_doExecute", sourceBillEntity, selectField, collConfigFilter.toArray(new QFilter[0]), "id desc");

                    //比对源单与已归集的目标单，剔除未改变的数据
                    logger.info("资源差量归集判断:归集报告开启状态{}", disableCollectReport);
                    long diffTime = System.currentTimeMillis();
                    // Unchanged entries are filtered out only when the report is enabled, the
                    // scheme has not changed since the last collection, and the scheme already has
                    // records.
                    if (!disableCollectReport) {
                        //归集配置方案在最近一次归集之后是否修改过
                        boolean isChanged = this.checkConfigChanged(config, targetBillEntity);
                        logger.info("资源差量归集判断:成本归集配置方案:{},改变状态:{}", config.getString("number"), isChanged);
                        //方案未修改时，剔除源单分录与已归集数据审核日期一致的数据
                        if (!isChanged && existsResourceUseBill != null && !existsResourceUseBill.isEmpty()) {
                            //源单 内连接 目标单
                            DataSet notChangeDs = sourceBills.copy().join(existsResourceUseBill.copy(), JoinType.INNER)
                                    .on(subEntityName, "srcentryid").on("auditdate", "nsrcauditdate")
                                    .select(new String[]{subEntityName}, new String[]{"id as resourceUseId"}).finish();
                            if (notChangeDs != null && !notChangeDs.isEmpty()) {
                                Set<Long> sourceEntryIds = new HashSet<>(512);
                                Set<Long> targetIds = new HashSet<>(512);
                                for (Row notChangeD : notChangeDs) {
                                    sourceEntryIds.add(notChangeD.getLong(subEntityName));
                                    targetIds.add(notChangeD.getLong("resourceUseId"));
                                }
                                logger.info("资源差量归集判断：方案：{}有{}条分录数据未改变，剔除", config.getString("number"), sourceEntryIds.size());
                                if (!sourceEntryIds.isEmpty()) {
                                    //剔除sourceBills中，源单没变的数据
                                    String finalEntryEntityName = subEntityName;
                                    // Unchanged entries are removed from the source so they are
                                    // not converted again.
                                    sourceBills = sourceBills.filter(new FilterFunction() {
                                        @Override
                                        public boolean test(Row row) {
                                            return !sourceEntryIds.contains(row.getLong(finalEntryEntityName));
                                        }
                                    });
                                }
                                if (!targetIds.isEmpty()) {
                                    // Their records are removed from the existing set too, so they
                                    // stay out of the entry map built below and are not deleted as
                                    // leftovers when the scheme finishes.
                                    existsResourceUseBill = existsResourceUseBill.filter(new FilterFunction() {
                                        @Override
                                        public boolean test(Row row) {
                                            return !targetIds.contains(row.getLong("id"));
                                        }
                                    });
                                }
                            }
                        }
                    }

                    logger.info("资源差量归集判断：差量处理,耗时：{}ms", System.currentTimeMillis() - diffTime);
                    //添加 源单-目标单 的配置算法下的map，方便删除操作
                    if (this.getResourceUseContext().getEntryIdIdMap().isEmpty()) {
                        //没有这个map数据才来这里取数
                        Map<Long, Long> existsEntryIdResourceMap = entryIdResourceMap(existsResourceUseBill);
                        if (!CadEmptyUtils.isEmpty(existsEntryIdResourceMap)) {
                            this.getResourceUseContext().getEntryIdIdMap().putAll(existsEntryIdResourceMap);
                        }
                    }
                    //分批大小
                    Integer batchSize = CadBgParamUtils.getCadParamForInt(BgParamEnum.RESOURCE_BATCH_SIZE.getKey(), 2000);
                    //源单分批
                    List<List<Long>> partitionIds = BatchUtils.batchDataByEntryId(sourceBills, batchSize, subEntityName);
                    logger.info("资源耗用归集分批：方案编号：{}，分批id结束，共:{}批", config.getString("number"), partitionIds.size());
                    //生产订单缓存 key:分录id,  value:物料id
                    Map<Long, Long> manuToMaterialMap = new HashMap<>(128);
                    for (int i = 0; i < partitionIds.size(); i++) {
                        // Per-batch state is cleared but the entry map is not, so it keeps its
                        // entries across batches until the scheme's leftover deletion.
                        this.getResourceUseContext().getImportBillList().clear();
                        this.getResourceUseContext().getResourceAbsorbList().clear();
                        this.getResourceUseContext().getNeedDelIdSet().clear();
                        this.getResourceUseContext().getConfigSrcAndTargetBillsMap().clear();
                        // Start time of the batch, used by the conversion and batch duration logs.
                        long start = TimeServiceHelper.now().getTime();
                        List<Long> entryIdList = partitionIds.get(i);
                        logger.info("资源耗用归集分批：开始分批作业:第{}批，单据数量{}", i, entryIdList.size());
                        if (!CadEmptyUtils.isEmpty(entryIdList)) {
                            //查询本批源单数据
                            QFilter entryIdQf = new QFilter(subEntityName, "in", entryIdList);
                            // Reloads only this batch's source rows with the full field list,
                            // filtered by the key column chosen above.
                            DynamicObjectCollection resResults = QueryServiceHelper.query(sourceBillEntity, selectFields, new QFilter[]{entryIdQf});

                            MaterialPropHelper.queryMaterialPropAndSet(resResults, selectFields);

                            //PZ方式下，按生产订单分录取物料
                            if (!CadEmptyUtils.isEmpty(resResults) && sourceBillEntity.equals("sfc_reportresource_adjust")
                                    && CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))
                                    && selectFields.contains("sumentry.manufactureentryid")) {
                                Set<Long> manuEntryIds = new HashSet<>(128);
                                resResults.forEach(s -> {
                                    if (s.containsProperty("sumentry.manufactureentryid")) {
                                        manuEntryIds.add(s.getLong("sumentry.manufactureentryid"));
                                    }
                                });
                                if (!CadEmptyUtils.isEmpty(manuEntryIds)) {
                                    QFilter filter = new QFilter("treeentryentity.id", "in", manuEntryIds);
                                    DataSet pomDs = QueryServiceHelper.queryDataSet("getPomInfo",
                                            "pom_mftorder", "treeentryentity.id entryid,treeentryentity.material.masterid as material", filter.toArray(), null);
                                    pomDs.forEach(s -> {
                                        manuToMaterialMap.put(s.getLong("entryid"), s.getLong("material"));
                                    });
                                    configContext.getManuToMaterialMap().putAll(manuToMaterialMap);
                                    collectionArgs.getManuToMaterialMap().putAll(manuToMaterialMap);
                                }
                            }

                            //按目标单获取转换器，将源单转换为目标单
                            IBillTransfer billTransfer = IBillTransfer.getTransferInstance(entity, this.getResourceUseContext().getResourceUseArgs().getAppNum());
                            // The converted source-to-target pairs are stored per scheme on the
                            // context, where the chained actions below pick them up.
                            BillTransferResult result = billTransfer.doTransfer(resResults.toArray(new DynamicObject[0]), config, configContext);
                            logger.info("资源耗用归集分批：转换结果：{},耗时:{}", context.getConfigSrcAndTargetBillsMap().size(), TimeServiceHelper.now().getTime() - start);
                            context.getConfigSrcAndTargetBillsMap().put(config, result.getSrcAndTargetBillsMap());

                            // Each batch runs its actions in a new transaction. On any exception
                            // that batch is rolled back and the exception is rethrown, which ends
                            // the run while earlier batches stay committed in their own
                            // transactions.
                            try (TXHandle txHandle = TX.requiresNew()) {
                                try {
                                    // Actions run in the order initializeActions returns, with
                                    // CompletionSaveAction last for every app.
                                    for (IResourceUseAction resourceUseAction : resourceUseActions) {
                                        long actionTime = System.currentTimeMillis();
                                        resourceUseAction.setContext(context);
                                        resourceUseAction.execute();
                                        logger.info("资源耗用归集分批：资源耗用归集引入-action：{},耗时：{}ms", resourceUseAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
                                    }
                                } catch (Exception e) {
                                    txHandle.markRollback();
                                    logger.error("资源耗用量归集批次保存失败，回滚。批次:{}", i);
                                    throw e;
                                }
                            }
                            long end = TimeServiceHelper.now().getTime();
                            logger.info("资源耗用归集分批：第{}批作业结束,耗时：{}", i, end - start);
                        }
                    }
                    // 同一源单拆分到多个方案时，除最后一个方案外，记录已归集的源单分录供后续方案校验重复
                    if (this.getResourceUseContext().getSourceEntryIds() != null && execIndex[0] < cofigList.size()) {
                        DataSet existUseBill = getExistsResourceUseBill(collectionArgs.getAcctOrgId(),
                                collectionArgs.getCostAccountId(), collectionArgs.getCostCenterIds(), collectionArgs.getManuOrgs(),
                                collectionArgs.getMftOrderEntryIds(), collConfigRuleMappingMap.get(config.getLong("id")), sourceBillEntity,
                                targetBillEntity, collectionArgs.getAppNum(), collectionArgs.getCollectParamMap(), config.getLong("id"), null);
                        Set<Long> sourceEntryIds = this.getResourceUseContext().getSourceEntryIds();
                        if (existUseBill != null) {
                            for (Row row : existUseBill) {
                                sourceEntryIds.add(row.getLong("srcentryid"));
                            }
                        }
                    }
                    this.getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，数据处理完成。", "ResourceTransferAction_5", "macc-cad-mservice"), config.getString("number")));
                    // Deletes or reverts the target records still left in the entry map for this
                    // scheme and reports how many there were.
                    int delNum = deleteResourceBillForNoSource(this.getResourceUseContext().getEntryIdIdMap(), config.getString("number"));
                    this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "ResourceTransferAction_11", "macc-cad-mservice"), delNum));
                }
            }
            // Final cleanup so no per-scheme data stays on the shared context after the run.
            this.getResourceUseContext().getImportBillList().clear();
            this.getResourceUseContext().getConfigSrcAndTargetBillsMap().clear();
            this.getResourceUseContext().getResourceAbsorbList().clear();
            this.getResourceUseContext().getNeedDelIdSet().clear();
            this.getResourceUseContext().getEntryIdIdMap().clear();
        }
        refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "ResourceTransferAction_7", "macc-cad-mservice"), -1, 0, false);

    }

    /**
     * Removes target records that belong to no currently valid scheme. Only the first scheme
     * supplies the target entity and rule mapping. Because allCollconfigIds is given, the query
     * ignores the source bill type and selects records whose collconfig is outside that set. The
     * method returns early for an empty list or when nothing matches.
     */
    private void delHistoryCollConfigData(List<DynamicObject> collConfigList, ResourceUseArgs collectionArgs, Map<Long, Map<String, String>> collConfigRuleMappingMap, Set<Long> allCollconfigIds) {
        if (collConfigList.isEmpty()) {
            return;
        }
        DynamicObject config = collConfigList.get(0);
        String targetBillEntity = config.getString("costbill.id");
        String sourceBillEntity = config.getString("sourcebill.id");
        //不属于当前方案的已归集数据
        DataSet existsMatUseBill = getExistsResourceUseBill(collectionArgs.getAcctOrgId(),
                collectionArgs.getCostAccountId(), collectionArgs.getCostCenterIds(), collectionArgs.getManuOrgs(),
                collectionArgs.getMftOrderEntryIds(), collConfigRuleMappingMap.get(config.getLong("id")),
                sourceBillEntity, targetBillEntity, collectionArgs.getAppNum(), collectionArgs.getCollectParamMap(), -1L, allCollconfigIds);
        if (existsMatUseBill == null || existsMatUseBill.isEmpty()) {
            return;
        }

        // The found records join the shared entry map and are deleted through the same routine
        // used after each scheme; the map is cleared again when the first scheme starts.
        Map<Long, Long> existsEntryIdCompleteMap = entryIdResourceMap(existsMatUseBill);

        logger.info("需要删除的历史归集配置方案的单据数量：{}", existsEntryIdCompleteMap.size());
        if (!CadEmptyUtils.isEmpty(existsEntryIdCompleteMap)) {
            this.getResourceUseContext().getEntryIdIdMap().putAll(existsEntryIdCompleteMap);
        }
        int delNum = deleteResourceBillForNoSource(this.getResourceUseContext().getEntryIdIdMap(), ResManager.loadKDString("历史方案", "ResourceTransferAction_8", "macc-cad-mservice"));
        this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("历史方案删除单据%s条。", "ResourceTransferAction_9", "macc-cad-mservice"), delNum));

    }

    /**
     * Builds the per-batch action chain for an app. sca and aca both import config data and CU
     * data; aca also imports PZ data and sca writes cost changes. pct uses its own import. Each
     * chain ends with CompletionSaveAction. Any other app number gives an empty chain, and a null
     * app number throws from the string switch.
     */
    private List<IResourceUseAction> initializeActions(String appNum) {
        List<IResourceUseAction> resourceUseActions = new ArrayList<>(8);
        switch (appNum) {
            case "sca":
                resourceUseActions.add(new ResourceImportDataConfigAction());
                resourceUseActions.add(new ResourceImportDataForCUConfigAction());
                resourceUseActions.add(new ScaResourceWriteCostChangeConfigAction());
                resourceUseActions.add(new CompletionSaveAction());
                break;
            case "aca":
                resourceUseActions.add(new ResourceImportDataConfigAction());
                resourceUseActions.add(new ResourceImportDataForPZConfigAction());
                resourceUseActions.add(new ResourceImportDataForCUConfigAction());
                resourceUseActions.add(new CompletionSaveAction());
                break;
            case "pct":
                resourceUseActions.add(new PctResourceImportAction());
                resourceUseActions.add(new CompletionSaveAction());
                break;
        }
        return resourceUseActions;
    }

    /**
     * 获取有效的归集配置方案，按规则中的计算方式和计算维度查询
     *
     * @param context 当前执行的上下文
     */
    public List<DynamicObject> getValidCollConfigList(ResourceUseContext context, String targetEntity, Set<Long> collconfigIds) {
        if (collConfigList != null && collConfigList.size() > 0) {
            return collConfigList;
        }
        List<DynamicObject> values = new ArrayList<>(context.getRulesMap().values());
        Set<String> calMethodTypes = new HashSet<>(10);
        for (Map.Entry<String, DynamicObject> ruleMap : context.getRulesMap().entrySet()) {
            String key = ruleMap.getKey();
            String[] split = key.split("@");
            if (split.length == 3) {
                calMethodTypes.add(split[1]);
            } else if (split.length == 4) {
                calMethodTypes.add(split[2]);
            }
        }
        Set<Long> calcDimensionIds = new HashSet<>(10);
        values.forEach(p -> calcDimensionIds.add(p.getLong("costcalcdimension")));
        return ImportServiceHelper.getCollConfigs(context.getResourceUseArgs().getAcctOrgId(),
                context.getResourceUseArgs().getCostAccountId(), calMethodTypes, calcDimensionIds, targetEntity, context.getResourceUseArgs().getAppNum(), collconfigIds);
    }

    /**
     * 获取老用户按目标单确定的单据范围，不限范围时返回含"norange"的map
     */
    private Map<String, List<Long>> getBillRangeMap(Long accountOrg, List<Long> costCenters, String targetEntity, String appNum, CollectReport collectReport) {
        Map<String, List<Long>> billRangeMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(targetEntity)) {
            return billRangeMap;
        }
        switch (targetEntity) {
            case "cad_plannedoutputbill":
                if ("aca".equals(appNum)) {
                    //规划单据范围
                    billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "plancollectrange", appNum, collectReport);
                } else {
                    billRangeMap.put("norange", new ArrayList<>());
                }
                break;
            case "cad_factnedoutputbill":
                //单据范围
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "billrange", appNum, collectReport);
                break;
            case "sca_matusecollect":
            case "aca_matusecollect":
                //材料单据范围
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "matcollectrange", appNum, collectReport);
                break;
            case "sca_resourceuse":
                //资源单据范围
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "resourcerange", appNum, collectReport);
                break;
            default:
                billRangeMap.put("norange", new ArrayList<>());
        }
        return billRangeMap;
    }

    /**
     * Takes the map's values, which are target record ids deduplicated because several entries can
     * point to one record, and deletes or reverts them in the app's resource-use entity, adding
     * the count to the context's delete total. Change records are removed for every candidate id,
     * not only for those actually deleted. Returns the number deleted, or 0 for an empty map.
     */
    protected int deleteResourceBillForNoSource(Map<Long, Long> idEntryIdCompleteMap, String configNumber) {
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)) {
            return 0;
        }
        Set<Long> deleteSrcData = new HashSet<>(10);
        for (Map.Entry<Long, Long> entryIdIdEntry : idEntryIdCompleteMap.entrySet()) {
            Long resourceUseId = entryIdIdEntry.getValue();
            deleteSrcData.add(resourceUseId);
        }

        this.getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”中，是否有需要删除的单据？", "ResourceTransferAction_10", "macc-cad-mservice"), configNumber));
        Set<Long> delIds = ResourceAbsorbHelper.delOrRevertEntity(deleteSrcData, "pct".equals(this.getResourceUseContext().getResourceUseArgs().getAppNum()) ? "pct_resourceuse" : "sca_resourceuse", this.getResourceUseContext().getResourceUseArgs().getAppNum(), new HashSet<>(0), Sets.newHashSet("facthour", "factuse"));
        this.getResourceUseContext().setDelCount(this.getResourceUseContext().getDelCount() + delIds.size());
        delChangeRecord(deleteSrcData);
        this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "ResourceTransferAction_11", "macc-cad-mservice"), delIds.size()));

        return delIds.size();
    }

    /**
     * 判断归集配置方案在最近一次资源归集之后是否修改过，决定是否做差量处理
     */
    private boolean checkConfigChanged(DynamicObject config, String entityId) {
        if (kd.bos.util.StringUtils.isEmpty(entityId)) {
            return true;
        }
        Date modifyTime = config.getDate("modifytime");
        String appNum = config.getString("appnum");

        QFilter orgQf = new QFilter("org", "=", this.getResourceUseContext().getResourceUseArgs().getAcctOrgId());
        QFilter colObjQf = new QFilter("colobj", "=", "resource");
        QFilter appNumQf = new QFilter("appnum", "=", appNum);

        DynamicObjectCollection collectReports = QueryServiceHelper.query("cad_colreport", "coldate", new QFilter[]{orgQf, colObjQf, appNumQf}, "coldate desc", 1);
        //没有归集报告时视为已修改
        if (collectReports != null && collectReports.size() > 0) {
            //存在归集报告，比较最近一次归集时间和方案修改时间
            return collectReports.get(0).getDate("coldate").compareTo(modifyTime) <= 0;
        }
        return true;
    }

    /**
     * 目标单中存在的，当前成本中心、核算组织、成本账簿已经归集的资源数据，指定工单时按工单过滤
     */
    private DataSet getExistsResourceUseBill(Long org, Long costAccount, List<Long> methodCostCenters, List<Long> manuOrgs, List<Long> mftOrderEntryIds, Map<String, String> configRuleMappingMap, String srcBillType, String entityId, String appNum, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
        //未指定工单时按常规条件查询
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            return getExistsResourceUseBill(org, costAccount, methodCostCenters, manuOrgs, srcBillType, entityId, appNum, collectParamMap, configId, allCollconfigIds);
        } else {
            //方案未映射工单字段时无法按工单过滤
            if (CadEmptyUtils.isEmpty(configRuleMappingMap.get("probill"))) {
                return null;
            }
            QFilter orgQf = new QFilter("org", "in", org);
            // Records saved with cost account 0 match as well as those of the requested account.
            orgQf.and("costaccount", "in", new Long[]{costAccount, 0L});
            if (allCollconfigIds != null) {
                orgQf.and("collconfig", "not in", allCollconfigIds);
            } else {
                orgQf.and("collconfig", "=", configId);
                orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
            }
            QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
            QFilter sourceBillQf = new QFilter("entryentity.costobject.probill", "in", mftOrderEntryIds);
            QFilter appnumQf = new QFilter("appnum", "=", appNum);
            QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, costAccount, "bookdate", appNum, null);
            QFilter vouchertype = new QFilter("vouchertype", "=", " ");
            return QueryServiceHelper.queryDataSet("ResourceTransferAction_getExistsResourceUseBill", entityId, "id,srcbillid,srcentryid,nsrcauditdate",
                    new QFilter[]{orgQf, costObjectQf, sourceBillQf, bookDateQf, appnumQf, vouchertype}, "id desc");
        }
    }

    /**
     * 目标单中存在的，当前成本中心、核算组织、成本账簿已经归集的资源数据
     *
     * @param org               核算组织
     * @param costAccount       成本账簿
     * @param methodCostCenters 成本中心
     * @param manuOrgs          生产组织
     * @param srcBillType       源单类型
     * @param entityId          目标单类型
     * @param appNum            应用编码
     * @param collectParamMap   归集参数
     */
    protected DataSet getExistsResourceUseBill(Long org, Long costAccount, List<Long> methodCostCenters, List<Long> manuOrgs, String srcBillType, String entityId, String appNum, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
        QFilter orgQf = new QFilter("org", "in", org);
        orgQf.and("costaccount", "in", new Long[]{costAccount, 0L});
        if (allCollconfigIds != null) {
            orgQf.and("collconfig", "not in", allCollconfigIds);
        } else {
            orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
            orgQf.and(new QFilter("collconfig", "=", configId));
        }
        QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);

        QFilter vouchertype = new QFilter("vouchertype", "=", " ");
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            orgQf.and(new QFilter("manuorg", "in", manuOrgs));
        }
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, costAccount, "bookdate", appNum, null);
        // The collect window narrows the import book-date scope only when both startDate and
        // endDate are present; if either is missing, the scope stays as it is.
        if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null) {
            QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
            bookDateQf.and(collectTimeQFilter);
        }
        return QueryServiceHelper.queryDataSet("ResourceTransferAction_getExistsResourceUseBill", entityId, "id,srcbillid,srcentryid,nsrcauditdate",
                new QFilter[]{orgQf, costObjectQf, bookDateQf, appnumQf, vouchertype}, "id desc");
    }
}
