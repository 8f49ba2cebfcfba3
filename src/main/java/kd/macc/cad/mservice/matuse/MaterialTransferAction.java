/*
 * Gathers material-consumption source bills into target cost bills. For the "eca" app it runs a
 * transfer engine once for each cost account and period and merges the results into the shared
 * MatUseContext. For other apps it loads the valid collection configuration schemes and first
 * deletes target bills left by schemes outside that set. It then walks the schemes grouped by
 * source bill: it queries source entries, drops entries whose existing target rows are unchanged,
 * splits the rest into batches, transfers each batch and runs the app-specific IMatUseAction chain
 * on it. Per-scheme state (existing target bills, existing bill numbers, new bills,
 * source-to-target map) lives in the context, is cleared before each scheme, and whatever existing
 * bills remain after the chain runs are deleted along with their allocation bills.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.engine.IBillTransfer;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Overrides doExecute of AbstractMatUseAction and uses the instance fields below as state shared
 * between doExecute and its helpers, so one instance carries one collection run's configuration.
 */
public class MaterialTransferAction extends AbstractMatUseAction {
  private static final Log logger = LogFactory.getLog(MaterialTransferAction.class);

  /**
   * Select-list fragments that begin with a comma, so each can be appended straight onto an
   * existing comma-separated field list without extra joining logic.
   */
  private static final String MFTORDER_SELECTFIELDS =
      ",treeentryentity.id AS nodeId, treeentryentity.pid AS pnodeId,"
          + "treeentryentity.producttype AS producttype,treeentryentity.auxproperty AS auxpty,"
          + "transactiontype.isprocedure AS isprocedure,transactiontype.isrework AS isrework,"
          + "treeentryentity.planstatus AS planstatus,treeentryentity.bizstatus AS bizstatus,"
          + "treeentryentity.taskstatus AS taskstatus,treeentryentity.closetime AS closetime";
  private static final String MFTMANUBILL_SELECTFIELDS =
      ",billentry.manubill AS manubill,billentry.manuentry AS manuentry";
  private static final String IMPRODUCEBILL_SELECTFIELDS = ",invscheme.number invschemenum";
  private static final String PROCESSREPORTBILL_SELECTFIELDS =
      ",sumentry.repsubentryentity.id as sonid,sumentry.repsubentryentity.seq as sonseq";

  /**
   * Replaced by a fresh context at the start of the non-eca path; its param carries org, cost
   * account, manufacturing orgs, cost centers, target entity and app number into the source
   * filters, the select-field builder and the bill transfer.
   */
  private CollConifgContext configContext = new CollConifgContext();

  /**
   * Cached scheme list: getValidCollConfigList returns this list unchanged whenever it is
   * non-empty, so a second run on the same instance reuses the schemes loaded by the first.
   */
  private List<DynamicObject> collConfigList = new ArrayList<>();

  private CollConfigFilterService filterService;
  private CollConfigMappingService mappingService;
  private CostCenterRelationService costCenterRelationService;

