/*
 * Runs once per calc method: it finds the org's cost centers for that method, logs them, then
 * walks every scheme of the shared context whose calc method matches. For each scheme it logs the
 * source rows read and drops the scheme if its cost calc dimension has no rule. Otherwise it
 * builds the sorted rule field list, loads the existing cost objects of those cost centers by
 * those fields and hands everything to getMaterialUseBill. It then logs how many bills came out.
 * Subclasses override only getCalMethod and setReportCostCenters, so the variety and category
 * methods share this path.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分批法的材料耗用归集：the batch method (SO) schemes of the batch are turned into material use
 * bills of the org's batch-method cost centers, each row matched to the cost object of its cost
 * center whose dimension values (the scheme's cost object rule fields) are the source row's. The
 * variety (PZ) and category (FL) methods collect the same way under their own calc method.
 */
public class MaterialImportDataForFPConfigAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(MaterialImportDataForFPConfigAction.class);

    /**
     * @return 成本计算方法，与归集配置方案的calmethod比较
     */
    protected String getCalMethod() {
        // Subclasses return their own method value; doExecute uses it both in the cost center key
        // and as the scheme filter.
        return CostObjectEnum.BIZTYPE_SO.getValue();
    }

    /**
     * Puts the cost centers collected for into the collect report.
     */
    protected void setReportCostCenters(List<Long> costCenters) {
        getMatUseContext().getCollectReport().setFpCostCenters(costCenters);
    }

    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();
        String calMethod = getCalMethod();
        // The cost centers of the method are keyed by the org id followed by the method, as the
        // condition step groups them.
        List<Long> methodCostCenters = getMatUseContext().getOrgMethodCostCenters().get(accountOrgId + calMethod);
        // Without cost centers of this method the action ends before touching the report, so the
        // report's cost center slot stays unset.
        if (CadEmptyUtils.isEmpty(methodCostCenters)) {
            logger.info("核算组织:{},没有计算方法{}下的成本中心，材料耗用归集引入结束！", accountOrgId, calMethod);
            return;
        }
        // Logged before the scheme loop, so the report names the cost centers even when no scheme
        // matches.
        setReportCostCenters(methodCostCenters);
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill
                : getMatUseContext().getConfigSrcAndTargetBillsMap().entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            // Schemes of other calc methods are left to the sibling actions, which read the same
            // shared map.
            if (!calMethod.equals(config.getString("calmethod"))) {
                continue;
            }
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Adds one progress step at the start and one at the end of each processed scheme, so
            // three schemes add six steps.
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。",
                    "MaterialImportDataForFPConfigAction_0", "macc-cad-mservice"), config.getString("number")), 1, 0, true);
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // Copied into a list only so the source bills can be counted for the report.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s",
                    "MaterialImportDataForFPConfigAction_1", "macc-cad-mservice"), sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。",
                    "MaterialImportDataForFPConfigAction_2", "macc-cad-mservice"), sourcebillName, srcBills.size()));
            // A scheme whose cost calc dimension has no rule is skipped with a tip; the other
            // schemes still run.
            String dimension = dimensionAndRuleMap.get(config.getLong("costcalcdimension.id"));
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForFPConfigAction_3",
                        "macc-cad-mservice"), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。",
                        "MaterialImportDataForFPConfigAction_4", "macc-cad-mservice"), config.getString("number")));
                continue;
            }
            // Sorted by cost object field, so the cost objects' dimension text and the source
            // rows' text list the fields in the same order.
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            // A scheme with no rule mapping keeps an empty map, which gives an empty field list
            // below.
            if (collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            }
            // Rule keys project and lot, for example, give "lot,project".
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId,
                    matUseArgs.getCostAccountId(), methodCostCenters, costObjectFields, matUseArgs.getAppNum(), null, calMethod, null);
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。",
                    "MaterialImportDataForFPConfigAction_5", "macc-cad-mservice"), config.getString("number")));
            // The context's stored bills and known bill numbers are passed along; the returned
            // list is only counted here.
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, matUseArgs.getCostAccountId(), methodCostCenters,
                    config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
                    getMatUseContext().getIdEntryIdCompleteMap(), getMatUseContext().getExistBillNos(), sourcebill, matUseArgs.getAppNum());
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。",
                    "MaterialImportDataForFPConfigAction_6", "macc-cad-mservice"), materialBills.size()));
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。",
                    "MaterialImportDataForFPConfigAction_7", "macc-cad-mservice"), config.getString("number")), 1, 0, true);
        }
    }
}
