/*
 * Builds cost objects for source bills under the work-order costing method whose source bill is
 * not `pom_mftorder`, `om_mftorder` or `prop_mftorder`. For each accounting organisation with
 * work-order cost centers, it walks every collection config with its source-to-target bill map. It
 * checks each source row in a fixed order: target bill, cost center, work-order cost center
 * membership, profit center, existing cost object, then rule. Failures go to `logErrorMsg` under a
 * billno@entryseq@billtype key, and duplicates and generation failures go to the report as tips.
 * `generateCostObjectBySrcBill` fills the target bill's number, name and status fields, and the
 * results are appended to the context's cost object list.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象业务事件引入操作（引入工单成本下非生产工单源单产生的成本核算对象）
 * 
 */
public class CostObjectImportDataOtherAction extends BaseImportDataAction {
	private Log logger = LogFactory.getLog(AcaCostObjectImportDataAction.class);

	@Override
	protected void doExecute() {
		// The base-class step runs first, before the context maps below are read.
		super.doExecute();
		// #message=查询%s
		// #message=获取到“%1$s”%2$s条数据。
		CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
		Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = 
				getCostObjectContext().getConfigSrcAndTargetBillsMap();
		// Because this is a lambda, the `return` below skips only the current organisation, not
		// the rest of the loop.
		acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
			// 查询成本核算规则
			Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
			// The lookup key is the organisation id with the work-order costing value appended
			// directly, with no separator.
			List<Long> reProduceCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters()
					.get(acctOrgId + CostObjectEnum.BIZTYPE_RO.getValue());
			if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
				logger.info("核算组织:{},没有工单成本下的成本中心，成本核算对象引入结束！", acctOrgId);
				return;
			}
			// The same config map is walked for every organisation, so rows belonging to other
			// organisations' cost centers are filtered out later by the cost-center check.
			for (Iterator<Entry<DynamicObject, Map<DynamicObject, DynamicObject>>> iterator = configSrcAndTargetBillsMap.entrySet().iterator(); iterator.hasNext();) {
				Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill = iterator.next();
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebill = config.getString("sourcebill.id");
				String sourcebillName = config.getString("sourcebill.name");
				// 只处理工单成本下非生产工单的源单
				if(!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")) ||"pom_mftorder".equals(sourcebill)||"om_mftorder".equals(sourcebill)||"prop_mftorder".equals(sourcebill)) {
					continue;
				}
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();

				List<DynamicObject> srcBills = new ArrayList<DynamicObject>(srcAndTargetBillsMap.keySet());

				getCostObjectContext().getCollectReport()
						.logReportDetail(String.format(ResManager.loadKDString("查询%s", "CostObjectImportDataOtherAction_13",
								"macc-cad-mservice", new Object[0]), sourcebillName));
				getCostObjectContext().getCollectReport().logCheckDesc(String.format(
						ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "CostObjectImportDataOtherAction_14",
								"macc-cad-mservice", new Object[0]),
						sourcebillName, srcBills.size()));