  @Override
  protected void doExecute() {
    MatUseContext context = getMatUseContext();
    MatUseArgs collectionArgs = context.getMatUseArgs();
    String appNum = context.getMatUseArgs().getAppNum();

    // 查询成本账簿与当前期间
    Map<Long, Long> costAccountPeriodMap = collectionArgs.getCostAccountPeriodMap();

    CollectReport collectReport = context.getCollectReport();
    // 生产组织
    List<Long> manuOrgs = collectionArgs.getManuOrgs();

    // Defaults to an empty array rather than null, so the engine and CollConifgParam receive an
    // array even when no manufacturing org was chosen.
    Long[] manuOrgIds = new Long[0];
    if (!CadEmptyUtils.isEmpty(manuOrgs)) {
      manuOrgIds = manuOrgs.toArray(new Long[0]);
    }
    TransferResult transferResult = null;
    // The eca path builds no batches and runs no action chain; it stores the engine's
    // source-to-target result in the context for later steps to use.
    if ("eca".equals(appNum)) {
      logger.info("服务成本");
      refreshProgress(
          ResManager.loadKDString(
              "开始字段映射方案转换。", "MaterialTransferAction_19", "macc-cad-mservice", new Object[0]),
          2,
          10,
          true);

      // Manufacturing orgs are discarded for this path, so each engine build filters only by
      // accounting org, cost account, period and cost centers.
      manuOrgIds = new Long[0];
      logger.info("成本账簿与当前期间：{}", costAccountPeriodMap);
      for (Entry<Long, Long> costAccountPeriod : costAccountPeriodMap.entrySet()) {
        logger.info("当前成本账簿与期间：{}", costAccountPeriod);
        // Writes the current cost account back into the shared args, so anything reading the args
        // during this iteration sees the account being processed, not the one passed in.
        collectionArgs.setCostAccountId(costAccountPeriod.getKey());

        CollConfigEngine configEngine =
            CollConfigEngine.buildEngine(
                collectionArgs.getAcctOrgId(),
                costAccountPeriod.getKey(),
                costAccountPeriod.getValue(),
                manuOrgIds,
                collectionArgs.getCostCenterIds().toArray(new Long[0]),
                "aca_matalloc",
                context.getAcctOrgObjRules(),
                collectionArgs.getAppNum());

        // 服务成本直接将转换引擎的执行结果存入上下文MatUseContext的configSrcAndTargetBillsMap中
        transferResult =
            configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap =
            transferResult.getConfigSrcAndTargetBillMap();
        logger.info("configSrcAndTargetBillsMap的大小：{}", configSrcAndTargetBillsMap.size());
        // putAll stores the inner maps by reference, so the mismatched-account removals done by
        // dealCostAccountInfo right after also disappear from the context copy; a scheme key
        // returned for two accounts keeps only the later account's map.
        context.getConfigSrcAndTargetBillsMap().putAll(configSrcAndTargetBillsMap);
        context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
        context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
        // 移除核算组织、成本账簿、币别与当前成本账簿信息不一致的源单
        dealCostAccountInfo(collectionArgs.getOrgCostAccountList(), configSrcAndTargetBillsMap);
      }
    } else {
      // The chain depends on appNum; an app with no case gets an empty list, and its batches are
      // transferred but no follow-up action runs.
      List<IMatUseAction> matUseActions = initializeActions(appNum);
      // 构建上下文对象
      configContext = new CollConifgContext();
      CollConifgParam param = new CollConifgParam();
      param.setAppnum(collectionArgs.getAppNum());
      // 设置到入参属性对象中
      param.setCalOrgId(collectionArgs.getAcctOrgId());
      param.setCostAccountId(collectionArgs.getCostAccountId());
      param.setManuOrgIds(manuOrgIds);
      param.setCostCenterIds(collectionArgs.getCostCenterIds().toArray(new Long[0]));
      param.setTargetEntity(collectionArgs.getEntityId());
      configContext.setParam(param);
      // Seeded with 0 and handed to the scheme lookup; delHistoryCollConfigData later uses the
      // same set as a "collconfig not in" filter, so target bills whose scheme is 0 are never
      // treated as history and deleted.
      Set<Long> allCollconfigIds = new HashSet<>(10);
      allCollconfigIds.add(0L);
      this.collConfigList =
          getValidCollConfigList(context, collectionArgs.getEntityId(), allCollconfigIds);
      // With no valid scheme, nothing is queried or deleted, and execution goes straight to the
      // final progress update and context clearing.
      if (!CadEmptyUtils.isEmpty(collConfigList)) {
        this.mappingService = new CollConfigMappingService();
        this.filterService = new CollConfigFilterService();
        this.costCenterRelationService = new CostCenterRelationService();
        // 获取字段映射
        Map<Long, Map<String, String>> collConfigMappingMap =
            this.mappingService.getCollConfigMappingMap(collConfigList);
        // 获取值转换
        Map<Long, Map<String, String>> collSelectValueMappingMap =
            this.mappingService.getCollSelectValueMappingMap(collConfigList);
        // 获取规则映射
        Map<Long, Map<String, String>> collConfigRuleMappingMap =
            mappingService.getCollConfigRuleMappingMap(collConfigList);
        // 获取过滤条件：通用过滤条件+方案中配置的
        Map<Long, List<QFilter>> collConfigFilterMap =
            filterService.getCollConfigFilterMap(collConfigList);
        // 导入时间范围 开始日期与结束日期
        List<Map<String, Date>> importScopeDate =
            getImportScopeDate(
                context.getMatUseArgs().getAcctOrgId(),
                context.getMatUseArgs().getCostAccountId(),
                context.getMatUseArgs().getAppNum());
        // 成本中心 对应的数据来源
        Map<String, List<DynamicObject>> costCenterSourceDataMap =
            costCenterRelationService.getCostCenterSourceDataMap(
                context.getMatUseArgs().getCostCenterIds().toArray(new Long[0]), importScopeDate);
        // The cost-center source data is stored on the context before any transfer, because the
        // transfer reads it from configContext rather than from the arguments.
        this.configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
        // 数据来源key：字段与id结构的map集合
        Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
        // Regroups keys of the form type@id into type to a set of ids; for example "t@1001" and
        // "t@1002" give t mapped to {1001, 1002}. A key with no "@" is skipped, and a non-numeric
        // id part makes Long.parseLong throw.
        costCenterSourceDataMap.forEach(
            (ccs, obj) -> {
              String[] srcDataStr = ccs.split("@");
              if (srcDataStr.length < 2) {
                return;
              }
              String sourceType = srcDataStr[0];
              Long sourceData = Long.parseLong(srcDataStr[1]);
              costCentersourceTypeDataMap
                  .computeIfAbsent(sourceType, p -> new HashSet<>(10))
                  .add(sourceData);
            });

        // 判断是否是老用户，老用户才需要考虑归集范围参数
        Boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();
        // 判断源单 和 归集单据类型是否在指定控制范围内
        // 归集范围：归集的数据源单的处理范围
        Map<String, List<Long>> billRangeMap =
            isOldUserForSysParamBizRange
                ? getBillRangeMap(
                    context.getMatUseArgs().getAcctOrgId(),
                    context.getMatUseArgs().getCostCenterIds(),
                    collectionArgs.getEntityId(),
                    context.getMatUseArgs().getAppNum(),
                    collectReport)
                : null;

        // Mapping maps are published into the context so the actions in the chain can read the
        // field and rule mappings of the scheme they are handling.
        context.getCollConfigMappingMap().putAll(collConfigMappingMap);
        context.getCollConfigRuleMappingMap().putAll(collConfigRuleMappingMap);

        // 归集报告控制开关： true： 归集报告强制关闭；false 归集报告不管
        boolean disableCollectReport = CollectReportHelper.disableCollectReport();

        // 删除历史归集的数据
        delHistoryCollConfigData(
            collConfigList, collectionArgs, collConfigRuleMappingMap, allCollconfigIds);
        // Groups schemes that share a source bill and calculation method, for example two schemes
        // on the same source with different methods land in separate groups; for pct the method is
        // left out, so all schemes on one source share a group.
        Map<String, List<DynamicObject>> souCollConfigsMap = Maps.newHashMapWithExpectedSize(10);
        for (DynamicObject config : collConfigList) {
          String sourcebill = config.getString("sourcebill.id") + "@" + config.getString("calmethod");
          if ("pct".equals(appNum)) {
            sourcebill = config.getString("sourcebill.id");
          }
          souCollConfigsMap.computeIfAbsent(sourcebill, t -> new ArrayList<>()).add(config);
        }
        // Last month's collected source entries are read from the target bill type of the first
        // scheme, so this assumes every scheme in the list writes to the same target entity.
        final Set<Long> lastSourceEntryIds =
            getlastMonthSourceEntryIds(collConfigList.get(0).getString("costbill.id"));

        context.setLastSourceEntryIds(lastSourceEntryIds);
        // Rows per batch come from a background parameter, falling back to 50000 when it is not
        // set.
        int batchSize = CadBgParamUtils.getCadParamForInt("matUseCollBatch", 50000); // 默认50000条分批

        for (List<DynamicObject> cofigList : souCollConfigsMap.values()) {
          // A non-null set tells later steps that several schemes share this source, so source
          // entries already collected by an earlier scheme can be recognized; a single-scheme
          // group gets null and no tracking is done.
          if (cofigList.size() > 1) {
            // 当同一源单设置多个方案的时候，记录已归集的源单分录id
            getMatUseContext().setSourceEntryIds(new HashSet<>());
          } else {
            getMatUseContext().setSourceEntryIds(null);
          }

          // A one-element array lets the lambda count the schemes handled so far in this group,
          // which decides below whether the tracking set needs refreshing for the next scheme.
          int[] execIndex = new int[] {0};
          cofigList.forEach(
              config -> {
                execIndex[0]++;
                // 获取目标单已有的归集结果 每个方案归集前清空
                // 已有目标单数据
                getMatUseContext().getIdEntryIdCompleteMap().clear();
                // 已存在的分录,用于判断是否是更新还是新增
                getMatUseContext().getExistBillNos().clear();
                // 已生成的目标单 收集- 保存
                getMatUseContext().getNewBillList().clear();
                long configId = config.getLong("id");
                String targetBillEntity = config.getString("costbill.id");

                String sourceBillEntity = config.getString("sourcebill.id");
                // Passing null for the id set selects this scheme's own bills, filtered on
                // collconfig equal to the scheme id and on the source bill type.
                DataSet existsMatUseBill =
                    this.getExistsMatUseBill(
                        collectionArgs.getAcctOrgId(),
                        collectionArgs.getCostAccountId(),
                        collectionArgs.getCostCenterIds(),
                        collectionArgs.getManuOrgs(),
                        collectionArgs.getMftOrderEntryIds(),
                        collConfigRuleMappingMap.get(config.getLong("id")),
                        sourceBillEntity,
                        targetBillEntity,
                        collectionArgs.getAppNum(),
                        collectionArgs.getCollectParamMap(),
                        config.getLong("id"),
                        null);
                // The entry name is the prefix of any dotted mapped field, for example
                // "billentry.material" gives "billentry"; if mappings span several entries, the
                // last one visited in the map's iteration order wins.
                String entryEntityName = "";
                Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
                if (!CadEmptyUtils.isEmpty(fieldMappingMap)) {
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
                Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
                Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);

                // Range checks apply only to older users, outside pct, and when the range map
                // lacks the "norange" marker; a source bill missing from the map or mapped to no
                // cost centers skips the scheme with only a log line.
                if (isOldUserForSysParamBizRange
                    && !"pct".equals(configContext.getParam().getAppnum())
                    && billRangeMap != null
                    && !billRangeMap.containsKey("norange")) {
                  // 源单类型是否在 归集范围中
                  if (!billRangeMap.containsKey(sourceBillEntity)) {
                    logger.info("源单：【" + sourceBillEntity + "】，不在目标单【" + targetBillEntity + "】设置的归集单据范围内");
                    return;
                  }
                  List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                  if (CadEmptyUtils.isEmpty(ccsIds)) {
                    logger.info(
                        "源单：【"
                            + sourceBillEntity
                            + "】，目标单【"
                            + targetBillEntity
                            + "】，没有需要归集的成本中心");
                    return;
                  }
                  // Narrows the shared param to the cost centers allowed for this source bill, and
                  // the source filter built just below uses that narrowed list.
                  configContext.getParam().setCostCenterIds(ccsIds.toArray(new Long[0]));
                }
                // 源单过滤条件
                List<QFilter> collConfigFilter =
                    ImportServiceHelper.getSrcQFilters(
                        configContext.getParam().getCalOrgId(),
                        Arrays.asList(configContext.getParam().getCostCenterIds()),
                        Arrays.asList(configContext.getParam().getManuOrgIds()),
                        config,
                        collConfigFilterMap,
                        fieldMappingMap,
                        selectValueMappingMap,
                        costCentersourceTypeDataMap,
                        collectionArgs.getMftOrderEntryIds(),
                        collectionArgs.getCollectParamMap(),
                        configContext.getParam().getCostAccountId(),
                        configContext.getParam().getCurPeriodId(),
                        configContext.getParam().getAppnum(),
                        configContext.getConfigProEntryIdWorkCenterMap(),
                        collectReport);

                String selectFields =
                    CollectEngineHelper.getSrcSelectFields(
                        config, fieldMappingMap, ruleMappingMap, configContext);
                // A scheme without usable field mappings returns early, so it gets no transfer, no
                // action run and no deletion of its existing bills.
                if (CadEmptyUtils.isEmpty(selectFields)) {
                  // 没有配置有效的字段映射关系
                  return;
                }
                logger.info("查询源单过滤条件：{}", collConfigFilter);
                // For example "billentry" becomes "billentry.id"; this exact string is the DataSet
                // column name used for the join, the unchanged-entry filter, the batch split and
                // the per-batch query.
                if (!CadEmptyUtils.isEmpty(entryEntityName)) {
                  entryEntityName = entryEntityName.concat(".id");
                }

                // This light query fetches only the header id, the audit date under the alias
                // auditdate and the entry id; full fields are loaded later, one batch at a time.
                String selectField =
                    "id,"
                        + configContext.getParam().getSrcAuditDateField()
                        + " AS auditdate,"
                        + entryEntityName;

                DataSet sourceBills =
                    QueryServiceHelper.queryDataSet(
                        "MaterialTransferAction_doExecute",
                        sourceBillEntity,
                        selectField,
                        collConfigFilter.toArray(new QFilter[0]),
                        "id desc");

                logger.info("差量归集判断:归集报告开启状态{}", disableCollectReport);
                // Returns batches of source entry ids that still need transferring, after removing
                // entries whose target rows are unchanged; as a side effect it fills the context
                // with this scheme's existing target bills.
                List<List<Long>> partitionIds =
                    dealExistsBill(
                        sourceBills,
                        existsMatUseBill,
                        entryEntityName,
                        config,
                        disableCollectReport,
                        targetBillEntity,
                        batchSize);
                logger.info(
                    "材料耗用归集分批：方案编号：{}，分批id结束，共:{}批",
                    config.getString("number"),
                    partitionIds.size());
                // Each batch is logged as "batch i+1 of n" in the collect report, so the count
                // shown starts at 1 while the log line below prints the zero-based index.
                for (int i = 0; i < partitionIds.size(); i++) {
                  context
                      .getCollectReport()
                      .logReportDetail(
                          String.format(
                              ResManager.loadKDString(
                                  "归集配置方案【%s】分批处理",
                                  "MaterialTransferAction_24", "macc-cad-mservice", new Object[0]),
                              config.getString("number")));
                  context
                      .getCollectReport()
                      .logCheckDesc(
                          String.format(
                              ResManager.loadKDString(
                                  "当前第%1$s批，共%2$s批。",
                                  "MaterialTransferAction_26", "macc-cad-mservice", new Object[0]),
                              i + 1,
                              partitionIds.size()));
                  // 新增的目标单集合
                  getMatUseContext().getNewBillList().clear();
                  // Both lists are cleared per batch, so the actions see only the new bills and
                  // source-to-target pairs produced from this batch.
                  getMatUseContext().getConfigSrcAndTargetBillsMap().clear();
                  long start = TimeServiceHelper.now().getTime();
                  List<Long> entryIdList = partitionIds.get(i);
                  logger.info(
                      "材料耗用归集分批：开始分批作业:第{}批，单据数量{}", i, entryIdList.size());
                  if (!CadEmptyUtils.isEmpty(entryIdList)) {
                    // Loads full rows only for this batch's entry ids, which keeps the number of
                    // loaded rows per query bounded by the batch size.
                    QFilter entryIdQf = new QFilter(entryEntityName, "in", entryIdList);
                    DynamicObjectCollection resResults =
                        QueryServiceHelper.query(
                            sourceBillEntity, selectFields, new QFilter[] {entryIdQf});
                    // 物料属性映射-提前将物料属性数据查询并成功放到对应的key中
                    MaterialPropHelper.queryMaterialPropAndSet(resResults, selectFields);
                    // 执行转换
                    IBillTransfer billTransfer =
                        IBillTransfer.getTransferInstance(
                            collectionArgs.getEntityId(), collectionArgs.getAppNum());
                    // The transfer instance is chosen from the target entity and app number, and
                    // the transfer reads the scheme and the shared configContext.
                    BillTransferResult result =
                        billTransfer.doTransfer(
                            resResults.toArray(new DynamicObject[0]), config, configContext);
                    logger.info(
                        "材料耗用归集分批：转换结果：{},耗时:{}",
                        context.getConfigSrcAndTargetBillsMap().size(),
                        TimeServiceHelper.now().getTime() - start);
                    // Keyed by scheme, so the actions find this batch's source-to-target pairs
                    // under the scheme being processed.
                    context
                        .getConfigSrcAndTargetBillsMap()
                        .put(config, result.getSrcAndTargetBillsMap());
                    // Actions run in the order initializeActions added them, each getting the same
                    // context before execute.
                    for (IMatUseAction matUseAction : matUseActions) {
                      long actionTime = System.currentTimeMillis();
                      matUseAction.setContext(context);
                      matUseAction.execute();
                      logger.info(
                          "材料耗用归集分批：材料耗用归集引入-action：{},耗时：{}ms",
                          matUseAction.getClass().getSimpleName(),
                          (System.currentTimeMillis() - actionTime));
                    }
                    long end = TimeServiceHelper.now().getTime();
                    logger.info("材料耗用归集分批：第{}批作业结束,耗时：{}", i, end - start);
                  }
                }

                // 如果分批数据为空，则执行一次各action
                if (CadEmptyUtils.isEmpty(partitionIds)) {
                  // 新增的目标单集合
                  getMatUseContext().getNewBillList().clear();

                  // With no batches, the chain still runs once over empty new-bill and
                  // source-to-target collections.
                  getMatUseContext().getConfigSrcAndTargetBillsMap().clear();
                  for (IMatUseAction matUseAction : matUseActions) {
                    long actionTime = System.currentTimeMillis();
                    matUseAction.setContext(context);
                    matUseAction.execute();
                    logger.info(
                        "材料耗用归集分批：材料耗用归集引入-action：{},耗时：{}ms",
                        matUseAction.getClass().getSimpleName(),
                        (System.currentTimeMillis() - actionTime));
                  }
                }

                String sourcebill = config.getString("sourcebill.id");
                // pct skips this report line and the cleanup; for other apps, existing target
                // bills still left in the shared map after the chain runs are deleted.
                if (!"pct".equals(appNum)) {
                  getMatUseContext()
                      .getCollectReport()
                      .logReportDetail(
                          String.format(
                              ResManager.loadKDString(
                                  "归集配置方案“%s”,数据处理完成。",
                                  "MaterialTransferAction_20",
                                  "macc-cad-mservice",
                                  new Object[0]),
                              config.getString("number")));
                  int delNum =
                      deleteMaterialBillForNoSrource(
                          getMatUseContext().getIdEntryIdCompleteMap(),
                          sourcebill,
                          config.getString("number"));
                  // 删除单据多少条
                  getMatUseContext()
                      .getCollectReport()
                      .logCheckDesc(
                          String.format(
                              ResManager.loadKDString(
                                  "删除单据%s条。",
                                  "MaterialTransferAction_15",
                                  "macc-cad-mservice",
                                  new Object[0]),
                              delNum));
                }
                // Runs only in multi-scheme groups and not after the last scheme; for three
                // schemes it runs after the first and second. It re-reads this scheme's target
                // bills and adds their source entry ids to the tracking set.
                if (getMatUseContext().getSourceEntryIds() != null
                    && execIndex[0] < cofigList.size()) {
                  DataSet existUseBill =
                      this.getExistsMatUseBill(
                          collectionArgs.getAcctOrgId(),
                          collectionArgs.getCostAccountId(),
                          collectionArgs.getCostCenterIds(),
                          collectionArgs.getManuOrgs(),
                          collectionArgs.getMftOrderEntryIds(),
                          collConfigRuleMappingMap.get(config.getLong("id")),
                          sourceBillEntity,
                          targetBillEntity,
                          collectionArgs.getAppNum(),
                          collectionArgs.getCollectParamMap(),
                          config.getLong("id"),
                          null);
                  Set<Long> sourceEntryIds = getMatUseContext().getSourceEntryIds();
                  if (existUseBill != null) {
                    // When the merged source entry column exists, a computed column takes
                    // msourcebillentryid when it is above 0 and otherwise the plain
                    // sourcebillentryid, so merged rows count under their merged source entry.
                    if (existUseBill.getRowMeta().getFieldIndex("msourcebillentryid", false) > 0) {
                      List<String> fields =
                          new ArrayList<>(Arrays.asList(existUseBill.getRowMeta().getFieldNames()));
                      fields.remove("sourcebillentryid");
                      fields.add(
                          "case when msourcebillentryid>0 then msourcebillentryid else sourcebillentryid end sourcebillentryid");
                      existUseBill = existUseBill.select(fields.toArray(new String[fields.size()]));
                    }
                    for (Row row : existUseBill) {
                      sourceEntryIds.add(row.getLong("sourcebillentryid"));
                    }
                  }
                }
              });
        }
      }
      // A progress value of -1 with the flag false reports the run as finished once all groups are
      // done.
      refreshProgress(
          ResManager.loadKDString(
              "操作完成，归集结束。", "MaterialTransferAction_21", "macc-cad-mservice", new Object[0]),
          -1,
          0,
          false);
      // 清空本次归集的
      getMatUseContext().getIdEntryIdCompleteMap().clear();
      // 已存在的分录,用于判断是否是更新还是新增
      getMatUseContext().getExistBillNos().clear();

      // 已生成的目标单 收集 - 保存
      getMatUseContext().getNewBillList().clear();
      // The context's per-scheme collections are emptied at the end so no bills or mappings from
      // this run stay held by the context.
      getMatUseContext().getConfigSrcAndTargetBillsMap().clear();
    }
  }
  /**
   * 差量归集：剔除未改变的源单分录，并按源单分录id分批
   */
  protected List<List<Long>> dealExistsBill(
      DataSet sourceBills,
      DataSet existsMatUseBill,
      String entryEntityName,
      DynamicObject config,
      boolean disableCollectReport,
      String targetBillEntity,
      int batchSize) {
    // Unchanged entries are dropped only while the collect report is enabled; when it is disabled,
    // every queried source entry goes to the batches.
    long diffTime = System.currentTimeMillis();
    if (!disableCollectReport) {
      boolean isChanged = checkConfigChanged(config, targetBillEntity);
      logger.info(
          "差量归集判断:成本归集配置方案:{},改变状态:{}", config.getString("number"), isChanged);
      // A changed scheme or an empty set of existing bills skips the comparison. Otherwise copies
      // are joined on entry id equal to sourcebillentryid and on auditdate equal to nsrcauditdate,
      // leaving the originals free for the filters below.
      if (!isChanged && existsMatUseBill != null && !existsMatUseBill.isEmpty()) {
        // 源单分录id与审核日期均未改变的数据
        DataSet notChangeDs =
            sourceBills
                .copy()
                .join(existsMatUseBill.copy(), JoinType.INNER)
                .on(entryEntityName, "sourcebillentryid")
                .on("auditdate", "nsrcauditdate")
                .select(new String[] {entryEntityName}, new String[] {"id as matUseId"})
                .finish();
        // For example, entry 501 audited on the same date its target bill 9001 recorded is removed
        // from the sources and 9001 from the existing bills, so 501 is not re-transferred and 9001
        // is not deleted later.
        if (notChangeDs != null && !notChangeDs.isEmpty()) {
          Set<Long> sourceEntryIds = new HashSet<>(512);
          Set<Long> targetIds = new HashSet<>(512);
          for (Row notChangeD : notChangeDs) {
            sourceEntryIds.add(notChangeD.getLong(entryEntityName));
            targetIds.add(notChangeD.getLong("matUseId"));
          }
          logger.info(
              "差量归集判断：方案：{}有{}条分录数据未改变，剔除",
              config.getString("number"),
              sourceEntryIds.size());
          if (!sourceEntryIds.isEmpty()) {
            String finalEntryEntityName = entryEntityName;
            sourceBills =
                sourceBills.filter(
                    new FilterFunction() {
                      @Override
                      public boolean test(Row row) {
                        return !sourceEntryIds.contains(row.getLong(finalEntryEntityName));
                      }
                    });
          }
          if (!targetIds.isEmpty()) {
            existsMatUseBill =
                existsMatUseBill.filter(
                    new FilterFunction() {
                      @Override
                      public boolean test(Row row) {
                        return !targetIds.contains(row.getLong("id"));
                      }
                    });
          }
        }
      }
    }
    logger.info("差量归集判断：差量处理,耗时：{}ms", (System.currentTimeMillis() - diffTime));
    // The map is filled only when empty; doExecute clears it before each scheme, so this loads
    // exactly the current scheme's remaining existing bills and records their bill numbers.
    if (getMatUseContext().getIdEntryIdCompleteMap().isEmpty()) {
      // 获取目标单已有的归集结果
      Map<String, DynamicObject> existsEntryIdCompleteMap =
          groupEntryIdCompleteMap(existsMatUseBill, getMatUseContext().getExistBillNos());
      if (!CadEmptyUtils.isEmpty(existsEntryIdCompleteMap)) {
        // 已生成目标的单据,防止重复生成
        getMatUseContext().getIdEntryIdCompleteMap().putAll(existsEntryIdCompleteMap);
      }
    }
    // 根据源单分录ID 对结果进行分批处理
    return BatchUtils.batchDataByEntryId(sourceBills, batchSize, entryEntityName);
  }
  /**
   * 收集上月已归集源单的分录ID集合
   */
  protected Set<Long> getlastMonthSourceEntryIds(String entityId) {
    // Returns an empty set when the background parameter is not 1, when no collection start date
    // exists, or when the computed range is empty.
    Set<Long> ids = Sets.newHashSetWithExpectedSize(10);
    if (1
        != CadBgParamUtils.getScmParamForInt(
            "matcollectlastck", 1)) { // 参数默认为1，否则不收集
      return ids;
    }
    MatUseArgs collectionArgs = this.getMatUseContext().getMatUseArgs();
    // 获取 当前归集期间的开始日期
    List<Map<String, Date>> listDateMap =
        SysParamHelper.getImportScopeDate(
            collectionArgs.getAcctOrgId(), 0L, collectionArgs.getAppNum());
    if (CadEmptyUtils.isEmpty(listDateMap) || listDateMap.get(0).get("start") == null) {
      return ids;
    }
    // The range runs from one month before the collection start to the day before it; a start on
    // the first of a month yields the whole previous calendar month.
    Date colStartDate = listDateMap.get(0).get("start");
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(colStartDate);
    calendar.add(Calendar.MONTH, -1);
    Date startDate = calendar.getTime();
    // 结束日期设置为当前归集开始日期前一天
    calendar.setTime(colStartDate);
    calendar.add(Calendar.DAY_OF_MONTH, -1);
    Date endDate = calendar.getTime();
    if (startDate.after(endDate)) {
      return ids;
    }
    // Cost account 0 is included alongside the current account, so bills saved without an account
    // also count as last month's collection.
    QFilter orgQf = new QFilter("org", "=", collectionArgs.getAcctOrgId());
    orgQf.and(
        new QFilter(
            "costaccount", "in", new Long[] {Long.valueOf(0L), collectionArgs.getCostAccountId()}));
    orgQf.and(new QFilter("costcenter", "in", collectionArgs.getCostCenterIds()));
    QFilter appnumQf = new QFilter("appnum", "=", collectionArgs.getAppNum());
    if (!CadEmptyUtils.isEmpty(collectionArgs.getManuOrgs())) {
      orgQf.and(new QFilter("manuorg", "in", collectionArgs.getManuOrgs()));
    }
    if (!CadEmptyUtils.isEmpty(collectionArgs.getMftOrderEntryIds())) {
      orgQf.and(
          new QFilter(
              "entryentity.costobject.probill", "in", collectionArgs.getMftOrderEntryIds()));
    }
    // 上次归集单据的日期在指定期间
    QFilter bookDateQf = new QFilter("bookdate", ">=", startDate);
    bookDateQf.and(new QFilter("bookdate", "<=", endDate));

    // Reads one row per target entry and keeps only the source entry id, so the result is a set of
    // ids with duplicates merged.
    DataSet ds =
        QueryServiceHelper.queryDataSet(
            "ExistsMatUseBill",
            entityId,
            "entryentity.sourcebillentryid sourcebillentryid",
            new QFilter[] {orgQf, bookDateQf, appnumQf},
            null);
    for (Row row : ds) {
      ids.add(row.getLong("sourcebillentryid"));
    }
    return ids;
  }
  /**
   * 删除不属于当前有效归集配置方案的历史归集单据
   *
   * @param collConfigList 归集配置方案
   */
  protected void delHistoryCollConfigData(
      List<DynamicObject> collConfigList,
      MatUseArgs collectionArgs,
      Map<Long, Map<String, String>> collConfigRuleMappingMap,
      Set<Long> allCollconfigIds) {
    // The query uses the first scheme's source and target, but with configId -1 and the id set the
    // source bill type is not filtered, so bills of any source whose scheme is outside the set
    // qualify.
    if (collConfigList.isEmpty()) {
      return;
    }
    DynamicObject config = collConfigList.get(0);
    String targetBillEntity = config.getString("costbill.id");

    String sourceBillEntity = config.getString("sourcebill.id");

    DataSet existsMatUseBill =
        this.getExistsMatUseBill(
            collectionArgs.getAcctOrgId(),
            collectionArgs.getCostAccountId(),
            collectionArgs.getCostCenterIds(),
            collectionArgs.getManuOrgs(),
            collectionArgs.getMftOrderEntryIds(),
            collConfigRuleMappingMap.get(config.getLong("id")),
            sourceBillEntity,
            targetBillEntity,
            collectionArgs.getAppNum(),
            collectionArgs.getCollectParamMap(),
            -1,
            allCollconfigIds);

    if (existsMatUseBill == null || existsMatUseBill.isEmpty()) {
      return;
    }

    // 获取目标单已有的归集结果
    Map<String, DynamicObject> existsEntryIdCompleteMap =
        groupEntryIdCompleteMap(existsMatUseBill, null);
    logger.info("需要删除的历史归集配置方案的单据数量：{}", existsEntryIdCompleteMap.size());
    if (!CadEmptyUtils.isEmpty(existsEntryIdCompleteMap)) {
      // The history bills go into the shared map that deleteMaterialBillForNoSrource empties by
      // deletion; doExecute clears the map again before the first scheme.
      getMatUseContext().getIdEntryIdCompleteMap().putAll(existsEntryIdCompleteMap);
    }
    // 删除无依据单据
    int delNum =
        deleteMaterialBillForNoSrource(
            getMatUseContext().getIdEntryIdCompleteMap(),
            null,
            ResManager.loadKDString(
                "历史方案", "MaterialTransferAction_22", "macc-cad-mservice", new Object[0]));
    // The report line carries the count of deleted target bills; the allocation-bill count is
    // logged inside the delete call.
    getMatUseContext()
        .getCollectReport()
        .logCheckDesc(
            String.format(
                ResManager.loadKDString(
                    "历史方案删除单据%s条。",
                    "MaterialTransferAction_23", "macc-cad-mservice", new Object[0]),
                delNum));
  }
  /**
   * 方案是否改变：无归集报告，或最近一次归集时间不晚于方案修改时间，视为已改变
   *
   * @param config
   * @param entityId 目标单
   */
  private boolean checkConfigChanged(DynamicObject config, String entityId) {
    // A missing target entity counts as changed, which makes dealExistsBill skip the comparison.
    if (kd.bos.util.StringUtils.isEmpty(entityId)) {
      return true;
    }
    Date modifyTime = config.getDate("modifytime");
    String appNum = config.getString("appnum");
    QFilter orgQf = new QFilter("org", "=", getMatUseContext().getMatUseArgs().getAcctOrgId());
    QFilter colObjQf = new QFilter("colobj", "=", "mat");
    QFilter appNumQf = new QFilter("appnum", "=", appNum);
    // Only the latest report for this org, material object and app is read, sorted by coldate
    // descending with a limit of 1.
    DynamicObjectCollection collectReports =
        QueryServiceHelper.query(
            "cad_colreport",
            "coldate",
            new QFilter[] {orgQf, colObjQf, appNumQf},
            "coldate desc",
            1);
    if (collectReports != null && collectReports.size() > 0) {
      // For example, a report at T1 and a scheme modified at T2 later than T1 counts as changed;
      // equal times also count as changed.
      return collectReports.get(0).getDate("coldate").compareTo(modifyTime) <= 0;
    }
    return true;
  }
  /**
   * 移除核算组织、成本账簿、币别与当前成本账簿信息不一致的源单
   */
  private void dealCostAccountInfo(
      List<Map<String, Object>> orgCostAccountList,
      Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap) {
    // Keys are built the same way on both sides, each field followed by "@", so accounting org 1,
    // cost account 2 and currency 3 give "1@2@3@".
    char splitSign = '@';
    Set<String> costAccountInfos = new HashSet<>(orgCostAccountList.size());
    List<String> needFields = new ArrayList<>(4);
    needFields.add("org");
    needFields.add("costaccountId");
    needFields.add("currencyId");
    for (Map<String, Object> orgCostAccount : orgCostAccountList) {
      StringBuilder sg = new StringBuilder();
      for (String needField : needFields) {
        sg.append(orgCostAccount.get(needField));
        sg.append(splitSign);
      }
      costAccountInfos.add(sg.toString());
    }
    needFields.clear();
    needFields.add("calorg");
    needFields.add("costaccount");
    needFields.add("localcurrency");
    for (Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBills :
        configSrcAndTargetBillsMap.entrySet()) {
      Map<DynamicObject, DynamicObject> srcAndTargetBills = configSrcAndTargetBills.getValue();
      Iterator<Entry<DynamicObject, DynamicObject>> it =
          srcAndTargetBills.entrySet().iterator();
      while (it.hasNext()) {
        DynamicObject srcBill = it.next().getKey();
        StringBuilder sg = new StringBuilder();
        for (String needField : needFields) {
          // A source bill missing one of the fields builds a shorter key that cannot match any
          // account key, so it is removed.
          if (srcBill.containsProperty(needField)) {
            sg.append(srcBill.getString(needField));
            sg.append(splitSign);
          }
        }
        if (!costAccountInfos.contains(sg.toString())) {
          logger.info("remove的内容为：{}", sg);
          // Removing through the iterator edits the inner map in place, which is the same map held
          // in the context.
          it.remove();
        }
      }
    }
  }

