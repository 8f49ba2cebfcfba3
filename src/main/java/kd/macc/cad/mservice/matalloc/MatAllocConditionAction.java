/*
 * Sets up the collection: it reports progress step 1, narrows the requested cost centers to those
 * the user may access, stores the import date scope per accounting org, picks cost object rules
 * through the collection config scheme or the older rule lookup, copies the results into the
 * context and generates cost objects. When no rule groups any cost center it only records a tip
 * message and returns, leaving the context maps unfilled and generating no cost objects.
 */
package kd.macc.cad.mservice.matalloc;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/*
* 构建生产归集需要的条件
*
* */
public class MatAllocConditionAction extends AbstractMatAllocAction {

    @Override
    protected void doExecute() {
        MatAllocArgs allocArgs = this.getMatAllocContext().getMatAllocArgs();
        String appNum = allocArgs.getAppNum();
        // 1. 刷新进度
        String opContent = ResManager.loadKDString("构建条件，归集开始。", "MatAllocConditionAction_0", "macc-cad-mservice");
        // Progress shows step 1 of totalNum, replacing any earlier count.
        this.refreshProgress(opContent, 1, this.totalNum, false);

        Long accountOrgId = allocArgs.getAcctOrgId();
        List<Long> costCenterIds = allocArgs.getCostCenterIds();

        Map<String, String> responseInfo = this.getMatAllocContext().getResponseInfo();
        Map<String, List<Long>> orgMethodCostCentersMap = this.getMatAllocContext().getOrgMethodCostCentersMap();

        // 2. 成本中心行权限获取
        RequestContext requestContext = RequestContext.get();
        // The user id is parsed from the request context's string form.
        Long userId = Long.parseLong(requestContext.getUserId());
        // Only these permitted cost centers are used for rule lookup and grouping; the work
        // center, admin org and cost object calls below use the full requested list.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(userId, Collections.singletonList(accountOrgId), Sets.newHashSet(costCenterIds), allocArgs.getEntityId(), appNum);

        // 3.成本规则获取
        Map<String, DynamicObject> rulesMap = null;
        Map<String, List<Long>> costCenterByRules = null;
        Map<Long, String> dimensionAndRuleMap = null;

        // 期间核算日期等导入参数按归集组织记录
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, 0L, appNum);
        // Stored in the context under the accounting org id.
        this.getMatAllocContext().getOrgImportData().put(accountOrgId, importScopeDate);

        // The scheme branch also fills dimensionAndRuleMap and loads work centers, admin orgs and
        // org data into the report; the other branch leaves dimensionAndRuleMap null.
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, allocArgs.getCostAccountId(), enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);

            CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, this.getMatAllocContext().getCollectReport());
            CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, this.getMatAllocContext().getCollectReport());
            CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, this.getMatAllocContext().getCollectReport());
        } else {
            rulesMap = CostObjectHelper.getRulesMap(accountOrgId, enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(accountOrgId, enableCostCenters, rulesMap);
        }
        // With no grouped cost centers the step ends here with a tip in the response info.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "MatAllocConditionAction_1", "macc-cad-mservice"), responseInfo);
            return;
        }
        orgMethodCostCentersMap.putAll(costCenterByRules);
        this.getMatAllocContext().getRulesMap().putAll(rulesMap);
        // Null in the non-scheme branch, so the context map is left unchanged there.
        if (!CadEmptyUtils.isEmpty(dimensionAndRuleMap)){
            this.getMatAllocContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }

        // 生成成本对象
        CostObjectService.generateCostObject(accountOrgId, allocArgs.getCostAccountId(), costCenterIds, null, null, appNum, this.getMatAllocContext().getCollectReport());
    }

}
