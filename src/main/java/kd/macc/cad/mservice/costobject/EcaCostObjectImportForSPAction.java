/*
 * Builds cost objects for the accounting organizations whose cost centers use the SP calculation
 * method, from source bill rows that have already been converted into target bills. For each
 * organization in the args map it takes that organization's SP cost centers. It then walks every
 * collection config whose calmethod is SP, resolving the dimension fields and loading base data,
 * existing cost objects and material info once per config. Each source row is checked in turn, and
 * any failing row is logged or skipped. Rows that pass get a rule and a generated cost object,
 * which is appended to the context only after all organizations are done.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 其他法下成本核算对象引入
 */
public class EcaCostObjectImportForSPAction extends BaseImportDataAction {

	private static final Log logger = LogFactory.getLog(EcaCostObjectImportForSPAction.class);

	@Override
	protected void doExecute() {
		// All inputs, including the organization-to-cost-center map, the config-to-bill map, the
		// rules and the report, come from the shared cost object context.
		CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
		Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
		// 配置方案和源单转换后的成本核算对象关系Map
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext()
				.getConfigSrcAndTargetBillsMap();
		// Collects results across every organization and config so that the context's bill list is
		// touched only once, at the end of the method.
		List<DynamicObject> costObjectItems = new ArrayList<>(1000);

		// 按照核算组织循环
		Map<Long, String> dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
		acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
			// 核算组织下的成本核算对象规则
			Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
			// 该核算组织下采用其他法的成本中心
			List<Long> acctOrgSPCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters()
					.get(acctOrgId + CostObjectEnum.BIZTYPE_SP.getValue());

			// The lookup key is the organization id followed directly by the SP enum value, with
			// no separator. A null or empty list ends work for this organization only, because the
			// return exits the lambda and not the method.
			if (CadEmptyUtils.isEmpty(acctOrgSPCostCenters)) {
				logger.info("核算组织:{},没有其他法下的成本中心，成本核算对象引入结束！", acctOrgId);
				return;
			}
			// Overwritten for each organization that has SP cost centers, so the report keeps the
			// list from the last one processed.
			getCostObjectContext().getCollectReport().setSpCostCenters(acctOrgSPCostCenters);

			// 按照配置方案循环
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				if (!CostObjectEnum.BIZTYPE_SP.getValue().equals(config.getString("calmethod"))) {//只处理其他法的配置方案
					continue;
				}
				getCostObjectContext().getCollectReport()
						.logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。",
								"EcaCostObjectImportForSPAction_1", "macc-cad-mservice", new Object[0]),
								config.getString("number")));
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				// Source rows are taken from the map's keys, so a row with no target still shows
				// up and is reported at 93.
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

				long costcalcdimension = config.getLong("costcalcdimension.id");
				String dimension = dimensionAndRuleMap.get(costcalcdimension);

				// A config whose dimension id has no entry in the shared map is skipped as a
				// whole, with a tip in the report.
				if (CadEmptyUtils.isEmpty(dimension)) {
					getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "EcaCostObjectImportForSPAction_2", "macc-cad-mservice", new Object[0]),
							String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "EcaCostObjectImportForSPAction_3", "macc-cad-mservice", new Object[0]),
									config.getString("number")));
					continue;
				}

				// The TreeSet sorts and de-duplicates the field names, so the fields {b, a, b}
				// join to "a,b". The existing-object query and getCostObjectStrNew both receive
				// this same ordered string, so their dimension strings line up.
				Set<String> costObjectFieldSet = new TreeSet<>(CostObjectHelper.getCostObjectFields(dimension));
				String costObjectFields = String.join(",", costObjectFieldSet);
				// 获取单据基础资料信息
				Map<String, Map<String, String>> baseDataInfoMap = getBaseDataInfoMap(
						new ArrayList<>(srcAndTargetBillsMap.values()), costObjectFieldSet);

				// 获取已存在的成本核算对象信息
				Map<String, Map<String, DynamicObject>> existCostObjectMaterialIdsMap = CostObjectHelper.getExistCostObjectMap(
						acctOrgId, collectionArgs.getCostAccount(), acctOrgSPCostCenters, costObjectFields,
						collectionArgs.getAppNum(), null, config.getString("calmethod"), null, false);
				// 获取物料信息
				Map<Long, Boolean> materialMap = getMaterialMap(acctOrgId,
						collectionArgs.getCostAccount(), srcAndTargetBillsMap);

				// 按照源单循环，构建成本核算对象
				int count = 0;
				for (DynamicObject srcBill : srcBills) {
					DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
					if (targetBillColl == null) {
						// Errors are keyed as billno@entryseq@billtype, which identifies the exact
						// source row.
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
										.concat("@").concat(srcBill.getString("billtype")),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。",
										"EcaCostObjectImportForSPAction_11", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}

					Long costCenterId = targetBillColl.getLong("costcenter.id");
					if (CadEmptyUtils.isEmpty(costCenterId)) {
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
										.concat("@").concat(srcBill.getString("billtype")),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
										"EcaCostObjectImportForSPAction_12", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// Rows whose cost center is not an SP cost center are dropped without any log
					// entry.
					if (!acctOrgSPCostCenters.contains(costCenterId)) {
						//过滤非其他法下的成本中心
						continue;
					}

					// The profitcenter field may hold either a referenced object or a raw id, and
					// both forms are read here. A missing profit center is rejected only when
					// profit-center calculation is on; otherwise the value 0 passes.
					Long profitCenterId = 0L;
					if (targetBillColl.get("profitcenter") instanceof DynamicObject) {
						profitCenterId = targetBillColl.getLong("profitcenter.id");
					} else {
						profitCenterId = targetBillColl.getLong("profitcenter");
					}
					if (getCostObjectContext().isProfitCenterCalc()
							&& CadEmptyUtils.isEmpty(profitCenterId)) {
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
										.concat("@").concat(srcBill.getString("billtype")),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的利润中心。",
										"EcaCostObjectImportForSPAction_17", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// 返回成本核算对象维度字符串
					String costObjectStr = CostObjectHelper.getCostObjectStrNew(targetBillColl,
							costObjectFields, ",", materialMap, false);
					// Existing objects are grouped by the organization id and cost center id
					// joined with no separator; organization 12 with cost center 3 gives "123".
					// The key built at 179 uses the same format.
					Map<String, DynamicObject> matInfoList = existCostObjectMaterialIdsMap
							.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
					// A row counts as a duplicate if its dimension string already exists in the
					// database. It also counts if an earlier row in this run produced that string,
					// because the map is updated at 178.
					if (!CadEmptyUtils.isEmpty(matInfoList) && matInfoList.containsKey(costObjectStr)) {
						getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "EcaCostObjectImportForSPAction_2", "macc-cad-mservice", new Object[0]),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。",
										"EcaCostObjectImportForSPAction_13", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}

					// 先按成本中心取规则，取不到再按核算组织取
					String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId))
							.concat("@").concat(config.getString("calmethod")).concat("@")
							.concat(config.getString("costcalcdimension.id"));
					DynamicObject rule = objRules.get(key);
					if (rule == null) {
						key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@")
								.concat(config.getString("costcalcdimension.id"));
						rule = objRules.get(key);
					}
					if (rule == null) {
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
										.concat("@").concat(srcBill.getString("billtype")),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。",
										"EcaCostObjectImportForSPAction_14", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					DynamicObject costObject = generateCostObjectBySrcBill(acctOrgId,
							srcBill, targetBillColl, rule, baseDataInfoMap);
					// A null result is reported as a tip rather than an error and does not
					// increase the count.
					if (costObject == null) {
						getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "EcaCostObjectImportForSPAction_2", "macc-cad-mservice", new Object[0]),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。",
										"EcaCostObjectImportForSPAction_15", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						logger.info("核算组织:{},成本中心:{},规则:{}未生成成本核算对象,根据物料生成成本核算对象结束。", acctOrgId, costCenterId,
								rule.getLong("id"));
						continue;
					}
					count++;
					// Registering the new object under its dimension string stops later rows with
					// the same string from generating a second object.
					existCostObjectMaterialIdsMap
							.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)),
									k -> new HashMap<>())
							.put(costObjectStr, costObject);
					costObjectItems.add(costObject);
				}
				// The count reported here is only the objects generated for this config within the
				// current organization.
				getCostObjectContext().getCollectReport()
						.logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象“%2$s”个。",
								"EcaCostObjectImportForSPAction_16", "macc-cad-mservice", new Object[0]),
								config.getString("number"), count));
			}
		});
		// Run after every organization has been processed.
		getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
	}
}