  public List<DynamicObject> getValidCollConfigList(
      MatUseContext context, String targetEntity, Set<Long> collconfigIds) {
    // Returns the cached list without querying when one is already loaded, ignoring the arguments.
    if (collConfigList != null && collConfigList.size() > 0) {
      return this.collConfigList;
    }

    List<DynamicObject> values = new ArrayList<>(context.getRulesMap().values());
    // 费用计算方式
    Set<String> calMethodTypes = new HashSet<>(10);
    // Rule keys are split on "@": a three-part key gives its second part and a four-part key its
    // third as the calculation method; for example "a@M@b" and "a@b@M@c" both give M, and other
    // lengths are ignored.
    for (Entry<String, DynamicObject> ruleMap : context.getRulesMap().entrySet()) {
      String key = ruleMap.getKey();
      String[] split = key.split("@");
      if (split.length == 3) {
        calMethodTypes.add(split[1]);
      } else if (split.length == 4) {
        calMethodTypes.add(split[2]);
      }
    }
    // 获取dimensionIds
    Set<Long> calcDimensionIds = new HashSet<>(10);
    // Dimension ids come from every rule value, and the scheme lookup is narrowed by both these
    // ids and the calculation methods.
    values.forEach(p -> calcDimensionIds.add(p.getLong("costcalcdimension")));
    return ImportServiceHelper.getCollConfigs(
        context.getMatUseArgs().getAcctOrgId(),
        context.getMatUseArgs().getCostAccountId(),
        calMethodTypes,
        calcDimensionIds,
        targetEntity,
        context.getMatUseArgs().getAppNum(),
        collconfigIds);
  }

