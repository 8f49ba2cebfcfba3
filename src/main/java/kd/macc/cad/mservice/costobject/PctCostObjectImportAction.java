/*
 * Builds cost accounting objects from converted source-bill rows for every accounting organization
 * and every collection configuration in the shared cost-object context. For each configuration it
 * resolves the accounting dimension and its fields, then loads the cost objects that already
 * exist. Each source row then passes a chain of checks: a converted target row exists, a profit
 * center is present when required, no object exists for the same dimension values, and a rule is
 * found. Rows that pass are turned into new objects. All new objects are appended to the context's
 * bill list only after every organization is done.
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
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Import step whose only output is the cost objects added to the context's bill list; every
 * skipped row is reported through the context's error log or collection report instead.
 */
public class PctCostObjectImportAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(PctCostObjectImportAction.class);

    /**
     * Collects into a local list first, so the context's bill list is untouched until every
     * organization and configuration has been processed.
     */
    @Override
    protected void doExecute() {

        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        /*
         *     key:核算组织
         *     value:成本中心id
         */
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        //获取配置方案以及生成表的映射map
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();
        // 暂存生成的成本核算对象
        List<DynamicObject> costObjectItems = new ArrayList<>(1000);
        // Maps a dimension id to the dimension string that CostObjectHelper expands into field
        // names; a configuration whose dimension id has no entry is skipped whole.
        Map<Long, String> dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            // Rules are looked up per row with a key of the form orgId@calmethod@dimensionId, so
            // one map serves every configuration.
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "PctCostObjectImportAction_0", "macc-cad-mservice", new Object[0]), config.getString("number")));

                //根据配置方案维度及生成表类型，获取不同字段值
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // Iterates over a copy of the source rows, and each row's target is read back from
                // the same map; a key mapped to null is possible and is handled below.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                // 核算对象字段
                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // An empty dimension means no field list can be built, so the tip is logged and
                // the next configuration is tried.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "PctCostObjectImportAction_1", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "PctCostObjectImportAction_2", "macc-cad-mservice", new Object[0]), config.getString("number")));
                    continue;
                }

                // The TreeSet removes duplicate field names and sorts them, so the joined list has
                // a fixed order; for example, fields {material, auxpty} always give
                // "auxpty,material".
                Set<String> costObjectFieldSet = new TreeSet<>(CostObjectHelper.getCostObjectFields(dimension));
                String costObjectFields = String.join(",", costObjectFieldSet);
                //批量获取各个字段:结构--- fieldName:( id:name )
                Map<String, Map<String, String>> baseDataInfoMap = getBaseDataInfoMap(new ArrayList<>(srcAndTargetBillsMap.values()), costObjectFieldSet);

                // 获取已经生成成本核算对象的维度信息,否则重新生成新的成本核算对象
                // 1.成本核算模式不同时生成不同\2.成本核算维度不同时 生成不同
                Map<String, Map<String, DynamicObject>> existCostObjectMaterialIdsMap =
                        CostObjectHelper.getExistCostObjectMap(
                                acctOrgId,
                                collectionArgs.getCostAccount(),
                                null,
                                costObjectFields,
                                collectionArgs.getAppNum(),
                                null,
                                config.getString("calmethod"),
                                null,
                                false);
                // Counts only the objects created for this configuration; it feeds the summary
                // logged after the row loop.
                int count = 0;
                //根据不同的核算对象维度配置，生成成本核算对象
                for (DynamicObject srcBill : srcBills) {
                    // The error key joins billno, entryseq and billtype with "@", for example
                    // "B001@3@T1".
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    if (targetBillColl == null) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。", "PctCostObjectImportAction_3", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // The profit center field may hold a loaded reference object or a bare id, so
                    // the id is read by the path that matches; 0 stays when neither gives one.
                    Long profitCenterId = 0L;
                    if (targetBillColl.get("profitcenter") instanceof DynamicObject) {
                        profitCenterId=targetBillColl.getLong("profitcenter.id");
                    } else {
                        profitCenterId=targetBillColl.getLong("profitcenter");
                    }

                    // A missing profit center blocks the row only when profit-center costing is
                    // on; otherwise a zero id passes through.
                    if (getCostObjectContext().isProfitCenterCalc() && CadEmptyUtils.isEmpty(profitCenterId)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的利润中心。", "PctCostObjectImportAction_4", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    //判断物料+属性组合是否已存在成本中心-组织下
                    String str = CostObjectHelper.getCostObjectStrNew(targetBillColl, costObjectFields, ",", new HashMap<>(), false);
                    // Existing objects are grouped by the organization id as a string, so the
                    // lookup must use String.valueOf rather than the Long.
                    Map<String, DynamicObject> matInfoList = existCostObjectMaterialIdsMap.get(String.valueOf(acctOrgId));
                    // Equal dimension strings mean an object with the same field values already
                    // exists, so the row is reported as a tip, not an error, and skipped.
                    if (!CadEmptyUtils.isEmpty(matInfoList) && matInfoList.containsKey(str)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "PctCostObjectImportAction_1", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。", "PctCostObjectImportAction_8", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    // For example, organization 100 with dimension id 5 gives "100@" + calmethod +
                    // "@5", matching how objRules is keyed.
                    String key = String.valueOf(acctOrgId).concat("@")
                            .concat(config.getString("calmethod")).concat("@")
                            .concat(config.getString("costcalcdimension.id"));

                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。", "PctCostObjectImportAction_5", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // Any rule, source row or base-data failure that yields null is reported as a
                    // tip and also logged with the rule id.
                    DynamicObject costObject = generateCostObjectBySrcBill(acctOrgId, srcBill, targetBillColl, rule, baseDataInfoMap);
                    if (costObject == null) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "PctCostObjectImportAction_1", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。", "PctCostObjectImportAction_6", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        logger.info("核算组织：{},规则：{}未生成成本核算对象,根据物料生成成本核算对象结束。", acctOrgId, rule.getLong("id"));
                        continue;
                    }
                    count++;
                    // Registering the new object under its dimension string makes a later row in
                    // this configuration with the same values take the "already exists" branch,
                    // which prevents duplicates within one run.
                    existCostObjectMaterialIdsMap.computeIfAbsent(String.valueOf(acctOrgId), p -> new HashMap<>()).put(str, costObject);
                    costObjectItems.add(costObject);
                }
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个。", "PctCostObjectImportAction_7", "macc-cad-mservice", new Object[0]), config.getString("number"), count));
            }
        });
        // Only successfully generated objects reach the context; saving them is left to whatever
        // reads the bill list later.
        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }
}
