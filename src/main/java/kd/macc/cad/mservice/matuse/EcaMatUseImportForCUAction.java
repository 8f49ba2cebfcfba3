/*
 * For each accounting organization in the run arguments, this action picks the cost centers filed
 * under the custom ("CU") calculation method and turns the source bills of every CU collection
 * config into material-use bills. Per config it checks that a cost-calculation dimension rule
 * exists, fetches the existing cost objects for the config's rule fields, and hands both to the
 * inherited getMatUseBillBySrcBill. The generated bills are appended to the shared context's list,
 * and counts and tips go to the context's collect report. Organizations with no CU cost centers,
 * and configs without a dimension, are skipped with a log entry or a tip.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 自定义计算方法导入生产数据-》材料耗用单据
 *
 */
public class EcaMatUseImportForCUAction extends BaseImportDataAction {
	
	private Log logger = LogFactory.getLog(EcaMatUseImportForCUAction.class);
	@Override
	protected void doExecute() {
		
		// Opening progress message; the closing one at the end of doExecute is only sent after
		// every organization has been walked.
		this.refreshProgress(ResManager.loadKDString("自定义计算方法的材料耗用，开始","EcaMatUseImportForCUAction_0","macc-cad-mservice",new Object[0]), 4, 10, true);
    	MatUseArgs matUseArgs = this.getMatUseContext().getMatUseArgs();
    	Map<Long, List<Long>> acctOrgCostCentersMap = matUseArgs.getAcctOrgCostCentersMap();
    	Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getMatUseContext().getConfigSrcAndTargetBillsMap();
    	Map<Long, String> dimensionAndRuleMap =  this.getMatUseContext().getDimensionAndRuleMap();
    	Map<Long, Map<String, String>> collConfigMappingMap = this.getMatUseContext().getCollConfigMappingMap();
		
    	// The cost-center list in this map is not used; the CU centers come from the per-method
    	// map below instead.
    	acctOrgCostCentersMap.forEach((acctOrgId,costCenters)->{
    		// The key is built by string concatenation of the organization id and the CU enum
    		// value, so the map must be keyed the same way for the lookup to hit.
    		List<Long> orgCuCostCenters = this.getMatUseContext().getAcctOrgCalmethodCostCenters().
    										get(acctOrgId+CostObjectEnum.BIZTYPE_CU.getValue());
    		if(CadEmptyUtils.isEmpty(orgCuCostCenters)) {
    			logger.info("核算组织:{},没有“自定义”计算方法下的成本中心，材料耗用分配引入结束！", acctOrgId);
    			return;
    		}
    		// Runs once for each organization that has CU cost centers, before any of its configs
    		// are processed.
    		this.getMatUseContext().getCollectReport().setCuCostCenters(orgCuCostCenters);
	        // The whole config map is walked again for every organization, so a CU config is
	        // processed once per qualifying organization.
	        for (Iterator<Entry<DynamicObject, Map<DynamicObject, DynamicObject>>> iterator = configSrcAndTargetBillsMap.entrySet().iterator(); iterator.hasNext();) {
	        	 	Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill = iterator.next();
	        	    DynamicObject config = configSrcAndTargetBill.getKey();
	        	    String sourcebillName = config.getString("sourcebill.name");
	        	    String calmethod = config.getString("calmethod");
	        	    // Configs of any other calculation method are left to their own actions, such
	        	    // as the service-project one below.
	        	    if(!CostObjectEnum.BIZTYPE_CU.getValue().equals(calmethod)) continue;
	        	    refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。","EcaMatUseImportForCUAction_1","macc-cad-mservice",new Object[0]), config.getString("number")), 1, 0, true);
	        	    refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。","EcaMatUseImportForCUAction_2","macc-cad-mservice",new Object[0]), config.getString("number")), 3, 0, false);
	        	    Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
	        	    // The copy is only used to report how many source bills the config holds.
	        	    List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
	        	    // 生产单据查询
	        	    this.getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s","EcaMatUseImportForCUAction_10","macc-cad-mservice",new Object[0]),sourcebillName));
	        	    this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。","EcaMatUseImportForCUAction_11","macc-cad-mservice",new Object[0]),sourcebillName, srcBills.size()));
	        	    long costcalcdimension = config.getLong("costcalcdimension.id");
					String dimension = dimensionAndRuleMap.get(costcalcdimension);
					// Without a dimension rule no cost objects can be matched, so the config is
					// reported as finished and no bills are built for it.
					if(CadEmptyUtils.isEmpty(dimension)) {
						this.getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示","EcaMatUseImportForCUAction_5","macc-cad-mservice",new Object[0]),
								String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。","EcaMatUseImportForCUAction_6","macc-cad-mservice",new Object[0]), config.getString("number")));
						continue;
					}
					// Copying into a TreeMap sorts the rule fields, so the comma-joined field list
					// below comes out in a fixed alphabetical order.
					TreeMap<String, String> collConfigRuleMappingMap = new TreeMap<>(CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.FALSE));
					logger.info("已经存在的成本核算对象：{}",collConfigRuleMappingMap);
					// An empty rule mapping gives an empty field string instead of a join over
					// nothing.
					String costObjectFields = CadEmptyUtils.isEmpty(collConfigRuleMappingMap.keySet()) ? "" : String.join(",", collConfigRuleMappingMap.keySet());
					// Existing cost objects are limited to this organization's CU cost centers.
					Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getEcaExistCostObjectMap(acctOrgId,matUseArgs.getCostAccountId(),orgCuCostCenters,costObjectFields,CostObjectEnum.BIZTYPE_CU.getValue());
					Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
					// The null argument is where the service-project action passes "SP".
					List<DynamicObject> matUseBillBySrcBills = this.getMatUseBillBySrcBill(acctOrgId, matUseArgs.getCostAccountId(),orgCuCostCenters, srcAndTargetBillsMap, existCostObjectMap, collConfigRuleMappingMap, configMappingMap, null,matUseArgs.getAppNum(),CostObjectEnum.BIZTYPE_CU.getValue());
					logger.info("自定义计算方法生成材料耗用单据{}条数据",matUseBillBySrcBills.size());
					// Bills are only collected in the shared context here, not saved.
					this.getMatUseContext().getMatUseBills().addAll(matUseBillBySrcBills);
					this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”归集数据%2$s条。","EcaMatUseImportForCUAction_12","macc-cad-mservice",new Object[0]),config.getString("number"), matUseBillBySrcBills.size()));
					refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。","EcaMatUseImportForCUAction_8","macc-cad-mservice",new Object[0]), config.getString("number")), 1, 0, true);
	        }
    	});
		refreshProgress(ResManager.loadKDString("自定义计算方法的材料耗用数据处理完成。","EcaMatUseImportForCUAction_9","macc-cad-mservice",new Object[0]), 19, 0, false);
	}

	

}
