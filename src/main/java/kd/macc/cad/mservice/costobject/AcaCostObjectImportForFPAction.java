/*
 * Generates cost objects from collection configuration schemes, for each accounting organisation
 * in the collection arguments whose calculation method cost centers include BIZTYPE_SO ones. For
 * each configuration with calmethod BIZTYPE_SO, it walks the source-bill to converted-target-bill
 * pairs and checks each target row in turn. The checks cover cost center, profit center, material,
 * production number, duplicates and the object rule. A row that fails is logged against the key
 * billno@entryseq@billtype and skipped; a row that passes becomes a cost object through
 * generateMeterialCostObjectBySrcBill. The context's existing-material map is read and extended as
 * rows succeed, and every generated object is appended to the context's cost object bills at the
 * end.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分批法下根据归集配置方案生成成本核算对象
 */
public class AcaCostObjectImportForFPAction extends BaseImportDataAction {
	
	private Log logger = LogFactory.getLog(AcaCostObjectImportForFPAction.class);
	@Override
	protected void doExecute() {
		// The collection arguments supply both the organisation-to-cost-centers map iterated below
		// and the cost account used in the auxiliary property query.
		CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
		Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();
		// Objects from every organisation and configuration gather here and are handed to the
		// context only once, after all loops finish.
		List<DynamicObject> costObjectItems = new ArrayList<>(1000);
		// Keys are acctOrgId directly followed by costCenterId with no separator; values are
		// material@bomversion@auxpty@producenum strings that mark cost objects already present.
		Map<String,List<String>> existCostObjectMaterialIdsMap = getCostObjectContext().getExistCostObjectMaterialMap();
		// A return inside this lambda only ends the current organisation; the loop then moves on
		// to the next one.
		acctOrgCostCentersMap.forEach((acctOrgId,costCenters)->{
			Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
			// The lookup key is the organisation id string followed directly by the BIZTYPE_SO
			// value, so organisation 100 gives "100" plus that value.
			List<Long> acctOrgSimpleCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_SO.getValue());
			if(CadEmptyUtils.isEmpty(acctOrgSimpleCostCenters)) {
				logger.info("核算组织:{},没有分批法下的成本中心，成本核算对象引入结束！", acctOrgId);
				return;
			}
			getCostObjectContext().getCollectReport().setFpCostCenters(acctOrgSimpleCostCenters);
			Iterator<Entry<DynamicObject, Map<DynamicObject, DynamicObject>>> configEntryIter = configSrcAndTargetBillsMap.entrySet().iterator();
			while (configEntryIter.hasNext()) {
				Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill = configEntryIter.next();
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebill = config.getString("sourcebill.id");
				// Configurations with any other calculation method are skipped, and nothing is
				// written to the report for them.
				if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
					continue;
				}
				getCostObjectContext().getCollectReport().logReportDetail(String.format(
						ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "AcaCostObjectImportForFPAction_1", "macc-cad-mservice", new Object[0]),
						config.getString("number")));
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				List<DynamicObject> srcBills = new ArrayList<DynamicObject>(srcAndTargetBillsMap.keySet());

				int count = 0;

				// The first pass collects materials that are set and have no auxiliary property,
				// so the price-affecting query below runs once per configuration rather than once
				// per row.
				Set<Long> allMatIds = new HashSet<>();
				for (DynamicObject srcBill : srcBills) {
					DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
					if (targetBillColl == null) {
						continue;
					}
					long material = targetBillColl.getLong("material.id");
					long auxpty = targetBillColl.get("auxpty") == null ? 0L : targetBillColl.getLong("auxpty");
					if (CadEmptyUtils.isEmpty(material) || !CadEmptyUtils.isEmpty(auxpty)) {
						continue;
					}
					allMatIds.add(targetBillColl.getLong("material.id"));
				}
				// The returned subset marks materials whose auxiliary property affects cost; it is
				// checked at the end of each generated row.
				Set<Long> auxptyAffectPriceIds = CostObjectHelper.getHasAuxptyDimMat(acctOrgId, collectionArgs.getCostAccount(), allMatIds,
						CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")));
				// The second pass runs the checks in a fixed order, and the first failing check
				// logs its message and skips the row.
				for (DynamicObject srcBill : srcBills) {
					DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
					if (targetBillColl == null) {
						getCostObjectContext().logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。", "AcaCostObjectImportForFPAction_14", "macc-cad-mservice", new Object[0]),
						srcBill.getString("billno"), srcBill.getString("entryseq"))); 
						continue;
					}
					Long costCenterId = targetBillColl.getLong("costcenter.id");
					if (CadEmptyUtils.isEmpty(costCenterId)) {
						getCostObjectContext().logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "AcaCostObjectImportForFPAction_15", "macc-cad-mservice", new Object[0]),
						srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}