  /**
   * 归集单据的范围，map的key为源单数据实体
   *
   * @param accountOrg 核算组织
   * @param costCenters 本次归集的成本中心
   * @param targetEntity 归集目标单据
   * @param appNum 应用编码
   * @param collectReport 归集报告
   */
  private Map<String, List<Long>> getBillRangeMap(
      Long accountOrg,
      List<Long> costCenters,
      String targetEntity,
      String appNum,
      CollectReport collectReport) {
    Map<String, List<Long>> billRangeMap = new HashMap<>(16);
    if (CadEmptyUtils.isEmpty(targetEntity)) {
      return billRangeMap;
    }
    // 归集范围参数
    switch (targetEntity) {
      // Planned output uses the plan range only for aca; every other app gets the "norange"
      // marker, which turns off the range check in doExecute.
      case "cad_plannedoutputbill":
        // 计划对象
        if ("aca".equals(appNum)) {
          // 计划归集范围
          billRangeMap =
              ImportServiceHelper.getInnerSys(
                  accountOrg, costCenters, "plancollectrange", appNum, collectReport);
        } else {
          // 不限制范围
          billRangeMap.put("norange", new ArrayList<>());
        }
        break;
      case "cad_factnedoutputbill":
        // 实际对象
        billRangeMap =
            ImportServiceHelper.getInnerSys(
                accountOrg, costCenters, "billrange", appNum, collectReport);
        break;
      // Both material collection targets share the same range parameter name.
      case "sca_matusecollect":
      case "aca_matusecollect":
        // 物料收集
        billRangeMap =
            ImportServiceHelper.getInnerSys(
                accountOrg, costCenters, "matcollectrange", appNum, collectReport);
        break;
      case "sca_resourceuse":
        // 资源对象
        billRangeMap =
            ImportServiceHelper.getInnerSys(
                accountOrg, costCenters, "resourcerange", appNum, collectReport);
        break;
      // Any target not listed here is unrestricted through the "norange" marker.
      default:
        billRangeMap.put("norange", new ArrayList<>());
    }

    return billRangeMap;
  }

