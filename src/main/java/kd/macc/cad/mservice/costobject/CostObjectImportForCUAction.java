/*
 * Walks each accounting org's cost centers from the run arguments, then each collection config
 * whose calmethod is the CU value, then each source row with its converted target bill, and builds
 * cost objects. A row is dropped with a logged error when it lacks a target bill, a cost center, a
 * profit center (when profit center costing is on) or a rule. It is skipped without a message when
 * its cost center is not a CU one. New objects go into the existing-object map as they are made,
 * and the whole list is appended to the context's cost object bills only after every org is done.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 按归集配置方案的核算维度生成成本核算对象：for the cost centers costed by dimension (CU), one cost
 * object per org, cost center and value of the config's cost calc dimension (its calc rule and
 * entry fields). A source row whose dimension already has a cost object, found before the batches
 * or made by an earlier row, is reported as existing.
 */
public class CostObjectImportForCUAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(CostObjectImportForCUAction.class);

    @Override
    protected void doExecute() {
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();
        // Entries put into this map below are seen by later rows, configs and orgs in the same
        // run, since the same reference is used throughout.
        Map<String, Map<String, DynamicObject>> existCostObjectMap = getCostObjectContext().getExistCostObjectMaterialMapForCU();
        // Gathers cost objects across all orgs and configs; they reach the context only at the end
        // of doExecute.
        List<DynamicObject> costObjectItems = new ArrayList<>(100);
        // Inside this lambda a return ends only the current org, acting as continue.
        collectionArgs.getAcctOrgCostCentersMap().forEach((acctOrgId, costCenters) -> {
            // Fetched again for each org; its keys carry the org id, so one map serves every org.
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
            // The key is the org id followed directly by the CU value, with no separator.
            List<Long> cuCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_CU.getValue());
            if (CadEmptyUtils.isEmpty(cuCostCenters)) {
                logger.info("核算组织:{},没有按核算维度的成本中心，成本核算对象引入结束！", acctOrgId);
                return;
            }
            // Called for every org that has CU cost centers, before any of its configs is
            // examined.
            getCostObjectContext().getCollectReport().setCuCostCenters(cuCostCenters);
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                // Only configs whose calmethod equals the CU value are handled; the constant is
                // the receiver, so a null calmethod just skips the config.
                if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。",
                        "CostObjectImportForCUAction_0", "macc-cad-mservice", new Object[0]), config.getString("number")));
                // The same field string as the existing cost objects were read with before the batches.
                Set<String> costObjectFieldSet = new TreeSet<>(CostObjectHelper.getCostObjectFields(getDimension(config)));
                // An empty field set means the config has no dimension. A tip is logged and the
                // config is skipped, so none of its rows are checked.
                if (costObjectFieldSet.isEmpty()) {
                    getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CostObjectImportForCUAction_1", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "CostObjectImportForCUAction_2",
                                    "macc-cad-mservice", new Object[0]), config.getString("number")));
                    continue;
                }
                // The TreeSet sorts and de-duplicates the fields, so the joined string does not
                // depend on entry order; fields b, a, b join to "a,b".
                String costObjectFields = String.join(",", costObjectFieldSet);
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // Loaded once per config over all its target bills and the chosen fields, before
                // the row loop starts.
                Map<String, Map<String, String>> baseDataInfoMap = getBaseDataInfoMap(new ArrayList<>(srcAndTargetBillsMap.values()), costObjectFieldSet);
                // Material flags are computed once per config for this org and cost account, then
                // passed to the dimension string builder for each row.
                Map<Long, Boolean> materialMap = getMaterialMap(acctOrgId, collectionArgs.getCostAccount(), srcAndTargetBillsMap);
                // Counts only the objects this config creates for the current org.
                int count = 0;
                for (Map.Entry<DynamicObject, DynamicObject> srcAndTarget : srcAndTargetBillsMap.entrySet()) {
                    DynamicObject srcBill = srcAndTarget.getKey();
                    DynamicObject targetBill = srcAndTarget.getValue();
                    // Joins bill number, entry seq and bill type with @, for example "B001@1@T",
                    // so the same line number in different bill types logs under different keys.
                    String errorKey = srcBill.getString("billno").concat("@").concat(String.valueOf(srcBill.getString("entryseq")))
                            .concat("@").concat(srcBill.getString("billtype"));
                    if (targetBill == null) {
                        getCostObjectContext().logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。",
                                "CostObjectImportForCUAction_3", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // The cost center comes from the target bill, not the source bill; it decides
                    // both the CU filter and the map key.
                    Long costCenterId = targetBill.getLong("costcenter.id");
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        getCostObjectContext().logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
                                "CostObjectImportForCUAction_4", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // Cost centers costed by another method are left to their own actions.
                    if (!cuCostCenters.contains(costCenterId)) {
                        continue;
                    }
                    long profitCenterId = targetBill.getLong("profitcenter");
                    // The profit center is required only when the context says profit center
                    // costing is on; otherwise an empty one is accepted.
                    if (getCostObjectContext().isProfitCenterCalc() && CadEmptyUtils.isEmpty(profitCenterId)) {
                        getCostObjectContext().logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的利润中心。",
                                "CostObjectImportForCUAction_5", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // The org id and cost center id are joined with no separator, so org 10 and
                    // cost center 23 give "1023"; the same key is used when new objects are stored
                    // below.
                    String key = String.valueOf(acctOrgId) + costCenterId;
                    // This row's dimension string, built from the sorted field list. It is the key
                    // inside the cost center's map, so two rows with equal values under one cost
                    // center yield a single object.
                    String costObjectStr = CostObjectHelper.getCostObjectStrNew(targetBill, costObjectFields, ",", materialMap, false);
                    Map<String, DynamicObject> existObjects = existCostObjectMap.get(key);
                    // Only the presence of the key matters here; the stored object is not read.
                    if (existObjects != null && existObjects.containsKey(costObjectStr)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CostObjectImportForCUAction_1", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。", "CostObjectImportForCUAction_6",
                                        "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // 先按成本中心取规则，取不到再按核算组织取
                    String dimensionId = config.getString("costcalcdimension.id");
                    // Rule keys are joined with @: the cost center rule is
                    // org@costcenter@calmethod@dimension, and the org fallback drops the cost
                    // center, for example 10@23@M@7 and then 10@M@7.
                    DynamicObject rule = objRules.get(String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
                            .concat(config.getString("calmethod")).concat("@").concat(dimensionId));
                    if (rule == null) {
                        rule = objRules.get(String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@").concat(dimensionId));
                    }
                    if (rule == null) {
                        getCostObjectContext().logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。",
                                "CostObjectImportForCUAction_7", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // A null result skips the row without counting or caching it, so a later row
                    // with the same dimension is tried again.
                    DynamicObject costObject = generateDimensionCostObjectBySrcBill(acctOrgId, srcBill, targetBill, rule, baseDataInfoMap);
                    if (costObject == null) {
                        continue;
                    }
                    count++;
                    // Caching the new object under its dimension string before the next row is
                    // what makes a later duplicate in this batch report as existing;
                    // computeIfAbsent creates the cost center's map on first use.
                    existCostObjectMap.computeIfAbsent(key, k -> new HashMap<>(16)).put(costObjectStr, costObject);
                    costObjectItems.add(costObject);
                }
                // The report gets one line per config per org, since the config loop sits inside
                // the org loop.
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个。",
                        "CostObjectImportForCUAction_8", "macc-cad-mservice", new Object[0]), config.getString("number"), count));
            }
        });
        // Appended once after all orgs, so an exception part way through leaves the context's
        // bills unchanged by this action.
        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }

    /** The config's dimension: its cost calc dimension's calc rule followed by each entry field and a comma. */
    private String getDimension(DynamicObject config) {
        DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
        if (costCalcDimension == null) {
            return "";
        }
        String dimension = costCalcDimension.getString("calcrule") == null ? "" : costCalcDimension.getString("calcrule");
        DynamicObjectCollection entries = costCalcDimension.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            dimension = dimension.concat(entry.getString("field")).concat(",");
        }
        return dimension;
    }
}
