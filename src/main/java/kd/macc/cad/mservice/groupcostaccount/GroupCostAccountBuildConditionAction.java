/*
 * Prepares the shared run context at the start of a group cost collection. doExecute reads the
 * org, cost account, cost centers, app number and entity from the context's args. It builds the
 * import time filter and the import scope dates and stores both in the context. When the
 * collection config scheme is on, it preloads work center, admin org and accounting org data for
 * those dates. It then loads the group account type and sub-account map into the args, records the
 * leaf cost accounts and, for five entities, generates cost objects.
 */
package kd.macc.cad.mservice.groupcostaccount;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;

/**
 * 构建条件，运行开始
 * 
 */
public class GroupCostAccountBuildConditionAction extends AbstractGroupCostAccountAction {

    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("构建条件，归集开始", "GroupCostAccountBuildConditionAction_1", "macc-cad-mservice", new Object[0]), 1, 10, false);
        GroupCostAccountContext groupCostAccountContext = getGroupCostAccountContext();
        GroupCostAccountArgs groupCostAccountArgs = groupCostAccountContext.getGroupCostAccountArgs();
        Long orgId = groupCostAccountArgs.getOrgId();
        Long costAccountId = groupCostAccountArgs.getCostAccountId();
        List<Long> costCenterIds = groupCostAccountArgs.getCostCenterIds();
        String appNum = groupCostAccountArgs.getAppNum();
        String entity = groupCostAccountContext.getEntity();
        // The time filter uses the book date field, except for the planned output bill, which uses
        // the business date.
        String bookDateStr = "bookdate";
        // 计划产量单按业务日期取数
        if ("cad_plannedoutputbill".equals(entity)) {
            bookDateStr = "bizdate";
        }

        // 导入、初始化导入截止期间、业务数据取数结束日期
        // 取得导入时间范围
        QFilter importTimeScope = SysParamHelper.getImportTimeScope(orgId, costAccountId, bookDateStr, appNum,
            groupCostAccountContext.getCollectReport());
        // Later steps read this filter back through getImportTimeQf.
        groupCostAccountContext.setImportTimeQf(importTimeScope);

        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(orgId, costAccountId, appNum);
        // The map key joins org and cost account with "@", for example org 100 and account 200
        // give "100@200". put replaces any list stored earlier for that pair.
        groupCostAccountContext.getOrgCostAccountImportScopeDate().put(orgId + "@" + costAccountId, importScopeDate);

        // All three preloads receive the same scope dates computed above. They run before the cost
        // center list can be cleared below, so they still see the cost centers passed in.
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            // 预加载期间、工作中心 。初始化导入截止期间
            CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, getGroupCostAccountContext().getCollectReport());
            // 预加载期间、行政中心。初始化导入截止期间
            CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, getGroupCostAccountContext().getCollectReport());
            // 预加载期间、核算组织。初始化导入截止期间
            CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, getGroupCostAccountContext().getCollectReport());
        }

        // 加载 当前核算体系信息
        initGroupCostParam(groupCostAccountArgs);

        // For a group cost account the cost center list held by the args is emptied in place. This
        // happens after initGroupCostParam has stored the account type and sub-account map.
        if (GroupCostHelper.isGroupCostAccount(costAccountId)) {
            groupCostAccountArgs.getCostCenterIds().clear();
        }

        groupCostAccountContext.setLeafCostAccountIds(GroupCostHelper.getGroupCostAccountLeafList(costAccountId));

        // 先根据参数生成成本对象
        if ("cad_plannedoutputbill".equals(entity) || "cad_factnedoutputbill".equals(entity)
            || "sca_matusecollect".equals(entity) || "aca_matusecollect".equals(entity)
            || "sca_resourceuse".equals(entity)) {
            // Cost objects are generated up front only for the planned output, actual output, two
            // material use collection and resource use entities. Every other entity skips this
            // step.
            CostObjectService.generateCostObject(orgId, costAccountId, costCenterIds, groupCostAccountArgs.getManuOrgs(), null, appNum,
                getGroupCostAccountContext().getCollectReport());
        }

    }

    /**
     * 加载 当前核算体系信息
     * 
     * @param groupCostAccountArgs 参数类
     */
    private void initGroupCostParam(GroupCostAccountArgs groupCostAccountArgs) {
        // Fills gaps in the loaded parameters. A missing type falls back to the common type. A
        // missing map becomes a one-entry map from the cost account id to the org id, for example
        // {200=100}. The code reads caParamMap without a null check, so it expects the helper to
        // return a map.
        Map<String, Object> caParamMap = GroupCostHelper.getCostaccountGroupParam(groupCostAccountArgs.getCostAccountId());
        String costaccuntType = (String)caParamMap.get("costaccuntType");
        if (costaccuntType == null) {
            costaccuntType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
        }
        groupCostAccountArgs.setGroupAccountType(costaccuntType);
        Map<Long, Long> corpCostaccounMap = (Map<Long, Long>)caParamMap.get("corpCostaccounMap");
        if (corpCostaccounMap == null) {
            corpCostaccounMap = new HashMap<>(10);
            corpCostaccounMap.put(groupCostAccountArgs.getCostAccountId(), groupCostAccountArgs.getOrgId());
        }
        groupCostAccountArgs.setGroupSubCostaccountMap(corpCostaccounMap);
    }

}
