/*
 * Builds cost accounting objects for the variety (PZ) calculation method from source bills that
 * were already mapped to target bills, and hands them to the shared cost object context. For each
 * accounting organization with PZ cost centers, doExecute walks every PZ collection config and
 * screens each source/target pair through checks: target present, cost center set and in the PZ
 * set, profit center when required, material set, not already existing, rule found. A failed check
 * logs an error or tip keyed by the source row and skips that row. Passing rows go through the
 * inherited generateMeterialCostObjectBySrcBill and are buffered locally, then appended to the
 * context in one step at the end.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Import action for PZ cost objects; all of its work happens in the doExecute hook inherited from
 * BaseImportDataAction.
 */
public class AcaCostObjectImportForPZAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(AcaCostObjectImportForPZAction.class);

    @Override
    protected void doExecute() {
        CostObjectArgs collectionArgs = this.getCostObjectContext().getCostObjectArgs();
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getCostObjectContext().getConfigSrcAndTargetBillsMap();
        // Local buffer for every organization and config; the context's bill list is only touched
        // once, after the whole loop.
        List<DynamicObject> costObjectItems = new ArrayList(1000);

        // Keys are acctOrgId directly concatenated with costCenterId, values are
        // "material@bomversion@auxpty" strings; the map is mutated below, so rows later in this
        // run also see objects created earlier in it.
        Map<String, List<String>> existCostObjectMaterialIdsMap = this.getCostObjectContext().getExistCostObjectMaterialMap();
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
            // Lookup key is acctOrgId concatenated with the PZ enum value with no separator; a
            // null or empty list means the organization has no PZ cost centers.
            List<Long> acctOrgPZCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_PZ.getValue()); // 核算组织下品种法成本中心集合
            if(CadEmptyUtils.isEmpty(acctOrgPZCostCenters)){
                logger.info("核算组织:{},没有品种法下的成本中心，成本核算对象引入结束！",acctOrgId);
                // Returning from the lambda only ends this organization; the forEach continues
                // with the next one.
                return;
            }
            getCostObjectContext().getCollectReport().setPzCostCenters(acctOrgPZCostCenters);
            for(Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                // Configs for any other calculation method are skipped, so only PZ bills produce
                // objects here.
                if(!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod")))
                    continue;
                getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString(
                        "归集配置方案“%s”生成成本核算对象。", "AcaCostObjectImportForPZAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")));
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // Keys are copied into a list because they are iterated twice: once to collect
                // materials, once to build objects.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                int count = 0;

                // First pass collects only materials whose target row has a material but an empty
                // auxiliary property, the only case that can reach the draft-status branch at the
                // end of the second pass.
                Set<Long> allMatIds = new HashSet<>();
                for(DynamicObject srcBill : srcBills) {
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    if(targetBillColl != null) {
                        long material = targetBillColl.getLong("material.id");
                        // A missing auxpty is treated as 0, the same value the empty check and the
                        // key built later use.
                        long auxpty = targetBillColl.get("auxpty") == null ? 0L : targetBillColl.getLong("auxpty");
                        if(!CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(auxpty)) {
                            allMatIds.add(targetBillColl.getLong("material.id"));
                        }
                    }
                }
                // Returns the subset of the collected materials that the helper reports as having
                // an auxiliary-property dimension for this organization and cost account.
                Set<Long> auxptyAffectPriceIds = CostObjectHelper.getHasAuxptyDimMat(acctOrgId, collectionArgs.getCostAccount(), allMatIds, CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")));
                for(DynamicObject srcBill : srcBills) {
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    // Errors are keyed as "billno@entryseq@billtype" so each message points at one
                    // source row.
                    if(targetBillColl == null) {
                        getCostObjectContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。", "AcaCostObjectImportForPZAction_12", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    Long costCenterId = targetBillColl.getLong("costcenter.id");
                    if(CadEmptyUtils.isEmpty(costCenterId)) {
                        getCostObjectContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "AcaCostObjectImportForPZAction_13", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // Rows whose cost center is not a PZ center of this organization are dropped
                    // without any log entry.
                    if(!acctOrgPZCostCenters.contains(costCenterId))
                        continue;
                    Long profitCenterId = 0L;
                    // The profit center field may hold a loaded reference object or a bare id, so
                    // it is read either way.
                    if(targetBillColl.get("profitcenter") instanceof DynamicObject) {
                        profitCenterId = targetBillColl.getLong("profitcenter.id");
                    } else {
                        profitCenterId = targetBillColl.getLong("profitcenter");
                    }
                    // A profit center is only mandatory when profit-center calculation is switched
                    // on in the context.
                    if(getCostObjectContext().isProfitCenterCalc() && CadEmptyUtils.isEmpty(profitCenterId)) {
                        getCostObjectContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的利润中心。", "AcaCostObjectImportForPZAction_20", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    long material = targetBillColl.getLong("material.id");
                    if(CadEmptyUtils.isEmpty(material)) {
                        // For material requisition out bills the missing material is reported as a
                        // missing product; other sources report a missing material.
                        if("im_materialreqoutbill".equals(sourcebill)) {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护产品。", "AcaCostObjectImportForPZAction_14", "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                        } else {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护物料。", "AcaCostObjectImportForPZAction_15", "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                        }
                        continue;
                    }
                    long bomversion = targetBillColl.get("bomversion") == null? 0L : targetBillColl.getLong("bomversion");
                    long auxpty = targetBillColl.get("auxpty") == null? 0L : targetBillColl.getLong("auxpty");
                    // Dedup key per row; for example material 1001 with no BOM version and no
                    // auxiliary property gives "1001@0@0".
                    String mat = String.valueOf(material).concat("@").concat(String.valueOf(bomversion)).concat("@").concat(String.valueOf(auxpty));

                    List<String> matInfoList = existCostObjectMaterialIdsMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
                    // An existing object produces only a tip, not an error, and the row is
                    // skipped.
                    if(matInfoList != null && matInfoList.contains(mat)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForPZAction_5", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。", "AcaCostObjectImportForPZAction_16", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }


                    // The cost-center-specific rule is tried first, e.g. org 1 and center 5 give
                    // "1@5@<calmethod>@<dimension id>"; on a miss the organization-level key
                    // without the center is tried.
                    String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@").concat(config.getString("calmethod"))
                        .concat("@").concat(config.getString("costcalcdimension.id"));
                    DynamicObject rule = objRules.get(key);
                    if(rule == null) {
                        key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }
                    if(rule == null) {
                        getCostObjectContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。", "AcaCostObjectImportForPZAction_17", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    // Generation is inherited from the base action and may return null, which is
                    // handled as a tip rather than an error.
                    DynamicObject costObject = this.generateMeterialCostObjectBySrcBill(acctOrgId, targetBillColl, rule);
                    if (costObject == null) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForPZAction_5", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。", "AcaCostObjectImportForPZAction_18", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        logger.info("核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!", acctOrgId, costCenterId, material, rule.getLong("id"));
                        continue;
                    }
                    // Counts only objects actually generated for the current config; reported
                    // after the row loop.
                    count ++;
                    // Registering the key here makes a later row with the same material, BOM
                    // version and auxiliary property under the same organization and cost center
                    // hit the existing-object tip instead of creating a duplicate, including
                    // across later configs.
                    existCostObjectMaterialIdsMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)), p -> new ArrayList<>()).add(mat);
                    costObjectItems.add(costObject);
                    // 品种法：根据产品启用辅助属性
                    if(auxptyAffectPriceIds.contains(material) && CadEmptyUtils.isEmpty(auxpty)) {
                        // A product whose auxiliary property affects cost but has an empty
                        // auxiliary property still gets its object, but with status "A", which the
                        // message below describes as a temporary save; the object is already in
                        // the buffer, so the change carries over.
                        costObject.set("billstatus", "A");
                        getCostObjectContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”产品启用辅助属性并影响成本，辅助属性为空，成本核算对象状态为暂存。", "AcaCostObjectImportForPZAction_22", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                    }

                }
                // Logged once per PZ config, including when the count is zero.
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
                        "归集配置方案“%1$s”生成成本核算对象“%2$s”个。", "AcaCostObjectImportForPZAction_19", "macc-cad-mservice", new Object[0]), config.getString("number"), count));
            }
        });
        // Appends everything gathered for all organizations and configs to the context's cost
        // object bills in one call.
        this.getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }

}
