/*
 * Looks up the cost object collection rules for each cost account in the arguments. The rules are
 * merged into one map and stored in the context's acctOrgObjRules for later steps.
 */
package kd.macc.cad.mservice.mfgfee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * @description: 查询归集条件（成本对象归集规则）
 */
public class MfgFeeBuildConditionAction extends AbstractMfgFeeAction {


    @Override
    protected void doExecute() {
        // 查询各成本账户的成本对象归集规则
        MfgFeeArgs mfgFeeArgs = getMfgFeeContext().getMfgFeeArgs();
        Long accountOrgId = mfgFeeArgs.getAccountOrgId();
        List<Long> costCenterIds = mfgFeeArgs.getCostCenterIds();
        Map<String, DynamicObject> rulesMap = new HashMap<>(4);
        // putAll lets a later cost account's rule replace an earlier one under the same key. A
        // null cost account set throws here.
        mfgFeeArgs.getCostAccountIds().forEach(costAccountId ->
                rulesMap.putAll(CostObjectHelper.getCostObjectRulesMap(accountOrgId, costAccountId, costCenterIds,mfgFeeArgs.getAppNum()))
        );
        getMfgFeeContext().getAcctOrgObjRules().putAll(rulesMap);
    }

}
