/*
 * Builds cost accounting objects for the cost centers of each accounting organization whose
 * calculation method is the classification method (FL), working from collection configurations
 * whose calmethod is also FL. For each such organization and configuration it takes the
 * configuration's map of source bill rows to converted target bills from the shared cost object
 * context. It makes two passes over the rows: the first gathers materials that have no auxiliary
 * property, and the second validates each row and generates an object through the inherited
 * generateMeterialCostObjectBySrcBill. Before generating, each row is checked against the
 * context's map of existing material keys, and each new key is added to that map so a repeated key
 * later in the run is skipped. Generated objects are gathered locally and handed to the context's
 * cost object bill list once at the end, while errors, tips and per-configuration counts go to the
 * context and its collect report.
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
 * Runs as one step of the cost object import, reading its inputs from and writing its results to
 * the context supplied by BaseImportDataAction.
 */
public class AcaCostObjectImportForFLAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(AcaCostObjectImportForFLAction.class);


    /**
     * 为核算组织下分类法的成本中心，根据归集配置方案的源单生成成本核算对象
     */
    @Override
    protected void doExecute() {

        // 获取本次归集的参数
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        // 获取核算组织对应的成本中心
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        // 获取到归集配置方案中，配置的源单与转换好的目标单据的映射MAP
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();

        // Holds every object built for every organization and configuration. The capacity of 1000
        // only presizes the list and sets no limit.
        List<DynamicObject> costObjectItems = new ArrayList<DynamicObject>(1000);
        // Keys are the organization id followed directly by the cost center id, with no separator.
        // Values are "material@bomversion@auxpty" strings. Keys added below go into this same map,
        // so a later row with the same key is reported as existing.
        Map<String, List<String>> existCostObjectMaterialIdsMap = getCostObjectContext().getExistCostObjectMaterialMap();

        // Each organization goes through every configuration, so one configuration can produce
        // objects for several organizations.
        acctOrgCostCentersMap.forEach((AcctOrgId, costCenters) -> {

            // 获取成本核算对象规则
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();

            // 获取核算组织对应的分类法为“分类法”的成本中心列表
            List<Long> acctOrgFLCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(AcctOrgId + CostObjectEnum.BIZTYPE_FL.getValue());
            // The lookup key is the organization id with the FL enum value appended as text.
            if (CadEmptyUtils.isEmpty(acctOrgFLCostCenters)) {
                logger.info("核算组织:{},没有分类法下的成本中心，成本核算对象引入结束！", AcctOrgId);
                // Returning inside the lambda ends only the current organization; the forEach
                // moves on to the next one.
                return;
            }
            // Called once for each organization that has FL cost centers.
            getCostObjectContext().getCollectReport().setFlCostCenters(acctOrgFLCostCenters);

            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {

                DynamicObject config = configSrcAndTargetBill.getKey();
                // 获取源单标识
                String sourcebill = config.getString("sourcebill.id");
                // Only FL configurations are processed here. sourcebill is read first and is used
                // later to choose the missing-material message.
                if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                // 日志输出
                getCostObjectContext().getCollectReport().logReportDetail(String.format(
                        ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "AcaCostObjectImportForFLAction_1",
                                "macc-cad-mservice", new Object[0]), config.getString("number")));
                // 获取配置方案下的源单到转换后的目标单的映射
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // The key set is copied into a list so that both passes below walk the same rows
                // in the same order.
                List<DynamicObject> srcBills = new ArrayList<DynamicObject>(srcAndTargetBillsMap.keySet());
                // Counts only the objects actually generated for this configuration in this
                // organization; it feeds the summary line at the end.
                int count = 0;
                // 获取辅助属性为空的产品id，用于判断是否启用辅助属性
                Set<Long> allMatIds = new HashSet<>();
                // 先进行判断，获取物料id
                for (DynamicObject srcBill : srcBills) {
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    if (targetBillColl == null) {
                        continue;
                    }
                    long material = targetBillColl.getLong("material.id");
                    // A null auxpty is treated as 0, which counts as empty.
                    long auxpty = targetBillColl.get("auxpty") == null ? 0 : targetBillColl.getLong("auxpty");

                    if (CadEmptyUtils.isEmpty(material) || !CadEmptyUtils.isEmpty(auxpty)) {
                        continue;
                    }

                    allMatIds.add(targetBillColl.getLong("material.id"));
                }

                // 判断核算组织、物料是否启用辅助属性并且影响成本标识
                Set<Long> auxptyAffectPriceIds = CostObjectHelper.getHasAuxptyDimMat(AcctOrgId, collectionArgs.getCostAccount(), allMatIds,
                        CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")));

                // Second pass: each check that fails logs a message and moves on to the next row,
                // so one bad row never stops the others.
                for (DynamicObject srcBill : srcBills) {
                    // 获取转换好的目标单
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    if (targetBillColl == null) {
                        // Error entries are keyed as "billno@entryseq@billtype", so rows from
                        // different bills or lines stay separate.
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。", "AcaCostObjectImportForFLAction_19",
                                        "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    Long costCenterId = targetBillColl.getLong("costcenter.id");
                    // A null or zero cost center id is treated as missing.
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "AcaCostObjectImportForFLAction_20",
                                        "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    // 跳过不属于分类法的成本中心
                    if (!acctOrgFLCostCenters.contains(costCenterId)) {
                        // Rows whose cost center is not an FL cost center of this organization are
                        // skipped without any log entry.
                        continue;
                    }
                    // 利润中心可能是基础资料，也可能直接是id
                    Long profitCenterId = 0L;
                    // The profitcenter field may hold a base data object or a bare id, so the id
                    // is read in whichever way matches.
                    if (targetBillColl.get("profitcenter") instanceof DynamicObject) {
                        profitCenterId = targetBillColl.getLong("profitcenter.id");
                    } else {
                        profitCenterId = targetBillColl.getLong("profitcenter");
                    }
                    // A missing profit center is an error only when profit center calculation is
                    // switched on; otherwise a zero id is accepted.
                    if (getCostObjectContext().isProfitCenterCalc() && CadEmptyUtils.isEmpty(profitCenterId)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的利润中心。", "AcaCostObjectImportForFLAction_27",
                                        "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    long material = targetBillColl.getLong("material.id");
                    if (CadEmptyUtils.isEmpty(material)) {
                        // Rows from the material requisition outbound bill get the "no product"
                        // message; rows from any other source get the "no material" message.
                        if ("im_materialreqoutbill".equals(sourcebill)) {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护产品。", "AcaCostObjectImportForFLAction_21",
                                            "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                        } else {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护物料。", "AcaCostObjectImportForFLAction_22",
                                            "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                        }
                        continue;
                    }

                    // BOM版本可以为空
                    long bomversion = targetBillColl.get("bomversion") == null ? 0 : targetBillColl.getLong("bomversion");
                    // 赋值辅助属性信息
                    long auxpty = targetBillColl.get("auxpty") == null ? 0 : targetBillColl.getLong("auxpty");

                    // 现有成本核算对象的判断根据 核算组织+成本中心+物料+BOM版本+辅助属性 来计算
                    String mat = String.valueOf(material)
                            .concat("@").concat(String.valueOf(bomversion))
                            .concat("@").concat(String.valueOf(auxpty));
                    // Example: organization 10 and cost center 20 give the lookup key "1020". With
                    // material 5, an empty BOM version and an empty auxiliary property, mat is
                    // "5@0@0".
                    List<String> matInfoList = existCostObjectMaterialIdsMap.get(String.valueOf(AcctOrgId).concat(String.valueOf(costCenterId)));
                    // A duplicate is reported as a tip, not an error, and no second object is
                    // built for it.
                    if (matInfoList != null && matInfoList.contains(mat)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForFLAction_5", "macc-cad-mservice",
                                new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。", "AcaCostObjectImportForFLAction_23",
                                "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    // Rule lookup first tries the cost center specific key
                    // "org@center@calmethod@dimension". If there is no match, it falls back to the
                    // organization-wide key "org@calmethod@dimension".
                    String key = String.valueOf(AcctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
                            .concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        key = String.valueOf(AcctOrgId).concat("@").concat(config.getString("calmethod"))
                                .concat("@").concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }
                    // If neither key finds a rule, the row is logged as an error.
                    if (rule == null) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。", "AcaCostObjectImportForFLAction_24",
                                        "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    // A null result means generation failed. That is logged as a report tip and an
                    // info log line, and the row is not counted.
                    DynamicObject costObject = generateMeterialCostObjectBySrcBill(AcctOrgId, targetBillColl, rule);
                    if (costObject == null) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForFLAction_5", "macc-cad-mservice",
                                new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。", "AcaCostObjectImportForFLAction_25",
                                "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        logger.info("核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!", AcctOrgId, costCenterId, material, rule.getLong("id"));
                        continue;
                    }
                    // The count, the duplicate key registration and the collection below happen
                    // only after an object was generated.
                    count++;

                    // Registering the key right away keeps a later row with the same material, BOM
                    // version and auxiliary property from producing a second object in this run.
                    existCostObjectMaterialIdsMap.computeIfAbsent(String.valueOf(AcctOrgId).concat(String.valueOf(costCenterId)), p -> new ArrayList<>()).add(mat);
                    costObjectItems.add(costObject);

                    // When the material is in auxptyAffectPriceIds and this row has no auxiliary
                    // property, the object is still kept and registered. It is set to status "A"
                    // and an error is logged for the row.
                    if (auxptyAffectPriceIds.contains(material) && CadEmptyUtils.isEmpty(auxpty)) {
                        // 产品启用辅助属性且影响价格，判断辅助属性是否为空，设置成本核算单为暂存状态，添加日志错误信息
                        costObject.set("billstatus", "A");
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”产品启用辅助属性并影响成本，辅助属性为空，成本核算对象状态为暂存。", "AcaCostObjectImportForFLAction_29",
                                        "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                    }
                }
                // Writes one summary line per FL configuration for each organization that reached
                // this loop, even when the count is zero.
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个。",
                        "AcaCostObjectImportForFLAction_26", "macc-cad-mservice", new Object[0]), config.getString("number"), count));
            }
        });
        // Generated objects reach the context's bill list only here, after every organization is
        // done, so nothing is added if an exception stops the loop early.
        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }
}
