/*
 * Holds the plain input values of one plan resource collection run. Actions read them through the
 * context. It is Serializable, so an instance can be passed where Java serialization is used.
 */
package kd.macc.cad.mservice.planresource;

import java.io.Serializable;
import java.util.List;

/**
 * Arguments of one plan resource collection run: the accounting org, cost account, the plan
 * scheme (cad_planscheme) collected for, the cost centers and manufacturing orgs, the app and the
 * progress id.
 */
public class PlanResourceArgs implements Serializable {

    /**
     * The accounting org, passed to the cost object rule lookup.
     */
    private Long acctOrgId;
    /**
     * The cost account, passed to the cost object rule lookup.
     */
    private Long costAccountId;
    /**
     * Id of the plan scheme collected for.
     */
    private Long planSchemeId;
    /**
     * Scheme number, written into the report detail by the condition step.
     */
    private String planSchemeNumber;
    /**
     * Cost centers to collect for. When this is null or empty, the condition step answers with a
     * tip and sets up nothing.
     */
    private List<Long> costCenterIds;
    /**
     * Ids of the manufacturing orgs given for the run.
     */
    private List<Long> manuOrgs;
    /**
     * App number. "sca" and "aca" select the actions in initialize, and it is also passed to the
     * rule lookup.
     */
    private String appNum;
    /**
     * Key of the progress param. An id with no param makes refreshProgress do nothing.
     */
    private String progressId;

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPlanSchemeId() {
        return planSchemeId;
    }

    public void setPlanSchemeId(Long planSchemeId) {
        this.planSchemeId = planSchemeId;
    }

    public String getPlanSchemeNumber() {
        return planSchemeNumber;
    }

    public void setPlanSchemeNumber(String planSchemeNumber) {
        this.planSchemeNumber = planSchemeNumber;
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

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}
