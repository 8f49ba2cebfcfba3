/*
 * Sets up what the transfer of a plan resource run works from, once the run has cost centers and
 * collection-config schemes are on. It loads the org's cost object rules for those cost centers
 * and groups the cost centers by rule. It stores both the rules and the groups in the shared
 * context. Each failed check puts a tip into the response map and returns before the context is
 * filled.
 */
package kd.macc.cad.mservice.planresource;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 计划资源归集构建条件：the cost centers collected for (already narrowed to the user's data rule)
 * are grouped by the calc methods of the org's cost object rules; the rules choose the
 * collection-config schemes the transfer runs. Without cost centers, without collection-config
 * schemes or without a usable rule the run answers with a tip and collects nothing.
 */
public class PlanResourceConditionAction extends AbstractPlanResourceAction {

    /**
     * This is true when the run collects through collection-config schemes, taken from the
     * factory.
     */
    private final boolean startCollConfigScheme;

    public PlanResourceConditionAction(boolean startCollConfigScheme) {
        this.startCollConfigScheme = startCollConfigScheme;
    }

    @Override
    protected void doExecute() {
        PlanResourceContext context = getPlanResourceContext();
        PlanResourceArgs args = context.getPlanResourceArgs();
        Map<String, String> responseInfo = context.getResponseInfo();
        // This is step 1 of 5 and sets the progress total to 5, which the difference check later
        // fills.
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "PlanResourceConditionAction_0", "macc-cad-mservice"), 1, 5);
        List<Long> costCenterIds = args.getCostCenterIds();
        // The check treats a null list and an empty list alike.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。",
                    "PlanResourceConditionAction_1", "macc-cad-mservice"), responseInfo);
            return;
        }
        // With schemes off, the tip is set here. The factory then added no transfer or save, so
        // nothing gets collected.
        if (!startCollConfigScheme) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("未启用归集配置方案，计划资源按归集配置方案归集。",
                    "PlanResourceConditionAction_2", "macc-cad-mservice"), responseInfo);
            return;
        }
        Map<String, DynamicObject> rulesMap = CostObjectHelper.getCostObjectRulesMap(args.getAcctOrgId(), args.getCostAccountId(),
                costCenterIds, args.getAppNum());
        // Cost centers that no rule covers drop out. An empty result means no usable rule, so the
        // run stops with a tip.
        Map<String, List<Long>> costCenterByRules = CostObjectHelper.groupCostCenterByRules(costCenterIds, rulesMap);
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "PlanResourceConditionAction_3",
                    "macc-cad-mservice"), responseInfo);
            return;
        }
        // The context maps are filled only here, after every check has passed, so they stay empty
        // on each early return.
        context.getRulesMap().putAll(rulesMap);
        context.getOrgMethodCostCenters().putAll(costCenterByRules);
        context.getCollectReport().logReportDetail(String.format(ResManager.loadKDString("构建计划方案“%s”的归集条件。",
                "PlanResourceConditionAction_4", "macc-cad-mservice"), args.getPlanSchemeNumber()));
        // The count logged is every cost center passed in, including any left out of the rule
        // groups.
        context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("成本中心%s个。", "PlanResourceConditionAction_5",
                "macc-cad-mservice"), costCenterIds.size()));
    }
}