  /**
   * 获取不参与归集的业务类型、库存方案等过滤条件
   *
   * @param sourceBillEntity 源单数据实体
   * @param collectReport 归集报告对象
   */
  private List<QFilter> getCollectParamsQFilter(
      String sourceBillEntity, CollectReport collectReport) {
    List<QFilter> collConfigFilter = new ArrayList<>(10);
    // A missing source entity yields an empty filter list, meaning nothing is excluded.
    if (CadEmptyUtils.isEmpty(sourceBillEntity)) {
      return collConfigFilter;
    }
    // For cost-object or planned-output targets fed by production orders, the excluded transaction
    // types are filtered out and also recorded on the collect report.
    if (("cad_costobject".equals(configContext.getParam().getTargetEntity())
            || "cad_plannedoutputbill".equals(configContext.getParam().getTargetEntity()))
        && ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity))) {
      // 【生产订单】排除不参与归集的业务类型
      Set<Long> notNeedCollectBillBizIdsForCo =
          SysParamHelper.getNotNeedCollectBillBizIds(
              configContext.getParam().getCalOrgId(),
              configContext.getParam().getTargetEntity(),
              sourceBillEntity,
              "bizsettingentry.transactiontype.fbasedataid.id",
              configContext.getParam().getAppnum());

      // 过滤指定的业务类型集合
      QFilter notCollRangeFilter = new QFilter("transactiontype", "not in", notNeedCollectBillBizIdsForCo);
      collConfigFilter.add(notCollRangeFilter);
      collectReport.setTransactionTypes(notNeedCollectBillBizIdsForCo);
    } else if ((("cad_factnedoutputbill".equals(configContext.getParam().getTargetEntity()))
            && ("im_mdc_mftmanuinbill".equals(sourceBillEntity)
                || "im_mdc_mftreturnbill".equals(sourceBillEntity)))
        || "im_mdc_omcmplinbill".equals(sourceBillEntity)) {
      // 【实际对象】<业务设置-业务类型/库存方案>
      Map<String, Set<Long>> notNeedCollectBillBizIdsMap =
          SysParamHelper.getNotNeedCollectBillBizIdsMap(
              configContext.getParam().getCalOrgId(),
              configContext.getParam().getTargetEntity(),
              sourceBillEntity,
              "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id",
              configContext.getParam().getAppnum());
      Set<Long> bizTypeIds =
          notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
      Set<Long> invSchemeIds =
          notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
      // 业务类型
      if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
        collectReport.setBizTypeIds(bizTypeIds);
        collConfigFilter.add(new QFilter("biztype", "not in", bizTypeIds));
      }
      // 库存方案
      if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
        collectReport.setInvSchemeIds(invSchemeIds);
        collConfigFilter.add(new QFilter("invscheme", "not in", invSchemeIds));
      }

    } else if ((("sca_matusecollect".equals(configContext.getParam().getTargetEntity()))
            || ("aca_matusecollect".equals(configContext.getParam().getTargetEntity())))
        && ("im_mdc_mftproorder".equals(sourceBillEntity)
            || "im_mdc_mftreturnorder".equals(sourceBillEntity))
        || ("im_mdc_mftfeedorder".equals(sourceBillEntity))
        || ("im_mdc_omoutbill".equals(sourceBillEntity))
        || ("im_mdc_omreturnbill".equals(sourceBillEntity))
        || ("im_mdc_omfeedbill".equals(sourceBillEntity))
        || "im_materialreqoutbill".equals(sourceBillEntity)) {
      // 材料耗用归集不参与归集的业务类型、库存方案
      Map<String, Set<Long>> notNeedCollectBillBizIdsMap =
          SysParamHelper.getNotNeedCollectBillBizIdsMap(
              configContext.getParam().getCalOrgId(),
              configContext.getParam().getTargetEntity(),
              sourceBillEntity,
              "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id",
              configContext.getParam().getAppnum());
      Set<Long> bizTypeIds =
          notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
      Set<Long> invSchemeIds =
          notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
      // 业务类型
      if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
        collectReport.setBizTypeIds(bizTypeIds);
        collConfigFilter.add(new QFilter("biztype", "not in", bizTypeIds));
      }
      // 库存方案
      if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
        collectReport.setInvSchemeIds(invSchemeIds);
        collConfigFilter.add(new QFilter("invscheme", "not in", invSchemeIds));
      }
    }
    return collConfigFilter;
  }

  /**
   * 按所选生产订单分录构造源单过滤条件
   *
   * @param mftOrderEntryIds 选择 的 生产订单分录ids
   * @param sourceBillEntity 单据类型
   */
  private QFilter dealHasOrderEntryId(List<Long> mftOrderEntryIds, String sourceBillEntity) {
    // An empty selection returns null, meaning no order-entry restriction; a source type not
    // listed also returns null.
    QFilter filter = null;
    if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
      return filter;
    }
    if ("om_mftorder".equals(sourceBillEntity) || "pom_mftorder".equals(sourceBillEntity)) {
      // 【生产订单】<分录内码in选择的生产订单分录>
      filter = new QFilter("treeentryentity.id", "in", mftOrderEntryIds);
    } else if ("im_mdc_mftmanuinbill".equals(sourceBillEntity)
        || "im_mdc_omcmplinbill".equals(sourceBillEntity)
        || "im_mdc_mftreturnbill".equals(sourceBillEntity)) {
      filter = new QFilter("billentry.manuentryid", "in", mftOrderEntryIds);
    } else if ("im_mdc_mftproorder".equals(sourceBillEntity)
        || "im_mdc_mftreturnorder".equals(sourceBillEntity)
        || "im_mdc_mftfeedorder".equals(sourceBillEntity)
        || "im_mdc_omoutbill".equals(sourceBillEntity)
        || "im_mdc_omreturnbill".equals(sourceBillEntity)
        || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
      filter = new QFilter("billentry.manuentryid", "in", mftOrderEntryIds);
    } else if ("sfc_processreportbill".equals(sourceBillEntity)
        || "sfc_reportresource_adjust".equals(sourceBillEntity)
        || "pom_mftorderreport".equals(sourceBillEntity)
        || "om_processreport".equals(sourceBillEntity)) {
      // This report stores the order entry id as text, so ids are converted, for example 1001
      // becomes "1001", before building the in-filter.
      if ("pom_mftorderreport".equals(sourceBillEntity)) {
        // 该单据的生产订单分录id字段为字符串
        List<String> entryStrIds = new ArrayList<>(mftOrderEntryIds.size());

        for (Long id : mftOrderEntryIds) {
          entryStrIds.add(String.valueOf(id));
        }
        filter = new QFilter("sumentry.mftentryid", "in", entryStrIds);
      } else {
        filter = new QFilter("sumentry.manufactureentryid", "in", mftOrderEntryIds);
      }
    }
    return filter;
  }

  // 初始化action
  private List<IMatUseAction> initializeActions(String appNum) {
    // The order of entries is the execution order in doExecute; CompletionSaveAction sits after
    // the import and allocation actions in every listed app.
    List<IMatUseAction> matUseActions = new ArrayList<>(10);
    switch (appNum) {
      case "sca":
        matUseActions.add(new MaterialImportDataConfigAction());
        matUseActions.add(new MaterialImportDataForFPConfigAction());
        matUseActions.add(new MaterialImportDataForCUConfigAction());
        matUseActions.add(new DealMaterialAllocBillAction());
        matUseActions.add(new CompletionSaveAction());
        matUseActions.add(new ScaMaterialWritCostChangeAction());
        break;
      case "aca":
        matUseActions.add(new MaterialImportDataConfigAction());
        matUseActions.add(new MaterialImportDataForFPConfigAction());
        matUseActions.add(new MaterialImportDataForPZConfigAction());
        matUseActions.add(new MaterialImportDataForFLConfigAction());
        matUseActions.add(new MaterialImportDataForCUConfigAction());
        matUseActions.add(new DealMaterialAllocBillAction());
        // 关联主键列
        matUseActions.add(new MatUseImportAddKeyColAction());
        matUseActions.add(new CompletionSaveAction());
        break;
      case "pct":
        matUseActions.add(new MaterialImportDataForWbsConfigAction());
        matUseActions.add(new MaterialImportDataForXmConfigAction());
        matUseActions.add(new MaterialImportPctMergeConfigAction());
        matUseActions.add(new MaterialImportPctAllocConfigAction());
        matUseActions.add(new CompletionSaveAction());
        matUseActions.add(new MaterialImportConfirmAllocAction());
        break;
      default:
        break;
    }
    return matUseActions;
  }
  /**
   * 删除单据
   *
   * @param idEntryIdCompleteMap 待删除的目标单
   * @param sourceBillEntity 源单据数据实体
   * @param configNumber 归集配置方案编号
   * @return 删除的单据数量
   */
  protected int deleteMaterialBillForNoSrource(
      Map<String, DynamicObject> idEntryIdCompleteMap,
      String sourceBillEntity,
      String configNumber) {
    // An empty map deletes nothing and returns 0 without writing report lines.
    if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)) {
      return 0;
    }
    String appNum = getMatUseContext().getMatUseArgs().getAppNum();
    Set<Long> deleteSrcData = new HashSet<>(10);
    Set<Long> matUseEntryIdSet = new HashSet<>(16);
    // Header ids are collected for the bill delete, and entry ids for finding the allocation bills
    // that reference these entries.
    for (Entry<String, DynamicObject> idEntryIdComplete : idEntryIdCompleteMap.entrySet()) {
      DynamicObject matUse = idEntryIdComplete.getValue();
      deleteSrcData.add(matUse.getLong("id"));
      DynamicObjectCollection entryentity = matUse.getDynamicObjectCollection("entryentity");
      for (DynamicObject row : entryentity) {
        matUseEntryIdSet.add(row.getLong("id"));
      }
    }

    getMatUseContext()
        .getCollectReport()
        .logReportDetail(
            String.format(
                ResManager.loadKDString(
                    "归集配置方案“%s”中，是否有需要删除的单据？",
                    "MaterialTransferAction_16", "macc-cad-mservice", new Object[0]),
                configNumber));
    // The entity comes from getEntity, so pct deletes from its own allocation entity, while
    // unknown apps fall back to the sca collection entity.
    DeleteServiceHelper.delete(
        EntityMetadataCache.getDataEntityType(getEntity(appNum)), deleteSrcData.toArray(new Long[0]));
    // 删除成本变更记录
    delChangeRecord(deleteSrcData);
    // 移除数量
    getMatUseContext().addDelNum(deleteSrcData.size());
    // 记录已删除的单据
    getMatUseContext().getCostChangedRecords().addAll(idEntryIdCompleteMap.values());
    getMatUseContext()
        .getCollectReport()
        .logCheckDesc(
            String.format(
                ResManager.loadKDString(
                    "删除单据%s条。", "MaterialTransferAction_15", "macc-cad-mservice", new Object[0]),
                deleteSrcData.size()));

    // 对已存在的分配单，进行处理
    getMatUseContext()
        .getCollectReport()
        .logReportDetail(
            String.format(
                ResManager.loadKDString(
                    "归集配置方案“%s”，删除材料耗用归集单（已删）对应的分配单。",
                    "MaterialTransferAction_18", "macc-cad-mservice", new Object[0]),
                configNumber));
    Set<Long> allocBillIds = new HashSet<>(10);
    if (!matUseEntryIdSet.isEmpty()) {
      // Only allocation bills of this app and cost account with a blank or single-space voucher
      // number, limited to the current period when one is found, are selected.
      QFilter subQFilter = new QFilter("matcollect", "in", matUseEntryIdSet);
      subQFilter.and(new QFilter("appnum", "=", appNum));
      subQFilter.and(
          new QFilter("costaccount", "=", getMatUseContext().getMatUseArgs().getCostAccountId()));
      subQFilter.and(new QFilter("vouchernum", "in", new String[] {" ", ""}));
      DynamicObject period =
          PeriodHelper.getCurrentPeriod(getMatUseContext().getMatUseArgs().getCostAccountId());
      if (period != null) {
        subQFilter.and(new QFilter("period", "=", period.getLong("id")));
      }
      DynamicObjectCollection allocBills =
          QueryServiceHelper.query("sca_matalloc", "id", new QFilter[] {subQFilter});
      allocBillIds = DynamicObjectHelper.getIdSet(allocBills, "id");
      // 分配单处理
      if ("sca".equals(appNum)) {
        if (!"im_materialreqoutbill".equals(sourceBillEntity)
            && allocBillIds != null
            && allocBillIds.size() > 0) {
          // 写入变更单记录
          CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBillIds);
        }
        // 删除分配单
        DeleteServiceHelper.delete("sca_matalloc", new QFilter[] {subQFilter});
      } else {
        DeleteServiceHelper.delete("aca_matalloc", new QFilter[] {subQFilter});
      }
    }
    getMatUseContext()
        .getCollectReport()
        .logCheckDesc(
            String.format(
                ResManager.loadKDString(
                    "删除单据%s条。",
                    "MaterialTransferAction_15",
                    "macc-cad-mservice",
                    new Object[0]),
                allocBillIds == null ? 0 : allocBillIds.size()));
    // The return value counts deleted target bill headers only; allocation bills are reported
    // separately.
    return deleteSrcData.size();
  }

  protected String getEntity(String appNum) {
    // Unknown apps fall back to the sca collection entity.
    if ("sca".equals(appNum)) {
      return "sca_matusecollect";
    } else if ("aca".equals(appNum)) {
      return "aca_matusecollect";
    } else if ("pct".equals(appNum)) {
      return "pct_matalloc";
    } else {
      return "sca_matusecollect";
    }
  }
  // 删除成本变更记录
  protected void delChangeRecord(Set<Long> srcBillIds) {
    // Change records whose business status is "B" are kept; all others for the deleted bills are
    // removed.
    QFilter filter = new QFilter("sourcebill", "in", srcBillIds);
    filter.and(new QFilter("bizstatus", "!=", "B"));
    DeleteServiceHelper.delete("sca_costchangerecord", new QFilter[] {filter});
  }

  /**
   * 查询已生成的目标单
   *
   * @param org 核算组织
   * @param methodCostCenters 成本中心
   * @param configRuleMappingMap 本方案的规则映射
   * @param mftOrderEntryIds 生产订单分录id
   */
  protected DataSet getExistsMatUseBill(
      Long org,
      Long costAccount,
      List<Long> methodCostCenters,
      List<Long> manuOrgs,
      List<Long> mftOrderEntryIds,
      Map<String, String> configRuleMappingMap,
      String srcBillType,
      String entityId,
      String appNum,
      Map<String, Object> collectParamMap,
      long configId,
      Set<Long> allCollConfigIds) {
    // Without chosen order entries, the query falls through to the overload that filters by
    // manufacturing org and the collection date range instead.
    if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
      // 若归集选择的生产订单为空时，查询全部数据即可
      return getExistsMatUseBill(
          org,
          costAccount,
          methodCostCenters,
          manuOrgs,
          srcBillType,
          entityId,
          appNum,
          collectParamMap,
          configId,
          allCollConfigIds);
    }
    // With chosen order entries but no rule mapping for probill, no existing-bill query is made
    // and null is returned, which callers treat as no existing bills.
    if (CadEmptyUtils.isEmpty(configRuleMappingMap.get("probill"))) {
      return null;
    }
    QFilter orgQf = new QFilter("org", "=", org);
    // Bills stored with cost account 0 match along with the current account.
    orgQf.and("costaccount", "in", new Long[] {costAccount, Long.valueOf(0L)});
    orgQf.and(new QFilter("costcenter", "in", methodCostCenters));
    // A non-null id set means history mode, which matches any scheme outside the set across all
    // source types; null means current mode, which matches one scheme and one source type.
    if (allCollConfigIds != null) {
      orgQf.and("collconfig", "not in", allCollConfigIds);
    } else {
      orgQf.and("collconfig", "=", Long.valueOf(configId));
      orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
    }
    QFilter sourceBillQf =
        new QFilter("entryentity.costobject.probill", "in", mftOrderEntryIds);
    QFilter appnumQf = new QFilter("appnum", "=", appNum);
    QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, costAccount, "bookdate", appNum, null);
    // Rows are per entry, so a bill id repeats once for each entry it has.
    return QueryServiceHelper.queryDataSet(
        "MaterialTransferAction_getExistsMatUseBill",
        entityId,
        "id,entryentity.sourcebillentryid sourcebillentryid,nsrcauditdate",
        new QFilter[] {orgQf, sourceBillQf, bookDateQf, appnumQf},
        "id desc");
  }

  protected DataSet getExistsMatUseBill(
      Long org,
      Long costAccount,
      List<Long> methodCostCenters,
      List<Long> manuOrgs,
      String srcBillType,
      String entityId,
      String appNum,
      Map<String, Object> collectParamMap,
      long configId,
      Set<Long> allCollConfigIds) {
    QFilter orgQf = new QFilter("org", "=", org);
    orgQf.and("costaccount", "in", new Long[] {costAccount, Long.valueOf(0L)});
    orgQf.and(new QFilter("costcenter", "in", methodCostCenters));
    if (allCollConfigIds != null) {
      orgQf.and("collconfig", "not in", allCollConfigIds);
    } else {
      orgQf.and("collconfig", "=", Long.valueOf(configId));
      orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
    }
    QFilter appnumQf = new QFilter("appnum", "=", appNum);
    if (!CadEmptyUtils.isEmpty(manuOrgs)) {
      orgQf.and(new QFilter("manuorg", "in", manuOrgs));
    }
    // 导入时间段交集，字段为凭证日期
    QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, costAccount, "bookdate", appNum, null);
    // The collection start and end dates apply only when both are present and are ANDed with the
    // import time scope, narrowing the bookdate range further.
    if (!CadEmptyUtils.isEmpty(collectParamMap)
        && (collectParamMap.get("startDate") != null)
        && (collectParamMap.get("endDate") != null)) {
      QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
      collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
      bookDateQf.and(collectTimeQFilter);
    }
    return QueryServiceHelper.queryDataSet(
        "MaterialTransferAction_getExistsMatUseBill",
        entityId,
        "id,entryentity.sourcebillentryid sourcebillentryid,nsrcauditdate",
        new QFilter[] {orgQf, bookDateQf, appnumQf},
        "id desc");
  }

  protected Map<String, DynamicObject> groupEntryIdCompleteMap(
      DataSet existMatUse, Set<String> existBillNos) {
    Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(1024);
    if (existMatUse == null || existMatUse.isEmpty()) {
      return idEntryIdCompleteMap;
    }
    // Ids may repeat because each entry row carries its bill id.
    List<Long> sourceBillIds = new ArrayList<>();
    for (Row row : existMatUse) {
      sourceBillIds.add(row.getLong("id"));
    }
    // Full bills are loaded so deletion and matching can read their entries and bill numbers.
    DynamicObject[] completionList =
        BusinessDataServiceHelper.load(
            sourceBillIds.toArray(),
            EntityMetadataCache.getDataEntityType(
                getEntity(getMatUseContext().getMatUseArgs().getAppNum())));
    if (CadEmptyUtils.isEmpty(completionList)) {
      return idEntryIdCompleteMap;
    }
    for (DynamicObject materialUse : completionList) {
      if (existBillNos != null) {
        existBillNos.add(materialUse.getString("billno"));
      }
      // Bills whose sourcebillid is empty are left out of the map, though their bill numbers are
      // still recorded; the key joins billno and source bill id with "-", for example "MU1-88".
      if (!CadEmptyUtils.isEmpty(Long.valueOf(materialUse.getLong("sourcebillid")))) {
        idEntryIdCompleteMap.put(
            materialUse.getString("billno") + "-" + materialUse.get("sourcebillid"), materialUse);
      }
    }
    return idEntryIdCompleteMap;
  }
}
