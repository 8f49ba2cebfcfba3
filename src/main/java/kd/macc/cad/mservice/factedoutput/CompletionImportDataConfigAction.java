/*
 * Turns extracted source-document rows into completion output collection bills for cost centers
 * that use the work-order method. For each accounting organization it finds those cost centers.
 * For the "sca" app, when a config's source bill is the outsourced completion bill, it loads cost
 * types and outsource prices and runs an absorb check once. Then, for each work-order-method
 * collection config, it gathers work-order entry ids, may auto-generate cost objects, imports
 * process structures, and looks up existing cost objects. Finally dealManuInBill builds the bills,
 * their entry costs and fee-absorb bills. All inputs and outputs go through the shared
 * CompletionContext, which earlier and later actions also read and fill.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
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
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.ScaCalcDiffSendCalHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.servicehelper.ProcessStructureServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 完工入库，引入抽取单据和成本项目配置项的对应数据
 */
public class CompletionImportDataConfigAction extends AbstractCompletionAction {


    // 日志
    private Log logger = LogFactory.getLog(CompletionImportDataConfigAction.class);

    /**
     * Runs per accounting organization and then per collection config. Both loops read maps from
     * the CompletionContext, and all results are written back into that same context rather than
     * returned.
     */
    @Override
    protected void doExecute() {
        CompletionContext completionContext = getCompletionContext();
        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        //获取账簿与成本中心的关系
        Map<Long, Set<Long>> acctOrgCostCentersMap = completionContext.getAcctOrgCostCentersMap();
        // Keys join the accounting org id as text with a calc-method value, e.g. org 100 plus the
        // BIZTYPE_RO value gives "100" followed by that value; the value is the list of cost
        // centers for that org and method.
        Map<String, List<Long>> orgMethodCostCenters = completionContext.getOrgMethodCostCenters();
        // Each config maps to its own source-row to converted-target-bill map; a target may be
        // null, which dealManuInBill reports as an error for that row.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();
        // Both per-config maps are keyed by config id; the rule mapping gives, for a target field
        // such as "probill", the source field that holds it.
        Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
        //遍历账簿与对应的成本中心
        for (Map.Entry<Long, Set<Long>> orgAndCostCenter : acctOrgCostCentersMap.entrySet()) {
            Long accountOrg = orgAndCostCenter.getKey();
            // 根据组织和核算方法获取工单法成本中心
            final List<Long> orderCostCenters = orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_RO.getValue()));
            // This returns from doExecute rather than continuing, so once one organization has no
            // work-order cost centers, no later organization in the loop is processed either.
            if (CadEmptyUtils.isEmpty(orderCostCenters)) {
                logger.info("未找到工单法成本中心，工单法完工产量归集结束");
                return;
            }
            // These three stay null unless the sca outsourced branch below runs; they are passed
            // to dealManuInBill as they are, so for sca without an outsourced config
            // outSourcePrice reaches createEntryCost as null.
            Map<Long, String> outSourcePrice = null;
            Map<String, Long> accountManuorgAndCosttype = null;
            Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = null;

