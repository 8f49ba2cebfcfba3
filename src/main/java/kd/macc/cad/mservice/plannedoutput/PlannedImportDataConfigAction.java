/*
 * Collects planned output bills from three manufacturing order entities ("pom_mftorder",
 * "om_mftorder", "prop_mftorder") for each accounting organization, using only collection configs
 * whose calmethod equals CostObjectEnum.BIZTYPE_RO. doExecute walks organizations and configs.
 * When no order entries are given, it first auto-generates cost objects and imports process plans,
 * then looks up existing cost objects and hands each config's source/target pairs to
 * getPlannedBill. getPlannedBill decides per source line whether to add, update or skip a bill.
 * All state is shared through getPlannedContext(): idEntryIdCompleteMap loses entries as lines are
 * handled, and results are appended to the context's bill list and add/update counters, so later
 * configs see bills queued by earlier ones.
 */
package kd.macc.cad.mservice.plannedoutput;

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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.servicehelper.ProcessStructureServiceHelper;

/**
 * Import step that reads every input from the shared PlannedContext and writes its results back
 * there, so it depends on the context being filled before doExecute runs.
 */
public class PlannedImportDataConfigAction extends BaseImportDataAction{

	private Log logger = LogFactory.getLog(PlannedImportDataConfigAction.class);

