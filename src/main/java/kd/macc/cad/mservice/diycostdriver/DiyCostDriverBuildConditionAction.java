/*
 * Builds the conditions for the custom cost driver run. It sets progress to step 1 of 14 and reads
 * the org, cost account, cost centers and app number from the args. It then adds the cost object
 * build rules found for them into the context's shared rule map.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * 自定义成本动因，构建条件
 *
 */
public class DiyCostDriverBuildConditionAction extends AbstractDiyCostDriverAction {

	@Override
	protected void doExecute() {
		this.refreshProgress(ResManager.loadKDString("构建条件，归集开始。","DiyCostDriverBuildConditionAction_0","macc-cad-mservice",new Object[0]), 1, 14,false);

		DiyCostDriverArgs diyCostDriverArgs = this.getDiyCostDriverContext().getDiyCostDriverArgs();
		Long accountOrgId = diyCostDriverArgs.getAcctOrgId();
		List<Long> costCenterIds = diyCostDriverArgs.getCostCenterIds();
		// 成本对象构建规则
		Map<String, DynamicObject> rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, diyCostDriverArgs.getCostAccountId(), costCenterIds, diyCostDriverArgs.getAppNum());
		this.getDiyCostDriverContext().getAcctOrgObjRules().putAll(rulesMap);
	}

}
