/*
 * Holds the parameters of one group cost collection run: org, cost account, cost centers,
 * manufacturing orgs, app number, multi-factory flag, progress id, account type and a sub cost
 * account map. The actions read it through the shared context. The setters store the given
 * references as they are, so lists passed in are shared, not copied.
 */
package kd.macc.cad.mservice.groupcostaccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;

/**
 * @Descripition 集团成本核算参数
 */
public class GroupCostAccountArgs {

    private Long orgId;
    private Long costAccountId;
    /**
     * Starts as an empty list, not null, so callers that never set it still get an empty list.
     */
    private List<Long> costCenterIds = new ArrayList<>(8);
    /**
     * Used by the absorption steps as the org filter when the cost-type map is built.
     */
    private List<Long> manuOrgs = new ArrayList<>(8);
    /**
     * Chooses the action chain in the batch action: "sca" runs the full six-step chain, and any
     * other value runs the three-step chain.
     */
    private String appNum;
    private Boolean isEnableMultiFactory = false;
    private String progressId;
    /**
     * Defaults to the common account type until set.
     */
    private String groupAccountType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
    /**
     * Null until set, unlike the lists, so readers must check for null.
     */
    private Map<Long, Long> groupSubCostaccountMap = null;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Boolean getEnableMultiFactory() {
        return isEnableMultiFactory;
    }

    public void setEnableMultiFactory(Boolean enableMultiFactory) {
        isEnableMultiFactory = enableMultiFactory;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }

    public String getGroupAccountType() {
        return groupAccountType;
    }

    public void setGroupAccountType(String groupAccountType) {
        this.groupAccountType = groupAccountType;
    }

    public Map<Long, Long> getGroupSubCostaccountMap() {
        return groupSubCostaccountMap;
    }

    public void setGroupSubCostaccountMap(Map<Long, Long> groupSubCostaccountMap) {
        this.groupSubCostaccountMap = groupSubCostaccountMap;
    }
}
