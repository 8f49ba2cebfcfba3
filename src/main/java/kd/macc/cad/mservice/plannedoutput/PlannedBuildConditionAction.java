/*
 * Prepares the shared PlannedContext for the later collection steps. It stores the import date
 * scope for the accounting organization, the cost centers the current user may use, the cost
 * object rules and the cost centers grouped by rule, and the dimension map when a configuration
 * scheme is on. It may also generate cost objects before collection starts. If no rule group is
 * found, it posts a tip, reports the run as finished and leaves the rule maps empty.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

public class PlannedBuildConditionAction extends AbstractPlannedAction {
    private static final Log logger =  LogFactory.getLog(PlannedBuildConditionAction.class);

    @Override
    protected void doExecute(){
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        Long accountOrgId = plannedArgs.getAccountOrgId();
        List<Long> costCenterIds = plannedArgs.getCostCenterIds();
        List<Long> mftOrderEntryIds = plannedArgs.getMftOrderEntryIds();
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = getPlannedContext().getAcctOrgCalmethodCostCenters();
        String appNum = plannedArgs.getAppNum();
        // The progress total depends on the app, 24 steps for "aca" and 5 otherwise, and this
        // action reports step 1.
        int totalNum = "aca".equals(appNum) ? 24 : 5;
        refreshProgress(ResManager.loadKDString("已构建条件，开始归集。", "PlannedBuildConditionAction_0", "macc-cad-mservice"), 1, totalNum, false);
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, plannedArgs.getCostAccountId(), appNum);
        getPlannedContext().getOrgImportScopeDate().put(accountOrgId, importScopeDate);
        // The requested cost centers are narrowed by the current user's data rules for the
        // planned-output bill entity. Only this narrowed list feeds the rule lookups.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(accountOrgId),
                Sets.newHashSet(costCenterIds), "cad_plannedoutputbill", appNum);
        Set<Long> costCenterSet = new HashSet<>(enableCostCenters);
        //组织对应的有权限的成本中心集合
        acctOrgCostCentersMap.put(accountOrgId, costCenterSet);
        Map<String, DynamicObject> rulesMap = null; // 成本核算对象-规则
        Map<String, List<Long>> costCenterByRules = null; // 成本核算规则-成本中心
        Map<Long, String> dimensionAndRuleMap = null; // 成本中心-维度
        // With a configuration scheme, rules are read per accounting organization and cost
        // account, and work center, admin and organization data are fetched for the requested cost
        // centers with the collect report passed along. Otherwise rules come from the accounting
        // organization alone, and dimensionAndRuleMap stays null.
        if(ImportServiceHelper.isStartCollConfigScheme()) {
            // 动态维度
            dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
            // 核算对象
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, plannedArgs.getCostAccountId(), enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);

            CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, getPlannedContext().getCollectReport());
            CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, getPlannedContext().getCollectReport());
            CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, getPlannedContext().getCollectReport());
        }else{
            // 按核算组织获取核算对象规则
            rulesMap = CostObjectHelper.getRulesMap(accountOrgId, enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(accountOrgId, enableCostCenters, rulesMap);
        }

        // Without any rule group, the later steps have no cost centers to collect for, so the run
        // ends here with a tip in the response.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "PlannedBuildConditionAction_1", "macc-cad-mservice"), getPlannedContext().getResponseInfo());
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "PlannedBuildConditionAction_2", "macc-cad-mservice"), -1, 0, false);
            return;
        }

        //组织规则对应的有权限的成本中心集合（按单据概念）
        acctOrgCalmethodCostCentersMap.putAll(costCenterByRules);
        //规则对应核算对象
        getPlannedContext().getAcctOrgObjRules().putAll(rulesMap);

        // Skipped in the branch without a configuration scheme, where the map is null.
        if(!CadEmptyUtils.isEmpty(dimensionAndRuleMap)) {
            getPlannedContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }
        //生成核算对象(指定订单分录或带归集参数时不生成核算对象)
        if (CadEmptyUtils.isEmpty(plannedArgs.getCollectParamMap()) && CadEmptyUtils.isEmpty(mftOrderEntryIds)
                && CostObjectService.containNotOrderTypeRule(accountOrgId, costCenterByRules)
                && "1".equals(CadBgParamUtils.getCadBgParamForString("autoGenCostObject", "1"))) {
            CostObjectService.generateCostObject(accountOrgId, plannedArgs.getCostAccountId(), costCenterIds, plannedArgs.getManuOrgs(), null, plannedArgs.getAppNum(), getPlannedContext().getCollectReport());
        }
        // acctOrgCostCentersMap.size() counts the organization keys in the map.
        logger.info("计划产量归集，获取源单参数。核算组织对应成本中心条数{}", acctOrgCostCentersMap.size());
    }
}
