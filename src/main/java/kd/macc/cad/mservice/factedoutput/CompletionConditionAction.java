/*
 * Prepares one completed-output collection before the import. It stops the run when there is
 * nothing to collect for, stores the org's import scope and writes its first range on the report.
 * It then loads the cost object rules, groups the cost centers by calc method and puts the groups,
 * rules and cost center set into the shared context for the later steps. Which rule look-up is
 * used depends on whether the collection-config scheme is on. When there are no order entries it
 * may also generate cost objects first.
 */
package kd.macc.cad.mservice.factedoutput;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 完工产量归集构建条件：groups the cost centers collected for by the calc method of their cost object
 * rules, keeps the org's import scope, and records both on the collect report for the steps after
 * it.
 */
public class CompletionConditionAction extends AbstractCompletionAction {

    private static final Log logger = LogFactory.getLog(CompletionConditionAction.class);

    /**
     * With neither order entries nor cost centers the run stops here with a tip; with no cost
     * object rule for the cost centers it only gets a tip, and the later steps find nothing to
     * collect.
     */
    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "CompletionConditionAction_0", "macc-cad-mservice"), 1, 5, false);
        CompletionArgs completionArgs = getCompletionContext().getCompletionArgs();
        String appNum = completionArgs.getAppNum();
        Long accountOrgId = completionArgs.getAcctOrgId();
        List<Long> costCenterIds = completionArgs.getCostCenterIds();
        List<Long> mftOrderEntryIds = completionArgs.getMftOrderEntryIds();
        Map<String, String> resultInfo = getCompletionContext().getResultInfo();

        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(costCenterIds)) {
            logger.info("没有在成本参数中配置需要内部系统引入的成本中心。");
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。",
                    "CompletionConditionAction_1", "macc-cad-mservice"), resultInfo);
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "CompletionConditionAction_2", "macc-cad-mservice"), -1, 0, false);
            // Marking the context stops the later actions, and the tip is the only result the
            // caller gets.
            getCompletionContext().setContinueExecute(false);
            return;
        }

        // 归集日期范围，只记录第一段到报告
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, completionArgs.getCostAccountId(), appNum);
        // Stored even when null or empty, so later steps still find an entry for this org.
        getCompletionContext().getOrgImportScopeDate().put(accountOrgId, importScopeDate);
        // Only the first range goes on the report, formatted as yyyy-MM-dd～yyyy-MM-dd. A first
        // range without "start" leaves the report's date range unset.
        if (!CadEmptyUtils.isEmpty(importScopeDate) && importScopeDate.get(0).containsKey("start")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            getCompletionContext().getCollectReport().setDateRange(format.format(importScopeDate.get(0).get("start"))
                    .concat("～").concat(format.format(importScopeDate.get(0).get("end"))));
        }

        Map<String, DynamicObject> rulesMap;
        Map<String, List<Long>> costCenterByRules;
        // With the scheme on, the rules are looked up by org, cost account, cost centers and app.
        // The work centers, admin orgs and orgs of the cost centers are also recorded on the
        // report for the import scope.
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            getCompletionContext().getDimensionAndRuleMap().putAll(CostObjectService.getDimensionAndRuleMap());
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, completionArgs.getCostAccountId(), costCenterIds, appNum);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(costCenterIds, rulesMap);
            CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, getCompletionContext().getCollectReport());
            CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, getCompletionContext().getCollectReport());
            CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, getCompletionContext().getCollectReport());
        } else {
            // Without the scheme, the rules depend only on the org and the cost centers.
            rulesMap = CostObjectHelper.getRulesMap(accountOrgId, costCenterIds);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(accountOrgId, costCenterIds, rulesMap);
        }
        // Unlike the check above, this only adds a tip and leaves continueExecute true, so the
        // later steps run with empty context maps.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。",
                    "CompletionConditionAction_3", "macc-cad-mservice"), resultInfo);
            return;
        }
        // 按成本核算对象业务类型记录各类成本中心
        List<Long> roCostCenters = costCenterByRules.get(accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue());
        if (!CadEmptyUtils.isEmpty(roCostCenters)) {
            getCompletionContext().getCollectReport().setReProCostCenters(roCostCenters);
        }
        List<Long> flCostCenters = costCenterByRules.get(accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue());
        if (!CadEmptyUtils.isEmpty(flCostCenters)) {
            getCompletionContext().getCollectReport().setFlCostCenters(flCostCenters);
        }
        getCompletionContext().getOrgMethodCostCenters().putAll(costCenterByRules);
        getCompletionContext().getRulesMap().putAll(rulesMap);
        // The set is a copy of the cost center list, so later changes to the args list do not
        // reach it.
        getCompletionContext().getAcctOrgCostCentersMap().put(accountOrgId, new HashSet<>(costCenterIds));

        // 按成本中心归集且有非工单法规则时，先生成成本核算对象（工单法在引入时按工单生成）
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CostObjectService.containNotOrderTypeRule(accountOrgId, costCenterByRules)
                && "1".equals(CadBgParamUtils.getCadBgParamForString("autoGenCostObject", "1"))) {
            CostObjectService.generateCostObject(accountOrgId, completionArgs.getCostAccountId(), costCenterIds,
                    completionArgs.getManuOrgs(), null, appNum, getCompletionContext().getCollectReport());
        }
    }
}
