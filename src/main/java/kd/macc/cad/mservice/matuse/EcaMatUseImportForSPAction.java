/*
 * For each accounting organization in the run arguments, this action picks the cost centers filed
 * under the service-project ("SP") calculation method and builds material-use bills from the
 * source bills of every SP collection config. Each config must have a cost-calculation dimension
 * rule. Its rule fields are sorted and used to fetch existing SP cost objects for the whole
 * organization, which feed the inherited getMatUseBillBySrcBill together with the config's field
 * mapping. Generated bills are appended to the shared context's bill list, and counts and tips are
 * logged to the context's collect report. Progress is sent at the start, around each config and
 * once at the end.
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
 *  服务项目数据导入生产数据-》材料耗用单据
 *
 */
public class EcaMatUseImportForSPAction extends BaseImportDataAction {
	
	private Log logger = LogFactory.getLog(EcaMatUseImportForSPAction.class);

	@Override
	protected void doExecute() {
		this.refreshProgress(ResManager.loadKDString("服务项目开始。","EcaMatUseImportForSPAction_0","macc-cad-mservice",new Object[0]), 4, 10, true);
		MatUseArgs matUseArgs = this.getMatUseContext().getMatUseArgs();
		Map<Long, List<Long>> acctOrgCostCentersMap = matUseArgs.getAcctOrgCostCentersMap();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getMatUseContext().getConfigSrcAndTargetBillsMap();
		Map<Long, String> dimensionAndRuleMap =  this.getMatUseContext().getDimensionAndRuleMap();
		Map<Long, Map<String, String>> collConfigMappingMap = this.getMatUseContext().getCollConfigMappingMap();
		// The cost-center list in this map is ignored; the SP centers come from the per-method map
		// keyed by organization and method.
		acctOrgCostCentersMap.forEach((acctOrgId,costCenters)->{
			// The key is the organization id concatenated with the SP enum value, mirroring the CU
			// action's lookup.
			List<Long> orgSwCostCenters = this.getMatUseContext().getAcctOrgCalmethodCostCenters().
					get(acctOrgId+CostObjectEnum.BIZTYPE_SP.getValue());
			// An organization without SP cost centers ends early, so none of its configs are
			// touched.
			if(CadEmptyUtils.isEmpty(orgSwCostCenters)) {
				logger.info("核算组织:{},没有服务项目下的成本中心，材料耗用分配引入结束！", acctOrgId);
				return;
			}
			// Runs once for each organization that has SP cost centers, before its configs are
			// handled.
			this.getMatUseContext().getCollectReport().setSpCostCenters(orgSwCostCenters);
	        // The full config map is rescanned for every organization, so a config is processed
	        // again for each qualifying organization.
	        for (Iterator<Entry<DynamicObject, Map<DynamicObject, DynamicObject>>> iterator = configSrcAndTargetBillsMap.entrySet().iterator(); iterator.hasNext();) {
	        	 	Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill = iterator.next();
	        	    DynamicObject config = configSrcAndTargetBill.getKey();
	        	    String sourcebillName = config.getString("sourcebill.name");
	        	    String calmethod = config.getString("calmethod");
	        	  // Only configs whose calculation method equals the SP value are handled here.
	        	  if(!CostObjectEnum.BIZTYPE_SP.getValue().equals(calmethod)) continue;
	        	  refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。","EcaMatUseImportForSPAction_1","macc-cad-mservice",new Object[0]), config.getString("number")), 1, 0, true);
        	   	refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。","EcaMatUseImportForSPAction_2","macc-cad-mservice",new Object[0]), config.getString("number")), 3, 0, false);
	        	  Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
	        	  // The list copy exists only to report the number of source bills.
	        	  List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
	        	  // 生产单据查询
	        	  this.getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s","EcaMatUseImportForSPAction_10","macc-cad-mservice",new Object[0]),sourcebillName));
	        	  this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。","EcaMatUseImportForSPAction_11","macc-cad-mservice",new Object[0]), sourcebillName, srcBills.size()));
	        	  long costcalcdimension = config.getLong("costcalcdimension.id");
	        	  String dimension = dimensionAndRuleMap.get(costcalcdimension);
	        	  // A missing dimension rule means cost objects cannot be matched, so the config
	        	  // is reported as finished and skipped.
	        	  if(CadEmptyUtils.isEmpty(dimension)) {
	        		  this.getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示","EcaMatUseImportForSPAction_5","macc-cad-mservice",new Object[0]),
	        			  String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。","EcaMatUseImportForSPAction_6","macc-cad-mservice",new Object[0]), config.getString("number")));
	        		  continue;
	        	  }
	        	  // Sorting the rule fields keeps the joined field list below in a stable
	        	  // alphabetical order.
	        	  TreeMap<String, String> collConfigRuleMappingMap = new TreeMap<>(CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.FALSE));
	          	  logger.info("已经存在的成本核算对象：{}",collConfigRuleMappingMap);
	        	  String costObjectFields = CadEmptyUtils.isEmpty(collConfigRuleMappingMap.keySet()) ? "" :  String.join(",", collConfigRuleMappingMap.keySet());
	        	  // Unlike the CU action, cost centers are passed as null here, so the
	        	  // existing-object lookup is not narrowed to the organization's SP cost centers.
	        	  Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getEcaExistCostObjectMap(acctOrgId,matUseArgs.getCostAccountId(),null,costObjectFields,CostObjectEnum.BIZTYPE_SP.getValue());		        
	        	  Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
        	      // The "SP" tag is the argument the CU action leaves null; the SP cost centers
        	      // still go in as the cost-center argument.
        	      List<DynamicObject> matUseBillBySrcBills = this.getMatUseBillBySrcBill(acctOrgId, matUseArgs.getCostAccountId(),orgSwCostCenters, srcAndTargetBillsMap , existCostObjectMap , collConfigRuleMappingMap, configMappingMap, "SP",matUseArgs.getAppNum(),CostObjectEnum.BIZTYPE_SP.getValue());
        	      logger.info("服务项目生成材料耗用单据{}条数据",matUseBillBySrcBills.size());
	        	  // Bills are only gathered in the shared context at this point; nothing here
	        	  // saves them.
	        	  this.getMatUseContext().getMatUseBills().addAll(matUseBillBySrcBills);
	        	  this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”归集数据%2$s条。","EcaMatUseImportForSPAction_12","macc-cad-mservice",new Object[0]),config.getString("number"), matUseBillBySrcBills.size()));
	        	      refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。","EcaMatUseImportForSPAction_8","macc-cad-mservice",new Object[0]), config.getString("number")), 1, 0, true);
	        	    }	
		});
		// Sent once after every organization and config has been walked.
		refreshProgress(ResManager.loadKDString("服务项目的数据处理完成。","EcaMatUseImportForSPAction_9","macc-cad-mservice",new Object[0]), 19, 0, false);
	}

}