					// A cost center outside this organisation's BIZTYPE_SO list is skipped
					// silently, with no error logged.
					if (!acctOrgSimpleCostCenters.contains(costCenterId)) {
						continue;
					}
					// The profitcenter field may hold either a referenced object or a raw id, so
					// the id is read by whichever form is present.
					Long profitCenterId = 0L;
					if (targetBillColl.get("profitcenter") instanceof DynamicObject) {
						profitCenterId = targetBillColl.getLong("profitcenter.id");
					} else {
						profitCenterId = targetBillColl.getLong("profitcenter");
					}
					// A missing profit center is an error only when profit-center calculation is
					// enabled in the context.
					if (getCostObjectContext().isProfitCenterCalc() && CadEmptyUtils.isEmpty(profitCenterId)) {
						getCostObjectContext().logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的利润中心。", "AcaCostObjectImportForFPAction_23", "macc-cad-mservice", new Object[0]),
						srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					long material = targetBillColl.getLong("material.id");
					if (CadEmptyUtils.isEmpty(material)) {
						// Rows from im_materialreqoutbill report a missing product; rows from all
						// other source bills report a missing material.
						if ("im_materialreqoutbill".equals(sourcebill)) {
							getCostObjectContext().logErrorMsg(
							srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
							String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护产品。", "AcaCostObjectImportForFPAction_16", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
						} else {
							getCostObjectContext().logErrorMsg(
							srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
							String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护物料。", "AcaCostObjectImportForFPAction_17", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
						}
						continue;
					}
					String produceNum = targetBillColl.getString("producenum");
					if (CadEmptyUtils.isEmpty(produceNum)) {
						getCostObjectContext().logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护生产编号。", "AcaCostObjectImportForFPAction_18", "macc-cad-mservice", new Object[0]),
						srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					long bomversion = targetBillColl.get("bomversion") == null ? 0L : targetBillColl.getLong("bomversion");
					long auxpty = targetBillColl.get("auxpty") == null ? 0L : targetBillColl.getLong("auxpty");
					// The duplicate key uses 0 for an absent BOM version or auxiliary property;
					// for example, material 5 with neither and production number P1 gives
					// "5@0@0@P1".
					String mat = String.valueOf(material).concat("@").concat(String.valueOf(bomversion)).concat("@").concat(String.valueOf(auxpty)).concat("@").concat(targetBillColl.getString("producenum"));
					List<String> matInfoList = existCostObjectMaterialIdsMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
					if (matInfoList != null && matInfoList.contains(mat)) {
						getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForFPAction_5", "macc-cad-mservice", new Object[0]),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。", "AcaCostObjectImportForFPAction_19", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}

					// A rule specific to the cost center (org@costcenter@calmethod@dimension) is
					// tried first, and the organisation-wide key (org@calmethod@dimension) is used
					// as the fallback.
					String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
							.concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
					DynamicObject rule = objRules.get(key);
					if (rule == null) {
						key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
						rule = objRules.get(key);
					}
					if (rule == null) {
						getCostObjectContext().logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。", "AcaCostObjectImportForFPAction_20", "macc-cad-mservice", new Object[0]),
						srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					DynamicObject costObject = generateMeterialCostObjectBySrcBill(acctOrgId,targetBillColl, rule);
					if(costObject == null) {
						getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForFPAction_5", "macc-cad-mservice", new Object[0]),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。", "AcaCostObjectImportForFPAction_21", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
                    	// rule is non-null at this point because the null case already returned at
                    	// the check above.
                    	logger.info("核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!",acctOrgId,costCenterId,material,rule.getLong("id"));
						continue;
					}
					// Only objects that were actually generated are counted in the
					// per-configuration summary.
					count++;
					// The new key is recorded at once, so a later row with the same material, BOM,
					// auxiliary property and production number, in this configuration or a later
					// one, is treated as already existing.
					existCostObjectMaterialIdsMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)), p -> new ArrayList<>()).add(mat);
					costObjectItems.add(costObject);
					// An object for a price-affecting material without an auxiliary property is
					// still kept, but with billstatus "A" and an error message saying it stays
					// temporarily saved.
					if (auxptyAffectPriceIds.contains(material) && CadEmptyUtils.isEmpty(auxpty)) {
						costObject.set("billstatus", "A");
						getCostObjectContext().logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”产品启用辅助属性并影响成本，辅助属性为空，成本核算对象状态为暂存。", "AcaCostObjectImportForFPAction_25", "macc-cad-mservice", new Object[0]),
						srcBill.getString("billno"), srcBill.getString("entryseq")));
					}
				}
				// The summary reports per configuration how many objects were generated, not how
				// many rows were read.
				getCostObjectContext().getCollectReport().logCheckDesc(
						String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个。", "AcaCostObjectImportForFPAction_22", "macc-cad-mservice", new Object[0]),
								config.getString("number"), count));
			}
		});
		// All objects are added only after every organisation and configuration has run.
		getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
	}

}
