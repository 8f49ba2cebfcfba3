/*
 * Builds the conditions for a collection run from CostObjectArgs. For each accounting org it loads
 * cost object rules, keeps the cost centers the current user may access, groups them by the
 * rule-derived key, maps them to manufacturing orgs, and writes work center, admin org and org
 * data into the collect report. Results are gathered in local maps and copied into
 * CostObjectContext at the end. For "pct" only the rules are loaded. continueExecute is set to
 * false when no org/center pairs were passed in, or when a non-pct run ends with no grouped
 * centers.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.cad.common.helper.CadLangHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * description: 归集拼装参数阶段
 *
 */
public class CostObjectBuildConditionAction extends AbstractCostObjectAction {

    private static final Log logger = LogFactory.getLog(CostObjectBuildConditionAction.class);

    @Override
    protected void doExecute() {
        CostObjectContext costObjectContext = getCostObjectContext();

        CostObjectArgs collectionArgs = costObjectContext.getCostObjectArgs();
        Map<String, String> responseInfo = costObjectContext.getResponseInfo();
        String appNum = collectionArgs.getAppNum();
        // 组织与成本中心的映射
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        Map<String, DynamicObject> acctOrgRulesMap = new HashMap<>(16);
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = new HashMap<>(16);
        Map<Long, Long> costCenterAndManuOrgMap = new HashMap<>(128);
        // successQty starts as "0" in the response map before any collection work.
        costObjectContext.getResponseInfo().put("successQty", "0");
        // The entity name used when checking data permission on cost centers.
        String entity = ("pct".equals(appNum))? "pct_costobject" : "cad_costobject";
        // The progress bar has 5 steps for "aca" and 8 otherwise; this call reports step 1.
        int totalNum = ("aca".equals(appNum))?5:8;
        refreshProgress(ResManager.loadKDString("已构建条件，开始归集。", "CostObjectBuildConditionAction_0",
                                                "macc-cad-mservice", new Object[0]), 1, totalNum, false);
        acctOrgCostCentersMap.forEach((acctOrgId, costCenterIds) -> {
            // For "pct", rules are loaded with an empty center list and no filtering or grouping
            // is done; return moves on to the next org.
            if ("pct".equals(appNum)) {
                Map<String,DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(acctOrgId, collectionArgs.getCostAccount(),
                        new ArrayList(),appNum);
                acctOrgRulesMap.putAll(objRules);
                return;
            }
            // An empty org id or center list adds a tip to the response and skips only that org.
            if (CadEmptyUtils.isEmpty(acctOrgId) || CadEmptyUtils.isEmpty(costCenterIds)) {
                MsgUtils.putMsg2Map("tip", CadLangHelper.getListCheckCostCenterEmpty(), responseInfo);
                return;
            }

            // 按当前用户的数据权限筛选可用的成本中心
            List<Long> enableCostCenters  = ImportServiceHelper
                    .getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(acctOrgId),
                            Sets.newHashSet(costCenterIds), entity, appNum);

            // An org with no permitted centers is skipped without a message.
            if (CadEmptyUtils.isEmpty(enableCostCenters)) {
                return;
            }


            // Rules are loaded for permitted centers only, and putAll lets a later org overwrite
            // an equal key.
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(acctOrgId, collectionArgs.getCostAccount(),
                    enableCostCenters,appNum);
            acctOrgRulesMap.putAll(objRules);
            // 应按照每一个成本中心根据规则匹配，找到对应的计算方式，根据计算方式，分配到对应的成本中心
            // 根据成本中心分组
            Map<String, List<Long>> orgCalmethodCostCentersMap =
                    CostObjectHelper.groupCostCenterByRules(enableCostCenters, objRules);
            acctOrgCalmethodCostCentersMap.putAll(orgCalmethodCostCentersMap);

            Map<Long, Long> costCenterAndManuOrg =  OrgHelper.getCostCenterAndManuOrgMap(enableCostCenters,appNum);
            costCenterAndManuOrgMap.putAll(costCenterAndManuOrg);

            // The three report lookups below get the full costCenterIds list, including centers
            // filtered out by permission, plus this org's import scope dates.
            List<Map<String,Date>> importScopeDate = SysParamHelper.getImportScopeDate(acctOrgId, collectionArgs.getCostAccount(), appNum);
            CostCenterHelper.getWorkCenter(costCenterIds,importScopeDate,costObjectContext.getCollectReport());
            CostCenterHelper.getAdminOrg(costCenterIds,importScopeDate,costObjectContext.getCollectReport());
            CostCenterHelper.getBosOrgs(costCenterIds,importScopeDate,costObjectContext.getCollectReport());
        });

        // 未传入组织与成本中心，跳过之后的节点。
        if (!CollectionUtils.isEmpty(acctOrgCostCentersMap)) {
            // Results are copied into the context only when org/center pairs were passed in;
            // otherwise later actions are stopped.
            getCostObjectContext().getAcctOrgObjRules().putAll(acctOrgRulesMap);
            getCostObjectContext().getCostCenterAndManuOrgMap().putAll(costCenterAndManuOrgMap);
        } else {
            getCostObjectContext().setContinueExecute(false);
        }

        // 组织与计算方式的成本中心分组为空
        if (!"pct".equals(appNum) && CollectionUtils.isEmpty(acctOrgCalmethodCostCentersMap)) {
            // For non-pct apps, a run in which every org was skipped has no grouped centers, so
            // later actions are stopped too.
            getCostObjectContext().setContinueExecute(false);
        }
        // The grouped centers are copied whenever there are any, for pct as well.
        if(!CollectionUtils.isEmpty(acctOrgCalmethodCostCentersMap)){
            logger.info("核算组织->成本中心size:{}",acctOrgCalmethodCostCentersMap.size());
            getCostObjectContext().getAcctOrgCalmethodCostCenters().putAll(acctOrgCalmethodCostCentersMap);
        }

    }

}
