/*
 * Loads the cost object rules for the accounting organization, cost account and cost centers, and
 * adds them to the shared context. The transfer action later passes these rules to the collection
 * config engine, so this step must run first.
 */
package kd.macc.cad.mservice.workqty;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CostObjectHelper;

public class WorkQtyBuildConditionAction extends AbstractWorkQtyAction {

    @Override
    protected void doExecute() {

        refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "WorkQtyBuildConditionAction_0", "macc-cad-mservice"), 1, 14, false);

        // 组织成本对象
        WorkQtyArgs workQtyArgs = this.getWorkQtyContext().getWorkQtyArgs();
        Long accountOrgId = workQtyArgs.getAcctOrgId();
        List<Long> costCenterIds = workQtyArgs.getCostCenterIds();
        Map<String, DynamicObject> rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId
                , workQtyArgs.getCostAccountId()
                , costCenterIds);

        // The rules are merged into the context's existing map, so a key that is already present
        // is replaced by the newly loaded rule.
        this.getWorkQtyContext().getAcctOrgObjRules().putAll(rulesMap);
    }
}
