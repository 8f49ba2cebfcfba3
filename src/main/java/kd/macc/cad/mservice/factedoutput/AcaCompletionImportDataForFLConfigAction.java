/*
 * For each accounting org in the context, finds its classification-method cost centers. For those
 * centers it runs every collection config whose calculation method is classification and generates
 * completion bills from that config's source bills. Per org, outsourcing prices are loaded once
 * and cost centers are logged to the collect report. Per config, the existing cost objects are
 * looked up by the config's sorted rule fields, and generation receives the shared context maps of
 * completed entries and existing bill numbers. Configs with no cost-calculation dimension rule are
 * skipped with a tip.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分类法成本中心归集
 */
public class AcaCompletionImportDataForFLConfigAction extends AbstractCompletionAction{

    private Log logger = LogFactory.getLog(AcaCompletionImportDataForFLConfigAction.class);

    @Override
    protected void doExecute() {

        CompletionContext completionContext = this.getCompletionContext();

        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        completionArgs.getCollectParamMap();

        //核算组织，成本中心map
        Map<Long, Set<Long>> acctOrgCostCentersMap = this.getCompletionContext().getAcctOrgCostCentersMap();

        //核算组织-归集方法，成本中心
        Map<String, List<Long>> orgMethodCostCenters = this.getCompletionContext().getOrgMethodCostCenters();

        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();

        Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();

        Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();

        //归集配置方案-规则维度详细配置
        Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();

        // Returning inside this lambda ends only the current org and moves on to the next.
        acctOrgCostCentersMap.forEach((org, costCenters) -> {

            //分类法-成本中心
            List<Long> classifyCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_FL.getValue()));

            if(CadEmptyUtils.isEmpty(classifyCostCenters)){
                logger.info("核算组织:{},成本中心大小:{},未找到分类法成本中心", org, costCenters.size());
                return;
            }

            //委外加工价格
            Map<Long, String> outSourcePrice = getOutSourcePrice(org, completionArgs.getAppNum());

            getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分类法成本中心", "AcaCompletionImportDataForFLConfigAction_0", "macc-cad-mservice", new Object[0]));
            this.getCompletionContext().getCollectReport().setFlCostCenters(classifyCostCenters);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到分类法成本中心%s个。", "AcaCompletionImportDataForFLConfigAction_18", "macc-cad-mservice", new Object[0]), classifyCostCenters.size()));

            this.getCompletionContext().getCollectReport().setFlCostCenters(classifyCostCenters);
            // Every config is visited for every org. The calmethod check below filters out configs
            // of other methods.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();


                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");

                // 只处理归集方法为分类法的
                if(!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))){
                    continue;
                }

                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> sourceBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "AcaCompletionImportDataForFLConfigAction_30", "macc-cad-mservice", new Object[0]), sourcebillName));
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "AcaCompletionImportDataForFLConfigAction_31", "macc-cad-mservice", new Object[0]), sourcebillName, sourceBills.size()));

                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // Without a dimension rule for the config's cost-calculation dimension, no cost
                // object can be built, so a tip is logged and the next config is tried.
                if(CadEmptyUtils.isEmpty(dimension)){
                    getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCompletionImportDataForFLConfigAction_22", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "AcaCompletionImportDataForFLConfigAction_17", "macc-cad-mservice", new Object[0]), config.getString("number")));
                    continue;
                }

                // A TreeMap sorts the rule field names, so the field list is joined in a stable
                // order: keys {material, auxpty} give "auxpty,material".
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(Long.valueOf(config.getLong("id"))));
                //已经存在的成本对象
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                // Existing cost objects are looked up only among this org's classification cost
                // centers under the current cost account. They are fetched with the sorted rule
                // fields, so generation can reuse them instead of creating duplicates.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(org, completionArgs.getCostAccountId(), classifyCostCenters, costObjectFields, completionArgs.getAppNum());

                //字段映射关系
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "AcaCompletionImportDataForFLConfigAction_23", "macc-cad-mservice", new Object[0]), config.getString("number")));
                // Also passed are the context's shared map of completed entries and set of
                // existing bill numbers, which persist across configs and orgs.
                List<DynamicObject> factnedBills = generateMaterialCompletion(org, completionArgs.getCostAccountId(), classifyCostCenters, srcAndTargetBillsMap, existCostObjectMap,
                        configRuleMappingMap, configMappingMap, completionContext.getIdEntryIdCompleteMap(),
                        outSourcePrice, completionContext.getExistBillNos(), sourcebill, completionArgs.getAppNum());
                // Here the returned bills are used only to log how many were produced.
                getCompletionContext().getCollectReport().logCheckDesc(String.format(String.format(ResManager.loadKDString("归集数据%s条。", "AcaCompletionImportDataForFLConfigAction_24", "macc-cad-mservice", new Object[0]), factnedBills.size()), config.getString("number"), factnedBills.size()));

            }
        });
    }
}