            // 放入报告集合
            getCompletionContext().getCollectReport().setReProCostCenters(orderCostCenters);
            // Scans every config, not only work-order ones, and stops at the first whose source
            // bill is im_mdc_omcmplinbill; only this flag plus app "sca" triggers price loading.
            boolean isContainsOmBill = false;
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                if ("im_mdc_omcmplinbill".equals(sourcebill)) {
                    isContainsOmBill = true;
                    break;
                }
            }

            // 二、处理成本账簿对应的委外取价配置
            logger.info("2、完工入库引入数据-成本账簿对应的委外取价配置");
            // The three lookups build on each other: outsource price settings, then
            // "costaccount-manuorg" to cost type ids, then the outsource standard prices for each
            // of those cost types.
            if ("sca".equals(completionArgs.getAppNum()) && isContainsOmBill) {
                // 1、获取委外取价配置
                outSourcePrice = getOutSourcePrice(accountOrg, completionArgs.getAppNum());
                // 2、获取成本账簿-生产组织与成本类型id map
                accountManuorgAndCosttype = getCosttypeMap(completionArgs.getCostAccountId(), completionArgs.getManuOrgs());
                // 3、获取成本类型对应的委外标准取价
                costtypeAndMaterialAndOutPrice = getOurPriceMap(accountManuorgAndCosttype);
                // 4、引入前检查生成费用吸收成本单，只检查一次
                if (!completionContext.isCheckGenResourceAbsoub()) {
                    // The absorb check gets the first organization's cost centers and maps;
                    // because the context flag is set right after, later organizations in the same
                    // run skip it.
                    CompletionCheckAbsorbAction checkAbsorbAction = new CompletionCheckAbsorbAction(orderCostCenters, accountManuorgAndCosttype,
                            costtypeAndMaterialAndOutPrice);
                    checkAbsorbAction.setContext(getCompletionContext());
                    checkAbsorbAction.execute();
                    completionContext.setCheckGenResourceAbsoub(true);
                }
            }
            // 二、处理成本账簿对应的委外取价配置结束
            logger.info("3、完工入库引入数据-引入前检查生成费用吸收成本单结束");

            // 三、完工引入数据
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // Only configs whose calmethod equals the BIZTYPE_RO value are processed; all
                // others are skipped whole, including their report lines.
                if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
                    // 只处理工单法
                    continue;
                }
                // 将map放入treemap，保证有序
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(Long.valueOf(config.getLong("id"))));
                // 获取归集配置的字段映射关系
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // srcBills is taken from the key set, so its order follows the map's iteration
                // order; index 0 is used below as a representative row in error messages.
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                // The result has the work-order entry ids read from the source rows plus their
                // direct child entries; it feeds cost object generation, process import and the
                // cost object lookup.
                Set<Long> manuIds = getCollectManuEntryIds(configRuleMappingMap, srcBills);
                if (CadEmptyUtils.isEmpty(completionArgs.getMftOrderEntryIds())) {
                    try (TXHandle txHandle = TX.notSupported()) {
                        // 1、自动生成成本核算对象
                        CostObjectService.autoGenerateCostobject(accountOrg, completionArgs.getCostAccountId(), orderCostCenters, completionArgs.getManuOrgs(), getCompletionContext().getCollectReport(), completionArgs.getAppNum(), manuIds);
                    }
                }

                // 2、车间工序按照工单处理
                if (!CadEmptyUtils.isEmpty(manuIds)) {
                    logger.info("完工产量归集-车间工序结构单引入开始");
                    // The process structure import gets the same entry ids and cost centers; a
                    // null result means nothing to report, and the two recognized error shapes
                    // below each end this config.
                    Map<String, String> pcResMsgMap = ProcessStructureServiceHelper.importCompletion(new ArrayList<>(manuIds), accountOrg, completionArgs.getCostAccountId(), orderCostCenters, completionArgs.getAppNum(),null);
                    if(pcResMsgMap!=null) {
                    	// When unmatched cost-center rows are reported, each bill number gets the
                    	// error and the whole config is skipped; if the returned list is empty,
                    	// processing goes on normally.
                    	if (pcResMsgMap.containsKey("btCostcenterNullBillMap")) {// 工序计划单行未匹配上成本中心
                        	List<String> billNos = ProcessStructureServiceHelper.dealPcCollectErrorMsg(pcResMsgMap.get("btCostcenterNullBillMap"));
                        	if (!CadEmptyUtils.isEmpty(billNos)) {
                        		String msg = ResManager.loadKDString("工序计划单对应行未正确匹配上成本中心，请确认成本中心映射配置。", "CompletionImportDataConfigAction_64", "macc-cad-mservice", new Object[0]);
                        		for (String billNo : billNos) {
                        			getCompletionContext().logErrorMsg(billNo, msg);
                        		}
                        		continue;
                        	}
                        }else if(pcResMsgMap.containsKey("type") && "mutex".equals(pcResMsgMap.get("type"))) {
                        	// The error key has the form billno@entryseq@billtype, and only the
                        	// first source row of the config is used to carry the mutex message.
                        	getCompletionContext().logErrorMsg(
        							srcBills.get(0).getString("billno").concat("@").concat(srcBills.get(0).getString("entryseq")).concat("@").concat(srcBills.get(0).getString("billtype")), pcResMsgMap.get("msg"));
        					continue;
                        }
                    }
                    logger.info("完工产量归集-车间工序结构单引入结束");
                }


                // 3、记录查询报告
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "CompletionImportDataConfigAction_49", "macc-cad-mservice", new Object[0]), sourcebillName));
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "CompletionImportDataConfigAction_50", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));
                // The config's calc dimension must have a rule in dimensionAndRuleMap; with none,
                // a tip is logged and no bills are built for this config.
                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataConfigAction_5", "macc-cad-mservice", new Object[0]),String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "CompletionImportDataConfigAction_26", "macc-cad-mservice", new Object[0]), config.getString("number")  ));
                    continue;
                }
                // Existing cost objects are fetched by the probill field, matching the "probill"
                // rule mapping used to read work-order entry ids from source rows.
                String costObjectFields = "probill";
                // 引入时处理成本核算对象
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrg, completionArgs.getCostAccountId(), null, costObjectFields, completionArgs.getAppNum(), new ArrayList<>(manuIds), config.getString("calmethod"));
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。", "CompletionImportDataConfigAction_30", "macc-cad-mservice", new Object[0]), config.getString("number")));
                // 处理源单，生成完工产量归集单
                List<DynamicObject> factnedBills = dealManuInBill(accountOrg, completionArgs.getCostAccountId(), orderCostCenters, srcAndTargetBillsMap,
                        existCostObjectMap, accountManuorgAndCosttype, costtypeAndMaterialAndOutPrice, configRuleMappingMap, configMappingMap, getCompletionContext().getIdEntryIdCompleteMap(), outSourcePrice, getCompletionContext().getExistBillNos(), sourcebill, completionArgs.getAppNum());
                // The count covers only ordinary bills; outsourced completion bills go to a
                // separate context list and are not part of this number.
                getCompletionContext().getCollectReport().logCheckDesc(String.format(String.format(ResManager.loadKDString("归集数据“%s”条。", "CompletionImportDataConfigAction_31", "macc-cad-mservice", new Object[0]), factnedBills.size()), config.getString("number"), factnedBills.size()));
                // For sca the cost-change config action runs after each config's bills are built,
                // so it sees the context lists as they stand at that point.
                if ("sca".equals(getCompletionContext().getCompletionArgs().getAppNum())) {
                    // 标准成本处理成本变更配置
                    ScaCompletionWriteCostChangeConfigAction completionWriteCostChangeConfigAction = new ScaCompletionWriteCostChangeConfigAction();
                    completionWriteCostChangeConfigAction.setContext(getCompletionContext());
                    completionWriteCostChangeConfigAction.doExecute();
                }

            }
        }
    }

    /**
     * The configured source field for "probill" is read from each source row; zero or empty ids
     * are skipped. For example, rows with 11, 11 and 0 give {11}, to which the child entries of 11
     * are then added.
     */
    private Set<Long> getCollectManuEntryIds(Map<String, String> configRuleMappingMap, List<DynamicObject> srcBills) {
        logger.info("完工入库引入数据-获取归集分录中对应的工单分录id列表");
        Set<Long> manuIds = Sets.newHashSetWithExpectedSize(10);
        String srcBillField = configRuleMappingMap.get("probill");
        // With no probill mapping, an empty set is returned, so no cost objects are generated, no
        // process import runs, and the cost object lookup gets an empty id list.
        if (StringUtils.isEmpty(srcBillField)) {
            logger.info("完工入库引入数据-获取归集分录中对应的工单分录id列表，工单分录id为空");
            return manuIds;
        }
        for (DynamicObject dyn: srcBills){
            Long id = dyn.getLong(srcBillField);
            if(!CadEmptyUtils.isEmpty(id)){
                manuIds.add(dyn.getLong(srcBillField));
            }
        }
        // 加入以这些工单分录为上级的工单分录
        Set<Long> byCoManuEntryIds = getByCoManuEntryIds(manuIds);
        manuIds.addAll(byCoManuEntryIds);
        return manuIds;
    }

    /**
     * Finds tree entries whose parent id (pid) is one of the given entry ids, across the three
     * work-order entities; only one level of children is gathered, not deeper ones.
     */
    private Set<Long> getByCoManuEntryIds(Set<Long> manuIds) {
        Set<Long> coByManuIds = Sets.newHashSetWithExpectedSize(10);
        // With an empty input, it returns at once and no query is made.
        if(CadEmptyUtils.isEmpty(manuIds)){
            return coByManuIds;
        }
        QFilter filter = new QFilter("treeentryentity.pid", "in", manuIds);
        DataSet dataSet1 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#1", "pom_mftorder", "treeentryentity.id entryid", new QFilter[]{filter}, null);
        DataSet dataSet2 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#2", "om_mftorder", "treeentryentity.id entryid", new QFilter[]{filter}, null);
        DataSet dataSet3 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#3", "prop_mftorder", "treeentryentity.id entryid", new QFilter[]{filter}, null);
        // The three result sets are unioned so that one loop reads entry ids from all work-order
        // sources; empty or zero ids are dropped.
        dataSet1 = dataSet1.union(dataSet2);
        dataSet1 = dataSet1.union(dataSet3);
        while (dataSet1.hasNext()){
            Row row = dataSet1.next();
            Long entryId = row.getLong("entryid");
            if(!CadEmptyUtils.isEmpty(entryId)){
                coByManuIds.add(entryId);
            }
        }
        return coByManuIds;
    }

    /**
     * 根据成本中心过滤单据，再抽取入库单据数据成本项目
     */
    private List<DynamicObject> dealManuInBill(Long accountOrg, Long costAccountId, List<Long> costCenters,
                                               Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap,
                                               Map<String, Long> accountManuorgAndCosttype,
                                               Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice,
                                               TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap,
                                               Map<Long, String> outSourcePrice, Set<String> existBillNos, String sourceEntity, String appNum) {
        //单据列表
        List<DynamicObject> factnedBills = new ArrayList<>(200);
        // Builds completion output bills from one config's source rows and returns only the
        // ordinary ones. Outsourced bills go to the context's WwCompletions and their fee-absorb
        // bills to FeeAbsorbs; replaced bills are deleted. An empty map returns an empty list
        // before any lookup is made.
        if(CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return factnedBills;
        }
        DynamicObject[] sourceBill = srcAndTargetBillsMap.keySet().toArray(new DynamicObject[0]);
        // 处理存在的单据
        Map<String, DynamicObject> changeFactMap = new HashMap<>(16);
        sourceBill[0].getString("billtype");
        // changeFactMap is filled here; afterwards a sourceId key in it marks an already-imported
        // row whose existing bill must be replaced rather than skipped.
        dealExitsData(idEntryIdCompleteMap, sourceBill, changeFactMap, appNum);
        // 获取核算成本记录
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getCostRecordMap(costAccountId, sourceBill);
        // The bill-number set is a snapshot of the context's pending bills taken before the loop,
        // so bills built in this call are not checked against each other.
        List<DynamicObject> factnedBillList = getCompletionContext().getFactnedBills();
        Set<String> willSaveBillNoSet = factnedBillList.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
        // 更新和新增的条数
        int updNum = 0;
        // Every row that passes all checks counts as an add, including replacements; the count
        // reaches the context only if the returned list is not empty.
        int addNum = 0;
        // 物料id
        Set<Long> materialSet = new HashSet<>(200);
        // existsIds is a live key-set view of idEntryIdCompleteMap, so the removals at the
        // unchanged-row skip and at replacement also drop those ids from existsIds.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        // 组织对应的成本信息缓存
        Map<Long, List<DynamicObject>> orgCostaccountMap = Maps.newHashMapWithExpectedSize(10);
        //币别精度
        Map<Long, Tuple2<Long, Integer>> accountCurrencyMap = Maps.newHashMapWithExpectedSize(10);
        // 源单分录对应的核算物料成本信息
        Map<String, List<Map<String, Object>>> bizentryCostInfoMap = null;
        // The material cost info is only loaded for sca; otherwise it stays null, and
        // createEntryCost, which is only called on the sca path, uses the cost-record pricing
        // instead.
        if ("sca".equals(appNum)) {
            bizentryCostInfoMap = getMatCostInfo(accountOrg, costAccountId, srcAndTargetBillsMap, sourceEntity, changeFactMap, existsIds);
        }
        // 需要删除的行信息
        Map<String, DynamicObject> needDelDynMap = new HashMap<>(10);
        // 成本核算对象、核算维度、不核算公式字段
        Map<Long, Tuple2<String, String>> costobjectKeyColMap = new HashMap<>(10);
        // Cost objects that lack keycolfield are listed here; together with costobjectKeyColMap
        // they are completed in one call after the loop.
        Set<Long> keycolfieldUpdateSet = new HashSet<>(10);
        for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = dynamicObjectEntry.getKey();
            DynamicObject targetBill = dynamicObjectEntry.getValue();
            // 只处理当前源单类型的单据
            if (!sourceEntity.equals(srcBill.getString("billtype"))) {
                // The map can hold rows of other source types, and only rows whose billtype equals
                // this config's source entity are handled in this call.
                continue;
            }
            // 判断获取到的新归集单据数据不为空
            if (targetBill == null) {
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的完工产量归集单据。", "CompletionImportDataConfigAction_52", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // 当前源单据行id，用来进行操作
            String sourceId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            // 判断引入的数据是否需要变更
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            // 不需要改变 且id已经存在了，就暂时不引入
            if (existsIds.contains(sourceId) && !isNeedChangeData) {
                logger.info("源单{}已引入且没有变更。", srcBill.getString("billno"));
                //需要移除该源单ID，最后处理无源数据（全部是需要更新的源单）
                idEntryIdCompleteMap.remove(sourceId);
                continue;
            }
            // A target bill number already waiting to be saved, for example from another cost
            // center's pass, makes this row be skipped with a tip.
            String billNo = targetBill.getString("billno");
            // 已有相同编号的待保存单据则跳过
            if (willSaveBillNoSet.contains(billNo)) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataConfigAction_5", "macc-cad-mservice", new Object[0]),String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的完工产量归集单，该单导入结束。", "CompletionImportDataConfigAction_54", "macc-cad-mservice", new Object[0]), srcBill.getString("billno") , srcBill.getString("entryseq")  ));
                logger.info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }
            // A row not yet imported whose "billno-entryseq" key, e.g. "IN001-2", is already in
            // existBillNos is skipped, so the same source line is not collected twice under a new
            // id.
            if (!existsIds.contains(sourceId) && existBillNos.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataConfigAction_5", "macc-cad-mservice", new Object[0]),String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的完工产量归集单，该单导入结束。", "CompletionImportDataConfigAction_54", "macc-cad-mservice", new Object[0]), srcBill.getString("billno") , srcBill.getString("entryseq")  ));
                logger.info("源单{}行号{}已存在相同编号的计划产量归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }
            // 获取源单分录的核算成本记录
            List<DynamicObject> costSyncInfos = costSyncInfoMap.get(srcBill.getLong("entryId"));
            // Cost records are keyed by source entry id; a row without one is logged as an error
            // and not collected.
            if (CollectionUtils.isEmpty(costSyncInfos)) {
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有生成核算成本记录。", "CompletionImportDataConfigAction_62", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}没有生成核算成本记录!", srcBill.getString("billno"));
                continue;
            }
            // 过滤成本中心
            Long costCenterId = targetBill.getLong("costcenter.id");
            // A target with no cost center is an error, while a cost center outside this
            // organization's work-order list is skipped silently at the next check.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "CompletionImportDataConfigAction_56", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            // 获取成本核算对象：优先取目标单分录上的成本核算对象，否则按源单工单分录匹配
            DynamicObject costObject = null;
            // 源单中工单分录id的字段映射
            String srcBillField = collConfigRuleMappingMap.get("probill");
            // Without a probill rule mapping the cost object can't be matched, so each such row
            // gets a tip and is skipped.
            if (srcBillField == null) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataConfigAction_5", "macc-cad-mservice", new Object[0]),String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”,归集配置方案中的匹配成本核算对象信息未维护源单分录ID字段映射关系，归集结束。", "CompletionImportDataConfigAction_57", "macc-cad-mservice", new Object[0]), srcBill.getString("billno") , srcBill.getString("entryseq")  ) );
                continue;
            }
            // The cost object on the target's first entry wins when present; only otherwise is it
            // found by the source row's probill value within this accounting org's existing cost
            // objects.
            if (targetBill.containsProperty("costobject") &&
                    !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity")) &&
                    targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null
            ) {
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");
            } else {
                String srcStr = srcBill.getString(srcBillField);
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(accountOrg));
                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
            }
            // A missing cost object is an error in both apps; only the message differs, with the
            // sca wording also requiring the object to be unsettled.
            if (costObject == null) {
                if ("sca".equals(appNum)) {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。", "CompletionImportDataConfigAction_58", "macc-cad-mservice",
                                    new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                }
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。", "CompletionImportDataConfigAction_59", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // 成本核算对象的核算维度id与维度字段
            Long keycol = costObject.getLong("calckeycol");
            String keycolfield = costObject.getString("keycolfield");
            // 核算维度或维度字段为空时，记录下来统一补全
            if (CadEmptyUtils.isEmpty(keycol) || StringUtils.isEmpty(keycolfield)) {
                if (StringUtils.isEmpty(keycolfield)) {
                    keycolfieldUpdateSet.add(costObject.getLong("id"));
                }
                costobjectKeyColMap.putIfAbsent(costObject.getLong("id"), new Tuple2<>(costSyncInfos.get(0).getString("caldimension"), costSyncInfos.get(0).getString("noupdatecalfields")));
            }
            // 构造完工入库对应的单据
            // 判断上面是否需要变更数据，需要变更则删除再新增，不需要则直接新增
            if (isNeedChangeData) {
                // The existing bill is taken out of idEntryIdCompleteMap and queued for deletion
                // under its sourceId, so the new target bill replaces it.
                DynamicObject factned = idEntryIdCompleteMap.remove(sourceId);
                if (factned != null) {
                    needDelDynMap.put(sourceId, factned);
                }
                addNum++;
            } else {
                addNum++;
            }
            //设置成本核算对象(分录上)
            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            DynamicObject newEntity = null;
            // With no entry rows, one new row is added; otherwise only the first row gets the cost
            // object id.
            if (CadEmptyUtils.isEmpty(entryentity)) {
                newEntity = entryentity.addNew();
            } else {
                newEntity = entryentity.get(0);
            }
            newEntity.set("costobject", costObject.getLong("id"));
            // 设置属性维度信息为成本核算对象
            targetBill.set("version", costObject.getLong("bomversion"));
            targetBill.set("auxpty", costObject.getLong("auxpty"));
            targetBill.set("configuredcode", costObject.getLong("configuredcode"));
            targetBill.set("tracknumber", costObject.getLong("tracknumber"));
            targetBill.set("project", costObject.getLong("projectnumber"));
            targetBill.set("lot", costObject.getString("lot"));
            // Creator and auditor are both set to the current user, and both time fields to the
            // current time.
            targetBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("auditdate", TimeServiceHelper.now());
            materialSet.add(targetBill.getLong("material"));
            if ("sca".equals(appNum)) {
                // Entry rows whose qty is null or zero take the header's completeqty; rows that
                // already have a quantity keep it.
                BigDecimal completeqty = targetBill.getBigDecimal("completeqty");
                // 1、判断是否是委外
                Map<Long, Boolean> outSourceMaterialMap = new HashMap<>(16);
                DynamicObjectCollection entryEntity = targetBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryEntity) {
                    // The material and outsource flag come from the cost object, not the entry
                    // row, so the map always ends with at most one key.
                    long materialId = costObject.getLong("material");
                    boolean isOutSource = costObject.getBoolean("isoutsource");
                    outSourceMaterialMap.put(materialId, isOutSource);
                    if (!(entry.get("qty") == null || entry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0)) {
                        continue;
                    }
                    entry.set("qty", completeqty);
                }
                // 2、生成核算成本
                createEntryCost(srcBill, targetBill, bizentryCostInfoMap, costSyncInfos, outSourcePrice, outSourceMaterialMap, orgCostaccountMap, accountCurrencyMap);
                // 3、校验是否生成了成本分录
                DynamicObjectCollection entrycost = targetBill.getDynamicObjectCollection("entrycost");
                // A bill with no cost rows is dropped from both output lists and logged as an
                // error.
                if (CadEmptyUtils.isEmpty(entrycost)) {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”未找到源单对应的物料成本信息。", "CompletionImportDataConfigAction_60", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    logger.info("未找到源单对应的物料成本信息，创建entrycost失败，引入失败，源单:{}", srcBill.getString("billno"));
                    continue;
                }
                // For outsourced completion bills, the first non-empty entrykeycolid among the
                // cost rows is used to pick prices; it stays 0 if none is set.
                if ("im_mdc_omcmplinbill".equals(sourceEntity)) {
                    // 4、委外完工入库，按委外标准取价生成费用吸收单
                    Long keycolid = 0L;
                    for (DynamicObject entryDyn : entrycost) {
                        keycolid = entryDyn.getLong("entrykeycolid");
                        if (!CadEmptyUtils.isEmpty(keycolid)) {
                            break;
                        }
                    }
                    // Keys have the form "costaccount-manuorg". A manuorg of 0, e.g. "123-0", is
                    // written when no manufacturing orgs were given and matches any bill;
                    // otherwise the bill's manuorg must be equal.
                    for (Map.Entry<String, Long> ele : accountManuorgAndCosttype.entrySet()) {
                        // 走到这里是标准成本生成才会有值
                        String[] split = ele.getKey().split("-");
                        Long costaccount = Long.valueOf(split[0]);
                        Long manuorg = Long.valueOf(split[1]);
                        if (!(manuorg == 0 || manuorg.equals(targetBill.getLong("manuorg")))) {
                            continue;
                        }
                        Long costtype = ele.getValue();
                        Map<Long, Set<OutSourcePrice>> materialAndOutPrice = costtypeAndMaterialAndOutPrice.get(costtype);
                        // The inner map is keyed by keycolid; when a keycolid has no prices, an
                        // empty set is stored and passed on, so the absorb bill is built with no
                        // prices.
                        Set<OutSourcePrice> outSourcePrices = materialAndOutPrice.computeIfAbsent(keycolid, v -> new HashSet<>(16));
                        // 5、构造费用吸收成本单
                        DynamicObject resourceAbsorb = buildResourceAbsorbBill(targetBill, targetBill.getDynamicObjectCollection("entryentity"), costaccount, outSourcePrices);
                        // A null result makes no absorb bill; one with no entry rows is not kept,
                        // but the zero-rate message is logged against the source row.
                        if (resourceAbsorb == null) {
                            continue;
                        }
                        DynamicObjectCollection entryEntities = resourceAbsorb.getDynamicObjectCollection("entryentity");
                        if (!CadEmptyUtils.isEmpty(entryEntities)) {
                            getCompletionContext().getFeeAbsorbs().add(resourceAbsorb);
                        } else {
                            getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    ResManager.loadKDString("未维护产品委外标准价目表，按0费率计算吸收费用。", "CompletionImportDataConfigAction_63", "macc-cad-mservice", new Object[0]));
                        }
                    }
                    // Outsourced bills are kept apart from factnedBills, so they are not returned,
                    // not counted into the context's ordinary bills, and reach the diff step only
                    // through WwCompletions.
                    getCompletionContext().getWwCompletions().add(targetBill);
                }else {
                    factnedBills.add(targetBill);
                }
            }else{
                factnedBills.add(targetBill);
            }
        }
        // Bills replaced during the loop are deleted only after every row has been processed.
        if (!needDelDynMap.isEmpty()) {
            deleteFactnedBillForNoSrource(needDelDynMap);
        }
        // The grade product group is set only for aca or sca, and only on the ordinary bills,
        // although materialSet also holds materials of outsourced bills.
        if(("aca".equals(appNum) || "sca".equals(appNum)) && !materialSet.isEmpty()){
            setGradeProdGroup(materialSet, factnedBills);
        }
        // 标准成本启用工序成本时，生成完工差异数据
        if ("sca".equals(appNum) && ProcessCostHelper.isEnableProcessCost(costAccountId)) {
            List<String> tipMsgs = new ArrayList<>(10);
            // 生成普通完工单据的差异
            List<DynamicObject> factHasDiffDyns = new ArrayList<>(10);
            List<DynamicObject> finishDiffBills = ScaCalcDiffSendCalHelper.createFactOffsetDiff(costAccountId, factnedBills, factHasDiffDyns, tipMsgs);

            // 生成委外完工单据的差异
            List<DynamicObject> factHasDiffDyns2 = new ArrayList<>(10);
            finishDiffBills.addAll(ScaCalcDiffSendCalHelper.createFactOffsetDiff(costAccountId, getCompletionContext().getWwCompletions(), factHasDiffDyns2, tipMsgs));
            factHasDiffDyns.addAll(factHasDiffDyns2);

            // Tips gathered by both diff calls are written to the report after both have run.
            for (String tipMsg : tipMsgs) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataConfigAction_5", "macc-cad-mservice", new Object[0]), tipMsg);
            }
            getCompletionContext().setFinishDiffBills(finishDiffBills);
            getCompletionContext().setFinishHasDiffBills(factHasDiffDyns);
        }
        // 补全成本核算对象的核算维度
        CalcKeycolHelper.costobjectGenKeyCol(accountOrg, costAccountId, appNum,
                costobjectKeyColMap, keycolfieldUpdateSet);
        // The key column completion above runs even when this check then finds no bills, and in
        // that case the add count is not added to the context.
        if (CadEmptyUtils.isEmpty(factnedBills) || factnedBills.size() <= 0) {
            logger.info("完工产量归集-没有需要引入的单据");
            return factnedBills;
        }
        getCompletionContext().setAddNum(getCompletionContext().getAddNum() + addNum);
        getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + updNum);
        // 正常单据
        getCompletionContext().getFactnedBills().addAll(factnedBills);
        return factnedBills;
    }

    /**
     * 生成分录成本，用于核算成本字段使用
     */
    private void createEntryCost(DynamicObject srcBill, DynamicObject targetBill, Map<String, List<Map<String, Object>>> bizentryCostInfoMap,
                                 List<DynamicObject> costSyncInfos, Map<Long, String> outSourcePrice, Map<Long, Boolean> outSourceMaterialMap,
                                 Map<Long, List<DynamicObject>> orgCostaccountMap, Map<Long, Tuple2<Long, Integer>> accountCurrencyMap){
        // entrycost is cleared first, so a target bill carried over from earlier data does not
        // keep stale cost rows.
        DynamicObjectCollection entryCostEntity = targetBill.getDynamicObjectCollection("entrycost");
        entryCostEntity.clear();
        // The lookup key is org@entryId with an empty org set to 0, e.g. org 100 and entry 555
        // give "100@555"; it matches getMatCostInfo's calorg@bizbillentryid keys.
        Long org = CadEmptyUtils.isEmpty(targetBill.getLong("org".concat("_id"))) ? 0L : targetBill.getLong("org".concat("_id"));
        String key = String.format("%s@%s", org, srcBill.getLong("entryId"));
        // Only a key with resolved material cost info uses standard cost data; any other row,
        // including when the map is null, is priced from the cost records and outsource prices.
        if (bizentryCostInfoMap != null && bizentryCostInfoMap.containsKey(key)) {
            ImportInitCostHelper.initEntryCost(targetBill, bizentryCostInfoMap.get(key), accountCurrencyMap);
        } else {
            logger.info("完工归集单-单据号：{}，未获取核算的取价信息，使用成本的取价", targetBill.getString("billno"));
            ImportInitCostHelper.createEntryCost(targetBill, costSyncInfos, outSourcePrice, outSourceMaterialMap, orgCostaccountMap);
        }
    }

    private Map<String, List<Map<String, Object>>> getMatCostInfo(Long accountOrg, Long costAccountId, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, String sourceEntity,
                                                                  Map<String, DynamicObject> changeFactMap, Set<String> existsIds) {
        // 按源单分录id获取核算成本记录上的物料成本信息，key：核算组织@源单分录id
        Map<String, List<Map<String, Object>>> bizentryCostInfoMap = Maps.newHashMapWithExpectedSize(10);
        // Without a cost account id, an empty map is returned, so every row falls back to
        // cost-record pricing in createEntryCost.
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return bizentryCostInfoMap;
        }
        Set<Long> entryIds = Sets.newHashSetWithExpectedSize(10);
        Set<Long> matcostids = Sets.newHashSetWithExpectedSize(10);
        Map<Long, List<Map<String, Object>>> matCostEleListMap = Maps.newHashMapWithExpectedSize(10);
        // Uses the same filters as dealManuInBill (source type, non-null target, new or changed
        // row), so cost info is fetched only for rows that may actually be imported.
        for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = dynamicObjectEntry.getKey();
            DynamicObject targetBill = dynamicObjectEntry.getValue();
            if (!sourceEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                continue;
            }
            String sourceId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            if (existsIds.contains(sourceId) && !isNeedChangeData) {
                continue;
            }
            entryIds.add(srcBill.getLong("entryId"));
        }
        if (entryIds.isEmpty()) {
            return bizentryCostInfoMap;
        }
        // Cost records are limited to this accounting org and cost account, billstatus "C", the
        // chosen source entry ids, and a datatype other than 'A'.
        String fields = "calorg,bizdate, costaccount,period, bizbillid, entry.bizbillentryid bizbillentryid,entry.matcostid matcostid";
        QFilter costRecordFilter = new QFilter("calorg", "=", accountOrg);
        costRecordFilter.and(new QFilter("costaccount", "=", costAccountId));
        costRecordFilter.and("billstatus", "=", "C");
        costRecordFilter.and(new QFilter("entry.bizbillentryid", "in", entryIds));
        costRecordFilter.and("datatype", "!=", Character.valueOf('A'));
        DataSet costRecords = QueryServiceHelper.queryDataSet("CAL_COSTRECORD_SUBENTITY", "cal_costrecord_subentity", fields, costRecordFilter.toArray(), null);
        // Records with no material cost id are skipped; each other record adds one entry under
        // calorg@bizbillentryid, so one source entry can collect several.
        for (Row row : costRecords) {
            Long matcostid = row.getLong("matcostid");
            if (CadEmptyUtils.isEmpty(matcostid)) {
                continue;
            }
            Long costaccount = row.getLong("costaccount");
            Long calorg = row.getLong("calorg");
            String key = String.format("%s@%s", calorg, row.getLong("bizbillentryid"));
            List<Map<String, Object>> entryCostInfoMapList = bizentryCostInfoMap.computeIfAbsent(key, t -> new ArrayList<>(10));
            Map<String, Object> costInfoMap = Maps.newHashMapWithExpectedSize(10);
            costInfoMap.put("costaccount", costaccount);
            costInfoMap.put("period", row.getLong("period"));
            costInfoMap.put("matcostinfoid", row.getLong("matcostid"));
            entryCostInfoMapList.add(costInfoMap);
            matcostids.add(matcostid);
        }
        // A second query loads the element, subelement and standard cost rows for every material
        // cost id found, grouped by that id.
        QFilter idFilter = new QFilter("id", "in", matcostids);
        DataSet matCostInfoDs = QueryServiceHelper.queryDataSet("getSubItemStdDataSet", "cad_matcostinfo", "id ,keycol,keycolid,costtype,"
                        + "entryentity.element.masterid element,entryentity.subelement.masterid subelement,entryentity.standardcost amount",
                new QFilter[]{idFilter}, null);
        for (Row row : matCostInfoDs) {
            List<Map<String, Object>> matCostEleList = matCostEleListMap.computeIfAbsent(row.getLong("id"), t -> new ArrayList<>(10));
            Map<String, Object> costInfo = Maps.newHashMapWithExpectedSize(10);
            costInfo.put("costtype", row.getLong("costtype"));
            costInfo.put("keycol", row.getString("keycol"));
            costInfo.put("keycolid", row.getLong("keycolid"));
            costInfo.put("element", row.getLong("element"));
            costInfo.put("subelement", row.getLong("subelement"));
            costInfo.put("standardcost", row.getBigDecimal("amount"));
            matCostEleList.add(costInfo);
        }
        Set<String> removeKeys = new HashSet<>(10);
        // If any record under a key points to a material cost id that returned no rows, the whole
        // key is removed, so that source entry uses the fallback pricing.
        for (Map.Entry<String, List<Map<String, Object>>> entry : bizentryCostInfoMap.entrySet()) {
            for (Map<String, Object> costInfo : entry.getValue()) {
                Long matcostid = (Long) costInfo.get("matcostinfoid");
                if (matCostEleListMap.containsKey(matcostid)) {
                    costInfo.put("matcostinfo", matCostEleListMap.get(matcostid));
                }else {
                    removeKeys.add(entry.getKey());
                }
            }
        }
        if (!removeKeys.isEmpty()) {
            for (String key : removeKeys) {
                bizentryCostInfoMap.remove(key);
            }
        }
        return bizentryCostInfoMap;
    }

    private Map<String, Long> getCosttypeMap(Long costAccountId, List<Long> manuOrgs) {
        // Keys are "costaccount-manuorg", e.g. "123-456", or "123-0" when no manufacturing orgs
        // are given; only pairs with a non-null cost type are stored.
        Map<String, Long> accountManuorgAndCosttype = new HashMap<>();
        Long acctOrgId = getCompletionContext().getCompletionArgs().getAcctOrgId();
        // Only cost accounts under the args' accounting org whose standard cost start entry is
        // marked as initialized are used.
        QFilter startQF = new QFilter("org", "=", acctOrgId);
        startQF.and("entryentity.costaccount", "=", costAccountId);
        startQF.and("entryentity.isinit", "=", true);
        // 查询已完成期初的成本账簿
        DynamicObjectCollection sca_startstdcost = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount",
                startQF.toArray());
        // The set removes repeated cost accounts from the start query, so each cost account is
        // resolved once per manufacturing org.
        Set<Long> costaccountSet = sca_startstdcost.stream().map(v -> v.getLong("costaccount")).collect(Collectors.toSet());
        for (Long costaccount : costaccountSet) {
            if (!manuOrgs.isEmpty()) {
                for (Long manuOrg : manuOrgs) {
                    Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccount, acctOrgId, manuOrg);
                    if (costtypeId != null) {
                        accountManuorgAndCosttype.put(costaccount + "-" + manuOrg, costtypeId);
                    }
                }
            } else {
                Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccount, acctOrgId, null);
                if (costtypeId != null) {
                    accountManuorgAndCosttype.put(costaccount + "-" + 0L, costtypeId);
                }
            }
        }
        return accountManuorgAndCosttype;
    }

    private Map<Long, Map<Long, Set<OutSourcePrice>>> getOurPriceMap(Map<String, Long> accountManuorgAndCosttype) {
        // The result is keyed by cost type, then by keycolid. Each audited price row gives one
        // type 1 OutSourcePrice built from its main element, and a second one of type 2 when its
        // entry has an extra element.
        Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = new HashMap<>(16);
        // A cost type shared by several "costaccount-manuorg" keys is queried again each time, and
        // its later result replaces the earlier one in the map.
        for (Long costtype : accountManuorgAndCosttype.values()) {
            QFilter filter = QFilter.of("billstatus ='C' and costtype =?", costtype);
            DynamicObjectCollection allOutSourcePrice = QueryServiceHelper.query("cad_outsourceprice",
                    "id,material,element,subelement,price,effectdate,expdate,keycol,keycolid," +
                            "entryentity.extelement extelement,entryentity.extsubelement extsubelement,entryentity.amount amount",
                    new QFilter[]{filter});
            Map<Long, Set<OutSourcePrice>> map = new HashMap<>();
            for (DynamicObject outPriceDO : allOutSourcePrice) {
                long material = outPriceDO.getLong("material");
                Long keycolid = outPriceDO.getLong("keycolid");
                Set<OutSourcePrice> set = map.computeIfAbsent(keycolid, s -> new HashSet<>());
                Long element = outPriceDO.getLong("element");
                Long subElement = outPriceDO.getLong("subelement");
                BigDecimal price = outPriceDO.getBigDecimal("price");
                Date effectDate = outPriceDO.getDate("effectdate");
                Date expDate = outPriceDO.getDate("expdate");
                String keycol = outPriceDO.getString("keycol");
                OutSourcePrice outSource = new OutSourcePrice(material, 1, element, subElement, price, effectDate, expDate, keycol, keycolid);
                set.add(outSource);
                Long extElement = outPriceDO.getLong("extelement");
                // Rows with an empty extra element add only the main price and go straight to the
                // next row.
                if (CadEmptyUtils.isEmpty(extElement)) {
                    continue;
                }
                Long extSubElement = outPriceDO.getLong("extsubelement");
                BigDecimal extPrice = outPriceDO.getBigDecimal("amount");
                OutSourcePrice extOutPrice = new OutSourcePrice(material, 2, extElement, extSubElement, extPrice, effectDate, expDate, keycol, keycolid);
                set.add(extOutPrice);
            }
            costtypeAndMaterialAndOutPrice.put(costtype, map);
        }
        return costtypeAndMaterialAndOutPrice;
    }

}
