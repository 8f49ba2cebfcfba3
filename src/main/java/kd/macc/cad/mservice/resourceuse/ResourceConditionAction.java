/*
 * Builds the conditions for resource-use collection. It checks that cost centers or order entries
 * were requested and filters the cost centers by the current user's data rules. It groups them by
 * cost-object rule and puts the rules and groups into the shared context for the actions that
 * follow. When the collection config scheme is on, it also loads the dimension map and records the
 * work center, admin org and business org links. It also stores one cost center list per business
 * type in the collect report. It can end by generating cost objects when no orders or collect
 * params were given.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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
 * 资源耗用量归集构建条件
 *
 */
public class ResourceConditionAction extends AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(ResourceConditionAction.class);

    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "ResourceConditionAction_2", "macc-cad-mservice"), 1, 7, false);

        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        String appNum = resourceUseArgs.getAppNum();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        List<Long> costCenterIds = resourceUseArgs.getCostCenterIds();
        List<Long> mftOrderEntryIds = resourceUseArgs.getMftOrderEntryIds();

        Map<String, String> responseInfo = getResourceUseContext().getResponseInfo();
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = getResourceUseContext().getOrgMethodCostCenters();

        // 既无生产订单分录也无成本中心时提示并返回
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(costCenterIds)) {
            logger.info("没有在成本参数中配置需要内部系统引入的成本中心。");
            refreshProgress(ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。", "ResourceConditionAction_0", "macc-cad-mservice"), -1, 8, false);
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。", "ResourceConditionAction_0", "macc-cad-mservice"), responseInfo);
            // Only this early exit marks the context to stop; the "no rules" return below leaves
            // that flag unchanged.
            getResourceUseContext().setContinueExecute(false);
            return;
        }

        // 构建成本中心
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(accountOrgId), Sets.newHashSet(costCenterIds), "pct".equals(appNum) ? "pct_resourceuse" : "sca_resourceuse", appNum);

        //初始化映射关系
        Map<String, DynamicObject> rulesMap = null;
        // All three stay null unless a branch sets them; dimensionAndRuleMap is only set when the
        // config scheme is on, hence the empty check before copying it.
        Map<String, List<Long>> costCenterByRules = null;
        Map<Long, String> dimensionAndRuleMap = null;

        //查询启用参数
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            //解析成本对象所用维度及映射关系
            dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
            // Rules are looked up for the user-filtered centers, using the cost account and
            // application as well as the org.
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, resourceUseArgs.getCostAccountId(), enableCostCenters, appNum);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);

            // These link lookups take the requested costCenterIds from the args, not the
            // data-rule-filtered list, and write their results into the collect report.
            List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, 0L, appNum);
            //成本中心关联工作中心
            CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, this.getResourceUseContext().getCollectReport());
            //成本中心关联行政组织
            CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, this.getResourceUseContext().getCollectReport());
            //成本中心关联业务组织
            CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, this.getResourceUseContext().getCollectReport());

            //按成本对象业务类型记录各类成本中心
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            // Keys join the accounting org id and the business-type value as strings, so they must
            // match the format the grouping helper produced. A group that is missing or empty
            // leaves the report's list untouched.
            List<Long> reProduceCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                this.getResourceUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            }

            key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
            List<Long> fpCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(fpCostCenters)) {
                this.getResourceUseContext().getCollectReport().setFpCostCenters(fpCostCenters);
            }

            key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
            List<Long> pzCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(pzCostCenters)) {
                this.getResourceUseContext().getCollectReport().setPzCostCenters(pzCostCenters);
            }

            key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
            List<Long> flCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(flCostCenters)) {
                this.getResourceUseContext().getCollectReport().setFlCostCenters(flCostCenters);
            }

            key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
            List<Long> cuCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(cuCostCenters)) {
                this.getResourceUseContext().getCollectReport().setCuCostCenters(cuCostCenters);
            }

            key = accountOrgId + CostObjectEnum.BIZTYPE_XM.getValue();
            List<Long> xmCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(xmCostCenters)) {
                this.getResourceUseContext().getCollectReport().setXmCostCenters(xmCostCenters);
            }

            key = accountOrgId + CostObjectEnum.BIZTYPE_WBS.getValue();
            List<Long> wbsCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(wbsCostCenters)) {
                this.getResourceUseContext().getCollectReport().setWbsCostCenters(wbsCostCenters);
            }
        } else {
            // Without the config scheme, the rule lookup and grouping use only the org and the
            // filtered centers, not the cost account or application.
            rulesMap = CostObjectHelper.getRulesMap(accountOrgId, enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(accountOrgId, enableCostCenters, rulesMap);
        }

        // With no rule groups there is nothing to collect, so a tip is shown and the context maps
        // are left unfilled.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            refreshProgress(ResManager.loadKDString("没有可用的成本核算对象规则。", "ResourceConditionAction_1", "macc-cad-mservice"), -1, 8, false);
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "ResourceConditionAction_1", "macc-cad-mservice"), responseInfo);
            return;
        }

        // putAll merges into the context's maps, so a key that is already there is overwritten by
        // this run's group.
        acctOrgCalmethodCostCentersMap.putAll(costCenterByRules);
        getResourceUseContext().getRulesMap().putAll(rulesMap);
        if (!CadEmptyUtils.isEmpty(dimensionAndRuleMap)) {
            getResourceUseContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }

        // 未指定生产订单引入且开启自动生成时，在此生成成本对象
        if (CadEmptyUtils.isEmpty(resourceUseArgs.getCollectParamMap()) && CadEmptyUtils.isEmpty(mftOrderEntryIds) && CostObjectService.containNotOrderTypeRule(accountOrgId, costCenterByRules) && "1".equals(CadBgParamUtils.getCadBgParamForString("autoGenCostObject", "1"))) {
            // Runs only when there is no collect param map and no order entries. A rule that is
            // not order-based must exist, and autoGenCostObject must be "1", which is its default.
            // Cost objects are built from the requested cost centers and the manufacturing orgs.
            CostObjectService.generateCostObject(accountOrgId, resourceUseArgs.getCostAccountId(), costCenterIds, resourceUseArgs.getManuOrgs(), null, resourceUseArgs.getAppNum(), this.getResourceUseContext().getCollectReport());
        }
    }
}
