/*
 * Prepares the cost-center and rule data for a material-use import and stores it in the shared
 * MatUseContext. doExecute first sets the progress total for the app. It stops early when neither
 * order entries nor cost centers are given, and otherwise filters the cost centers by the current
 * user's data rules. It records the import date range per accounting org. It then groups the
 * enabled centers by cost-object rules in one of two ways: through the collect-config scheme,
 * which also fills the collect report with per-business-type center lists, or through a plain rule
 * lookup. The results are merged into the context maps, and cost objects may be generated when no
 * order entries were given.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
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
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 物料费用引入构建查询条件
 */
public class MaterialConditionAction extends AbstractMatUseAction {

    private static final Log logger = LogFactory.getLog(MaterialConditionAction.class);

    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        String appNum = matUseArgs.getAppNum();
        // Progress total passed to refreshProgress: 24 for the "aca" app and 21 for every other
        // app.
        int totalNum;
        if ("aca".equals(appNum)) {
            totalNum = 24;
        } else {
            totalNum = 21;
        }
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。",
                "MaterialConditionAction_2", "macc-cad-mservice"), 1, totalNum, false);


        Long accountOrgId = matUseArgs.getAcctOrgId();
        List<Long> costCenterIds = matUseArgs.getCostCenterIds();
        List<Long> mftOrderEntryIds = matUseArgs.getMftOrderEntryIds();
        Map<String, String> responseInfo = getMatUseContext().getResponseInfo();
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = getMatUseContext().getOrgMethodCostCenters();

        boolean mftOrderEntryIsEmpty = CadEmptyUtils.isEmpty(mftOrderEntryIds);
        // The step stops only when both lists are empty; order entries alone are enough to go on.
        if (mftOrderEntryIsEmpty && CadEmptyUtils.isEmpty(costCenterIds)) {
            // 成本中心为空
            logger.info("没有在成本参数中配置需要内部系统引入的成本中心。");
            MsgUtils.putMsg2Map("tip",
                    ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。",
                            "MaterialConditionAction_0", "macc-cad-mservice"),
                    responseInfo);
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。",
                    "MaterialConditionAction_3", "macc-cad-mservice"), -1, 0, false);
            // The continue flag is cleared only here; the no-rules return further down leaves it
            // as it was.
            getMatUseContext().setContinueExecute(false);
            return;
        }
        // 按照数据规则过滤的成本中心
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()),
                Collections.singletonList(accountOrgId), Sets.newHashSet(costCenterIds), matUseArgs.getEntityId(), appNum);


        // On the plain-rule branch dimensionAndRuleMap stays null, which is why it is checked
        // before being merged.
        Map<String, DynamicObject> rulesMap = null;
        Map<String, List<Long>> costCenterByRules = null;
        Map<Long,String> dimensionAndRuleMap = null;


        // 生成归集日期信息
        List<Map<String, Date>> importScopeDate = getImportScopeDate(accountOrgId, matUseArgs.getCostAccountId(), appNum);
        // The date list is stored under the accounting org even when it is empty.
        getMatUseContext().getOrgImportScopeDate().put(accountOrgId,importScopeDate);
        // Only the first map is used; its start and end are each formatted as yyyy-MM-dd and
        // joined with "～" to give the report's date range.
        if (!CadEmptyUtils.isEmpty(importScopeDate) && importScopeDate.get(0).containsKey("start")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String s = simpleDateFormat.format(importScopeDate.get(0).get("start"));
            String end = simpleDateFormat.format(importScopeDate.get(0).get("end"));
            s = s.concat("～").concat(end);
            getMatUseContext().getCollectReport().setDateRange(s);
        }
        if(ImportServiceHelper.isStartCollConfigScheme()){
            //获取成本核算对象集合
            dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, matUseArgs.getCostAccountId(), enableCostCenters, appNum);
            // This grouping takes no org id, unlike the plain-rule call, yet the lookups below
            // still build their keys from the org id.
            costCenterByRules = CostObjectHelper.groupCostCenterByRules( enableCostCenters, rulesMap);

            // These three calls pass the full costCenterIds list, not the centers filtered by data
            // rule.
            CostCenterHelper.getWorkCenter(costCenterIds,importScopeDate,getMatUseContext().getCollectReport());
            CostCenterHelper.getAdminOrg(costCenterIds,importScopeDate,getMatUseContext().getCollectReport());
            CostCenterHelper.getBosOrgs(costCenterIds,importScopeDate,getMatUseContext().getCollectReport());

            // Each key is the org id followed by a business-type value, so org 100 with a type
            // value appended forms one key; each of the seven type lists reaches the report only
            // when it is non-empty.
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            List<Long> reProduceCostCenters = costCenterByRules.get(key);
            if(!CadEmptyUtils.isEmpty(reProduceCostCenters)){
                getMatUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
            List<Long> fpCostCenters = costCenterByRules.get(key);
            if(!CadEmptyUtils.isEmpty(fpCostCenters)){
                getMatUseContext().getCollectReport().setFpCostCenters(fpCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
            List<Long> pzCostCenters = costCenterByRules.get(key);
            if(!CadEmptyUtils.isEmpty(pzCostCenters)){
                getMatUseContext().getCollectReport().setPzCostCenters(pzCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
            List<Long> flCostCenters = costCenterByRules.get(key);
            if(!CadEmptyUtils.isEmpty(flCostCenters)){
                getMatUseContext().getCollectReport().setFlCostCenters(flCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
            List<Long> cuCostCenters = costCenterByRules.get(key);
            if(!CadEmptyUtils.isEmpty(cuCostCenters)){
                getMatUseContext().getCollectReport().setCuCostCenters(cuCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_WBS.getValue();
            List<Long> wbsCostCenters = costCenterByRules.get(key);
            if(!CadEmptyUtils.isEmpty(wbsCostCenters)){
                getMatUseContext().getCollectReport().setWbsCostCenters(wbsCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_XM.getValue();
            List<Long> xmCostCenters = costCenterByRules.get(key);
            if(!CadEmptyUtils.isEmpty(xmCostCenters)){
                getMatUseContext().getCollectReport().setXmCostCenters(xmCostCenters);
            }
        }else {
            rulesMap = CostObjectHelper.getRulesMap(accountOrgId, enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(accountOrgId, enableCostCenters, rulesMap);
        }

        // No grouped centers ends the step with a tip, without clearing the continue flag.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            MsgUtils.putMsg2Map("tip",
                    ResManager.loadKDString("没有可用的成本核算对象规则。",
                            "MaterialConditionAction_1", "macc-cad-mservice"),
                    responseInfo);
            return;
        }

        // putAll merges into the context maps, so an entry with the same key replaces the earlier
        // one.
        acctOrgCalmethodCostCentersMap.putAll(costCenterByRules);
        getMatUseContext().getRulesMap().putAll(rulesMap);
        if(!CadEmptyUtils.isEmpty(dimensionAndRuleMap)) {
            getMatUseContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }
        // Generation runs only for imports without order entries and only when
        // containNotOrderTypeRule returns true for this org's grouping.
        if (mftOrderEntryIsEmpty && CostObjectService.containNotOrderTypeRule(accountOrgId, costCenterByRules)) {
            // 开启自动生成时，生成“成本核算对象”基础资料
            if ("1".equals(CadBgParamUtils.getCadBgParamForString("autoGenCostObject", "1"))) {
                // The parameter defaults to "1", so generation happens unless autoGenCostObject is
                // set to another value; the call gets the unfiltered costCenterIds and null as its
                // fifth argument.
                CostObjectService.generateCostObject(accountOrgId, matUseArgs.getCostAccountId(), costCenterIds,
                        matUseArgs.getManuOrgs(), null, appNum, getMatUseContext().getCollectReport());
            }
        }
    }
}