				// An empty source list moves on to the next config, not the next organisation.
				if (CadEmptyUtils.isEmpty(srcBills)) {
					logger.info("核算组织:{},归集配置方案:{},未获取到源单，成本核算对象引入结束!", acctOrgId, config.getString("number"));
					continue;
				}
				logger.info("核算组织:{},归集配置方案:{},获取到的源单条数:{}", acctOrgId, config.getString("number"), srcBills.size());
				// 显示归集配置方案
				getCostObjectContext().getCollectReport().logReportDetail(String.format(
						ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "CostObjectImportDataOtherAction_4",
								"macc-cad-mservice", new Object[0]),
						config.getString("number")));

				// 收集源单分录id
				List<Long> probillIds = new ArrayList<>(10);
				for (DynamicObject srcBill : srcBills) {
					probillIds.add(srcBill.getLong("entryId"));
				}
				//按核算组织+成本中心获取已经存在的成本核算对象
				Map<String, Set<Long>> existCostObjectManuEntryIdsMap = CostObjectHelper.getExistCostObjectManuEntryIdsMap(acctOrgId, collectionArgs.getCostAccount(), costCenters, probillIds);

				// 生成核算对象
				List<DynamicObject> costObjectItems = new ArrayList<>(10);
				int count = 0;
				// Checks run in a fixed order, and the first failure decides which message the row
				// gets.
				for (DynamicObject srcBill : srcBills) {
					DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
					if (targetBill == null) {
						//#message=源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
										.concat("@").concat(srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。",
												"CostObjectImportDataOtherAction_15",
												"macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					Long costCenterId = targetBill.getLong("costcenter.id");
					if (CadEmptyUtils.isEmpty(costCenterId)) {
						//#message=源单“%1$s”行号“%2$s”没有找到对应的成本中心。
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
										.concat("@").concat(srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
												"CostObjectImportDataOtherAction_16",
												"macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// A cost center outside the work-order list is skipped without any error or
					// tip.
					if (!reProduceCostCenters.contains(costCenterId)) {
						// 不计入工单成本，不生成成本核算对象
						continue;
					}
					// The profit center may be loaded either as a referenced object or as a raw
					// id, so both forms are read here.
					Long profitCenterId = 0L;
					if (targetBill.get("profitcenter") instanceof DynamicObject) {
						profitCenterId = targetBill.getLong("profitcenter.id");
					} else {
						profitCenterId = targetBill.getLong("profitcenter");
					}

					// A profit center is required only when the context has profit-center
					// calculation turned on.
					if (getCostObjectContext().isProfitCenterCalc() && CadEmptyUtils.isEmpty(profitCenterId)) {
						//#message=源单“%1$s”行号“%2$s”没有找到对应的利润中心。
						getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@")
								.concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype"))
								, String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的利润中心。",
												"CostObjectImportDataOtherAction_21",
												"macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					Set<Long> existCostObjectManuEntryIds = existCostObjectManuEntryIdsMap.get(String.valueOf(acctOrgId));
					// An existing cost object for this entry is reported as a tip, not an error,
					// so it does not become a collection difference.
					if(!CadEmptyUtils.isEmpty(existCostObjectManuEntryIds) && existCostObjectManuEntryIds.contains(srcBill.getLong("entryId"))) {
						//#message=提示
						//#message=源单“%1$s”行号“%2$s”已存在成本核算对象。
						getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CostObjectImportDataOtherAction_7",
								"macc-cad-mservice", new Object[0]), String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。",
												"CostObjectImportDataOtherAction_17",
												"macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// Tries the rule for the specific cost center first and then falls back to one
					// without a cost center. For example, org 100, cost center 200, method M and
					// dimension 300 give "100@200@M@300" and then "100@M@300".
					String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
							.concat(config.getString("calmethod")).concat("@")
							.concat(config.getString("costcalcdimension.id"));
					
					DynamicObject rule = objRules.get(key);
					if (rule == null) {
						key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@")
								.concat(config.getString("costcalcdimension.id"));
						rule = objRules.get(key);
					}
					if (rule == null) {
						//#message=源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。
						getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@")
										.concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。",
												"CostObjectImportDataOtherAction_18",
												"macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}

					DynamicObject costObject = generateCostObjectBySrcBill(acctOrgId, srcBill, targetBill, rule);
					if (costObject == null) {
						//#message=提示
						//#message=源单“%1$s”行号“%2$s”生成成本核算对象失败。
						getCostObjectContext().getCollectReport().logTip(
								ResManager.loadKDString("提示", "CostObjectImportDataOtherAction_7",
										"macc-cad-mservice", new Object[0]),
								String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。",
												"CostObjectImportDataOtherAction_19",
												"macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// `count` includes only rows that produced a cost object, and it is the number
					// logged for this config.
					count++;
					//记录已生成成本核算对象的源单分录
					existCostObjectManuEntryIdsMap
						.computeIfAbsent(String.valueOf(acctOrgId), 
								p -> new HashSet<>(10))
						.add(costObject.getLong("probill"));

					costObjectItems.add(costObject);
				}
				// Objects are only collected into the shared context list here; no save happens in
				// this method.
				getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
				//#message=归集配置方案“%1$s”,生成成本核算对象%2$s个。
				getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”,生成成本核算对象%2$s个。", "CostObjectImportDataOtherAction_20",
						"macc-cad-mservice", new Object[0]), config.getString("number"), count));
			}
		});
	}

	/**
	 * Returns null when either the target bill or the rule is missing. Otherwise it fills the
	 * given target bill in place and returns that same instance. The caller has already made sure
	 * `costcenter` is set, because this method reads it without a null check.
	 */
	@Override
	public DynamicObject generateCostObjectBySrcBill(Long acctOrgId, DynamicObject srcBill, DynamicObject costObject,
			DynamicObject rule) {
		if (costObject == null || rule == null) {
			return null;
		}

		DynamicObject costCenter = costObject.getDynamicObject("costcenter");

		String ruleAss = rule.getString("objruleass");
		String ccNumber = costCenter.getString("number") + "-";
		// The prefix always ends with the cost center number and a dash. An empty rule prefix
		// gives "CC01-", and a prefix "R1" gives "R1-CC01-".
		ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;
		String ruleNameAss = rule.getString("objrulenameass");
		String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";
		ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;

		// The extension settings are comma-separated codes. Only `CR_CPBM` and `CR_GGXH` affect
		// the number, and only `CRN_CPMC` and `CRN_GGXH` affect the name.
		String[] ruleNumberExt = rule.getString("rulenumberext").split(",");
		String[] ruleNameExt = rule.getString("rulenameext").split(",");

		// 源单的单据编号
		String srcNum = srcBill.getString("billno");
		// 源单分录行号
		String srcRow = srcBill.getString("entryseq");
		// The material object is kept in a local variable before the field is replaced by its id,
		// because number, name and model are read from it afterwards.
		DynamicObject material = costObject.getDynamicObject("material");
		costObject.set("material", material.getLong("id"));
		String materialNumber = material.getString("number");
		String materialName = material.getString("name");
		String materialModelnum = material.getString("modelnum");

		// With the "R1-CC01-" prefix, bill "SO001" and row 2, this gives "R1-CC01-SO001-2". The
		// material number and model are appended only when their codes are configured and the
		// values are non-empty.
		String billNo = ruleAss + srcNum + "-" + srcRow;
		if (Arrays.asList(ruleNumberExt).contains("CR_CPBM") && !CadEmptyUtils.isEmpty(materialNumber)) {
			billNo += "-" + materialNumber;
		}

		if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum)) {
			billNo += "-" + materialModelnum;
		}

		costObject.set("costobjectrule", rule.get("id"));
		costObject.set("org", acctOrgId);
		costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
		costObject.set("sotype", rule.getString("sotype"));
		costObject.set("rule", rule.getString("rule"));
		costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
		costObject.set("biztype", rule.getString("biztype"));
		costObject.set("weight", 1);
		// 单据编号，长度不够需要截取
		if (billNo.length() > 255) {
			billNo = billNo.substring(0, 255);
		}
		costObject.set("billno", billNo);

		// The name follows the same pattern as the number, using the localized cost center name
		// and the name extension codes.
		String billName = ruleNameAss + srcNum + "-" + srcRow;
		if (Arrays.asList(ruleNameExt).contains("CRN_CPMC") && !CadEmptyUtils.isEmpty(materialName)) {
			billName += "-" + materialName;
		}
		if (Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum)) {
			billName += "-" + materialModelnum;
		}

		// The name gets the same 255-character cut as the number.
		if (billName.length() > 255) {
			billName = billName.substring(0, 255);
		}
		costObject.set("name", billName);

		costObject.set("creator", RequestContext.get().getUserId());
		costObject.set("createtime", new Date());
		// When the bill already has status "C", the auditor and audit date are filled with the
		// current user and time as well.
		if ("C".equals(costObject.getString("billstatus"))) {
			costObject.set("auditor", RequestContext.get().getUserId());
			costObject.set("auditdate", new Date());
		}
		return costObject;
	}
}