	@Override
	protected void doExecute() {

		// 核算组织id : 成本中心
		Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
		PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext().getConfigSrcAndTargetBillsMap();

		Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();

		Map<Long,Map<String,String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
		Map<Long,Map<String,String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();

		acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
			// The key is the organization id followed directly by the calmethod value; the lookup
			// only finds cost centers if the context map was keyed the same way.
			String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
			List<Long> reProduceCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
			if(CadEmptyUtils.isEmpty(reProduceCostCenters)){
				logger.info("核算组织:{},没有工单成本下的成本中心，计划产量归集结束！",accountOrgId);
				// Returning from the lambda skips only this organization; forEach continues with
				// the next one.
				return;
			}
			// The report's cost centers are overwritten on each organization, so they reflect the
			// organization currently being collected.
			getPlannedContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebill = config.getString("sourcebill.id");
				String sourcebillName = config.getString("sourcebill.name");
				// Configs for other calculation methods are ignored here.
				if(!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))){
					continue;
				}
				// Only the three manufacturing order entities are collected; any other source bill
				// type is skipped.
				if (!("pom_mftorder".equals(sourcebill)
						|| "om_mftorder".equals(sourcebill)
						|| "prop_mftorder".equals(sourcebill))) {
					continue;
				}
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				// The keys are copied into a list so the count can be reported and the first line
				// can be addressed if an error occurs.
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

				getPlannedContext().getCollectReport().logReportDetail(
						String.format(ResManager.loadKDString("查询%s","PlannedImportDataConfigAction_41",
								"macc-cad-mservice", new Object[0]),sourcebillName));

				getPlannedContext().getCollectReport().logCheckDesc(
						String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "PlannedImportDataConfigAction_42",
								"macc-cad-mservice", new Object[0]), sourcebillName,srcBills.size()));

				long costcalcdimension = config.getLong("costcalcdimension.id");
				// A config whose dimension id has no rule text in the context map cannot build
				// cost objects, so the config is skipped after a tip.
				String dimension = dimensionAndRuleMap.get(costcalcdimension);

				//没有成本核算对象维度，直接结束
				if(CadEmptyUtils.isEmpty(dimension)){
					getPlannedContext().getCollectReport().logTip(
							ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4",
									"macc-cad-mservice", new Object[0]),
							String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "PlannedImportDataConfigAction_21",
									"macc-cad-mservice", new Object[0]),config.getString("number")));
					continue;
				}

				// Every config id must have a rule-mapping entry, because copying a null map into
				// a TreeMap throws NullPointerException.
				TreeMap<String ,String> configRuleMappingMap =  new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
				//未指定工单分录时，自动生成成本核算对象并处理工序计划
				if(CadEmptyUtils.isEmpty(plannedArgs.getMftOrderEntryIds())){
					// The set holds the source entry ids plus their direct child entries, so
					// generation also covers sub-orders.
					Set<Long> manuIds = getCollectManuEntryIds(configRuleMappingMap, srcBills);
					CostObjectService.autoGenerateCostobject(accountOrgId, plannedArgs.getCostAccountId(),
							reProduceCostCenters,
							plannedArgs.getManuOrgs(),
							getPlannedContext().getCollectReport(),
							plannedArgs.getAppNum(),
							manuIds);
					// manuIds is non-empty only when srcBills had entries, which is why
					// srcBills.get(0) below cannot fail.
					if(!CadEmptyUtils.isEmpty(manuIds)){
						Map<String,String> pcResMsgMap = ProcessStructureServiceHelper.importCompletion(new ArrayList<>(manuIds), accountOrgId, plannedArgs.getCostAccountId(), reProduceCostCenters, plannedArgs.getAppNum(), null);
						if(pcResMsgMap != null){
							// If process plan lines lacked a cost center mapping, each affected
							// bill is logged and the whole config is skipped, including its
							// collection.
							if(pcResMsgMap.containsKey("btCostcenterNullBillMap")){
								List<String> billNos = ProcessStructureServiceHelper.dealPcCollectErrorMsg(pcResMsgMap.get("btCostcenterNullBillMap"));
								if(!CadEmptyUtils.isEmpty(billNos)){
									String msg = ResManager.loadKDString("工序计划单对应行未正确匹配上成本中心，请确认成本中心映射配置。", "PlannedImportDataConfigAction_59",
											"macc-cad-mservice", new Object[0]);
									for (String billNo : billNos) {
										getPlannedContext().logErrorMsg(billNo,msg);
									}
									continue;
								}
							}else if(pcResMsgMap.containsKey("type") && "mutex".equals(pcResMsgMap.get("type"))){
								getPlannedContext().logErrorMsg(srcBills.get(0).getString("billno").concat("@").concat(srcBills.get(0).getString("entryseq")).concat("@").concat(srcBills.get(0).getString("billtype")),pcResMsgMap.get("msg"));
								continue;
							}

						}
					}
				}
				//根据工单ID获取成本核算对象
				String costObjectFields = "probill";
				// The result is keyed first by the organization id as a string and then by source
				// entry id, matching the lookup in getPlannedBill.
				Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(
						accountOrgId, plannedArgs.getCostAccountId(),null,costObjectFields, plannedArgs.getAppNum(), plannedArgs.getMftOrderEntryIds(),
						config.getString("calmethod"));
				Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
				getPlannedContext().getCollectReport().logReportDetail(
						String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "PlannedImportDataConfigAction_25",
								"macc-cad-mservice", new Object[0]),config.getString("number")));
				// Only the size of the returned list is used here; the bills themselves reach the
				// context inside getPlannedBill.
				List<DynamicObject> plannedBill = getPlannedBill(
						accountOrgId,
						reProduceCostCenters,
						srcAndTargetBillsMap,
						existCostObjectMap,
						configRuleMappingMap,
						configMappingMap,
						getPlannedContext().getIdEntryIdCompleteMap(),
						getPlannedContext().getIdentryidMftLogMap(),
						getPlannedContext().getExistBillNos(),
						sourcebill,
						plannedArgs.getAppNum());
				getPlannedContext().getCollectReport().logCheckDesc(
						String.format(ResManager.loadKDString("归集数据%s条。", "PlannedImportDataConfigAction_26",
								"macc-cad-mservice", new Object[0]), plannedBill.size()));
			}
		});
	}


	/**
	 * Gathers the non-empty entryId of each source line and adds their child entries; the rule
	 * mapping is not consulted.
	 */
	private Set<Long> getCollectManuEntryIds(Map<String, String> configRuleMappingMap, List<DynamicObject> srcBills){
		Set<Long> manuIds = Sets.newHashSetWithExpectedSize(10);
		for (DynamicObject dyn : srcBills) {
			Long id = dyn.getLong("entryId");
			if(!CadEmptyUtils.isEmpty(id)){
				manuIds.add(id);
			}
		}
		Set<Long> byCoManuEntryIds = getByCoManuEntryIds(manuIds);
		manuIds.addAll(byCoManuEntryIds);
		return manuIds;
	}

	/**
	 * Finds tree entries whose pid is one of the given ids in all three order entities. For
	 * example, entry 10 with children 11 and 12 yields {11, 12}. Only one level is searched, so
	 * grandchildren are not included. Empty input returns an empty set without querying.
	 */
	private Set<Long> getByCoManuEntryIds(Set<Long> manuIds){
		Set<Long> coByManuIds = Sets.newHashSetWithExpectedSize(10);
		if(CadEmptyUtils.isEmpty(manuIds)){
			return coByManuIds;
		}
		QFilter filter = new QFilter("treeentryentity.pid", "in", manuIds);
		DataSet dataSet1 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#1", "pom_mftorder", "treeentryentity.id entryid",
				new QFilter[] { filter }, null);
		DataSet dataSet2 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#2", "om_mftorder", "treeentryentity.id entryid",
				new QFilter[] { filter }, null);
		DataSet dataSet3 = QueryServiceHelper.queryDataSet("getCollectManuEntryIds#3", "prop_mftorder", "treeentryentity.id entryid",
				new QFilter[] { filter }, null);
		// The union appends rows from the other two queries; duplicate ids collapse in the
		// returned set.
		dataSet1 = dataSet1.union(dataSet2);
		dataSet1 = dataSet1.union(dataSet3);
		while(dataSet1.hasNext()){
			Row row = dataSet1.next();
			Long entryId = row.getLong("entryid");
			if(!CadEmptyUtils.isEmpty(entryId)){
				coByManuIds.add(entryId);
			}
		}

		return coByManuIds;
	}


	/**
	 * Turns one config's source/target pairs into bills to save. A new target gets its cost fields
	 * filled in. An existing bill whose mapped fields or cost object status changed is updated in
	 * place. An existing bill with no change, one already queued in this run, or one whose number
	 * clashes with another bill is skipped. Each handled line is removed from
	 * idEntryIdCompleteMap.
	 */
	private List<DynamicObject> getPlannedBill(Long acctOrg,
											   List<Long> costCenters,
											   Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
											   Map<String, Map<String, DynamicObject>> existCostObjectMap,
											   TreeMap<String ,String> collConfigRuleMappingMap,
											   Map<String,String> configMappingMap,
											   Map<String, DynamicObject> idEntryIdCompleteMap,
											   Map<String, List<String>> identryidMftLogMap,
											   Set<String> existBillNos,
											   String sourcebill,String appNum) {
		List<DynamicObject> plannedBill = new ArrayList<>(10);
		if(CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
			return plannedBill;
		}
		// 需更新的单据
		Map<String,DynamicObject> changePlannedMap = new HashMap<>(16);
		//成本核算对象状态发生变化的明细
		Map<String,DynamicObject> changeStatusMap = new HashMap<>(16);
		//状态发生变化但是找不到对应可操作的成本确认单的情况
		Map<String, List<String>> statusChangeCants = Maps.newHashMapWithExpectedSize(10);
		//处理已经存在的数据
		dealExitsData(idEntryIdCompleteMap,srcAndTargetBillsMap,changePlannedMap,changeStatusMap, new HashSet<>(configMappingMap.keySet()),appNum,statusChangeCants);
		logger.info("已经存在的计划产量归集单:{}",existBillNos);

		Map<String,Set<MftOrderLog>>  createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
		int updNum = 0;
		int addNum = 0;
		PlannedContext context = getPlannedContext();
		Long costAccountId = context.getPlannedArgs().getCostAccountId();
		// This may be null. In that case an old close date is never treated as lying after the
		// period start.
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);

		//本次已待保存的计划产量归集单编号
		List<DynamicObject> planOutPutList = getPlannedContext().getPlanOutPutBills();
		// These are compared below against the source billno joined to entryseq with a hyphen.
		// Because bills from earlier configs are already in the list, the same line is not queued
		// twice.
		Set<String> willSaveBillNoSet = planOutPutList.stream().map(bill -> bill.getString("billno"))
				.collect(Collectors.toSet());

		// A keySet is a view backed by the map, so each remove on idEntryIdCompleteMap in this
		// loop also removes the key from existsIds for later lines.
		Set<String> existsIds = idEntryIdCompleteMap.keySet();

		for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
			DynamicObject srcBill = srcAndTargetBills.getKey();

			// Same object as the entry's value.
			DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);

			// 只处理当前配置方案的源单类型
			if (!sourcebill.equals(srcBill.getString("billtype"))) {
				continue;
			}
			if (targetBill == null) {
				context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
						String.format(
								ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的计划产量归集单据。",
										"PlannedImportDataConfigAction_55", "macc-cad-mservice",
										new Object[0]),
						srcBill.getString("billno"),srcBill.getString("entryseq")));
				continue;
			}
			// A target without a cost center cannot be costed; the line is logged as an error and
			// skipped.
			Long costCenterId = targetBill.getLong("costcenter.id");
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
						String.format(
								ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
										"PlannedImportDataConfigAction_48", "macc-cad-mservice",
										new Object[0]),
						srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}

			// Cost centers outside the organization's list are skipped without a message.
			if (!costCenters.contains(costCenterId)) {
				continue;
			}

			//查找成本核算对象
			DynamicObject costObject = null;
			// A cost object already set on the target wins. Otherwise it is looked up by
			// organization id string and then by source entry id.
			if(targetBill.containsProperty("costobject") && targetBill.getDynamicObject("costobject") != null){
				costObject = targetBill.getDynamicObject("costobject");
			}else{
				String srcEntryId = srcBill.getString("entryId");
				Map<String,DynamicObject> costObjectMap = existCostObjectMap.get(String.valueOf(acctOrg));
				costObject = costObjectMap == null ? null : costObjectMap.get(srcEntryId);
			}
			if(costObject == null){
				// The "sca" app reports that no audited, unsettled cost object exists; other apps
				// report only that no audited one exists.
				if("sca".equals(appNum)){
					context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
							String.format(
									ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。",
											"PlannedImportDataConfigAction_49", "macc-cad-mservice",
											new Object[0]),
									srcBill.getString("billno"), srcBill.getString("entryseq")));
				}else{
					context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
							String.format(
									ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。",
											"PlannedImportDataConfigAction_50", "macc-cad-mservice",
											new Object[0]),
									srcBill.getString("billno"), srcBill.getString("entryseq")));
				}
				continue;
			}

			// Called for every line that has a cost object, before the duplicate and change checks
			// below. It receives the output list and the completion map, so it can act on them
			// even for lines that are skipped afterward.
			generateMftOrderLogs(
					acctOrg,
					costCenterId,
					costObject,
					createPlanDataByLogMap,
					srcBill,
					targetBill,
					existsIds,
					changePlannedMap,
					plannedBill,
					configMappingMap,
					idEntryIdCompleteMap);
			// Key format is "id-entryId", for example "1001-2002", matching the keys of the change
			// maps and existsIds.
			String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId");

			boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
			boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);

			// An existing bill with no field or status change is left as it is. Its completion
			// entry is removed so it is treated as handled.
			if (existsIds.contains(idAndEntryId) && !isNeedChangeData && !isStatusChangeData) {
				context.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4",
								"macc-cad-mservice", new Object[0]),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在计划产量归集单据，且没有数据变化，该单导入结束。", "PlannedImportDataConfigAction_56",
										"macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				logger.info("源单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！",
						srcBill.getString("billno"), srcBill.getString("entryseq"));
				idEntryIdCompleteMap.remove(idAndEntryId);
				//生产订单数据过滤处理
				if("pom_mftorder".equals(sourcebill) || "om_mftorder".equals(sourcebill)){
					if(identryidMftLogMap != null){
						List<String> keys = identryidMftLogMap.get(idAndEntryId);
						if(keys != null){
							for (String key : keys) {
								idEntryIdCompleteMap.remove(key);
							}
						}
					}else{
						removeExistMftOrderLog(idAndEntryId,idEntryIdCompleteMap);
					}
				}
				continue;
			}
			// The line was already queued by an earlier config in this run, so it is dropped here.
			if(willSaveBillNoSet.contains(srcBill.getString("billno")+"-"+srcBill.getString("entryseq"))){
				idEntryIdCompleteMap.remove(idAndEntryId);
				context.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4",
								"macc-cad-mservice", new Object[0]),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已导入，该单导入结束。", "PlannedImportDataConfigAction_57",
										"macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			// A bill with the same billno-entryseq number exists but is not linked to this id and
			// entry, so nothing is created to avoid a number clash.
			if(!existsIds.contains(idAndEntryId) && existBillNos.contains(srcBill.getString("billno")+"-"+srcBill.getString("entryseq"))){

				context.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4",
								"macc-cad-mservice", new Object[0]),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的计划产量归集单，该单导入结束。", "PlannedImportDataConfigAction_58",
										"macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				logger.info("源单{}行号{}已存在相同编号的计划产量归集单，该单引入结束！",
						srcBill.getString("billno"), srcBill.getString("entryseq"));

				continue;
			}

			if(isNeedChangeData || isStatusChangeData){
				//配置项需要更新的情况或者成本核算对象状态发生改变的情况
				if(isNeedChangeData && !isStatusChangeData){

					DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
					for (Map.Entry<String,String> configMapping : configMappingMap.entrySet()) {
						String configKey = configMapping.getKey();
						// bizdate is only overwritten within the same year and month; a source
						// moved to another month leaves the stored date unchanged.
						if("bizdate".equals(configKey)){
							Date bizDate = plan.getDate(configKey);
							Date tarBizDate = targetBill.getDate(configKey);
							if(bizDate != null && tarBizDate != null && DateUtils.isSameYearMonth(bizDate,tarBizDate)){
								plan.set(configKey,targetBill.get(configKey));
							}
						}else if(!"closedatetime".equals(configKey)){
							plan.set(configKey,targetBill.get(configKey));
						}else{
							// 原关闭日期为空或在当前期间开始之后，直接更新
							Date closeDate = plan.getDate(configKey);
							if(closeDate == null || (currentPeriod != null && currentPeriod.getDate("begindate") != null && closeDate.after(currentPeriod.getDate("begindate")))){
								plan.set(configKey,targetBill.get(configKey));
							}else{
								// 原关闭日期在当前期间以前，除关闭日期外其他字段没有变化时不更新
								Set<String> selectFields = new HashSet<>(configMappingMap.keySet());
								selectFields.remove("closedatetime");
								String oldVal = CommonCollConfigService.getBillInfoBySelectFields(plan, selectFields);
								String newVal = CommonCollConfigService.getBillInfoBySelectFields(targetBill, selectFields);
								if(oldVal.equals(newVal)){
									plan = null ;
									break;
								}
							}
						}
					}
					// A null plan means nothing to save; it is not counted and not added.
					targetBill = plan;
					if(targetBill != null){
						updNum++;
					}
				}else{
					// The cost object status changed, possibly along with field values.
					DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
					// When no matching cost confirmation could be removed, the bill cannot be
					// reopened, so the line is only logged and skipped.
					if(statusChangeCants.containsKey(idAndEntryId)){
						List<String> accountNames = statusChangeCants.get(idAndEntryId);
						String accountNameStr = "";
						if(accountNames != null){
							accountNameStr = String.join("，",accountNames.toArray(new String[]{}));
						}
						logger.info("工单{}行号{}工单结算当期进行了反关闭，计划产量归集单差量引入时，对应的成本确认单无法自动删除，导致计划产量归集单无法调整为“未关闭”状态。",
								srcBill.getString("billno"), srcBill.getString("entryseq"));
						continue;
					}
					if("sca".equals(appNum)){
						// For "sca", checkPlanStatus decides from the source line, cost object and
						// stored bill whether this line is skipped.
						boolean isContinue = checkPlanStatus(srcBill, costObject, plan);
						if(isContinue){
							continue;
						}
					}
					for (Map.Entry<String,String> configMapping : configMappingMap.entrySet()) {
						String configKey = configMapping.getKey();
						if("bizdate".equals(configKey)){
							Date bizDate = plan.getDate(configKey);
							Date tarBizDate = targetBill.getDate(configKey);
							if(bizDate != null && tarBizDate != null && DateUtils.isSameYearMonth(bizDate,tarBizDate)){
								plan.set(configKey,targetBill.get(configKey));
							}
						}else if(!"closedatetime".equals(configKey)){
							plan.set(configKey,targetBill.get(configKey));
						}else{
							// 原关闭日期为空或在当前期间开始之后，直接更新
							Date closeDate = plan.getDate(configKey);
							if(closeDate == null || (currentPeriod != null && currentPeriod.getDate("begindate") != null && closeDate.after(currentPeriod.getDate("begindate")))){
								plan.set(configKey,targetBill.get(configKey));
							}else{
								// 原关闭日期在当前期间以前，除关闭日期外其他字段没有变化时不更新
								Set<String> selectFields = new HashSet<>(configMappingMap.keySet());
								selectFields.remove("closedatetime");
								String oldVal = CommonCollConfigService.getBillInfoBySelectFields(plan, selectFields);
								String newVal = CommonCollConfigService.getBillInfoBySelectFields(targetBill, selectFields);
								if(oldVal.equals(newVal)){
									plan = null ;
									break;
								}
							}
						}
					}
					// The close status fields are copied only when the field pass did not discard
					// the update.
					if (plan != null) {
						plan.set("closestatu",targetBill.get("closestatu"));
						plan.set("closestyle",targetBill.get("closestyle"));
						plan.set("closeuser",targetBill.get("closeuser"));
						updNum++;
					}
					targetBill = plan;
				}
			}else {//新增的情况

				// New bill: cost center, cost object and auxpty come from the matched cost object
				// rather than from the mapping.
				targetBill.set("costcenter_id",costCenterId);
				targetBill.set("costobject_id", costObject.getLong("id"));
				targetBill.set("auxpty", costObject.getLong("auxpty"));

				BigDecimal totalinQty = targetBill.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO :targetBill.getBigDecimal("totalinqty"); //已入库数量
				// Work in process is qty minus the received quantity, floored at zero. For
				// example, qty 100 with 30 received gives 70, and 120 received gives 0. A missing
				// received quantity counts as zero.
				totalinQty = targetBill.getBigDecimal("qty").subtract(totalinQty); //在制品数量 = 计划产量 - 已入库数量
				totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty; //剩余在制品

				targetBill.set("wipqty", totalinQty);
				// Creator and auditor are both the current user, stamped with the same server
				// time, so new bills are saved already audited.
				targetBill.set("creator", RequestContext.get().getCurrUserId());
				targetBill.set("createtime", TimeServiceHelper.now());
				targetBill.set("auditor", RequestContext.get().getCurrUserId());
				targetBill.set("auditdate", TimeServiceHelper.now());
				addNum++;
			}


			if (targetBill != null) {
				plannedBill.add(targetBill);
			}
		}
		// The counters accumulate across configs and organizations rather than being reset for
		// each call.
		getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
		getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
		// Appending here is what makes these bill numbers visible to the already-queued check in
		// later getPlannedBill calls.
		getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
		logger.info("新增的计划产量归集单:{}", plannedBill.size());

		return plannedBill;
	}

}
