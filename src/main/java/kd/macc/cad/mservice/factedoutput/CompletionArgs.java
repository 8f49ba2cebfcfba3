/*
 * Carries the inputs of one completed-output collection from the service to the actions as a plain
 * serializable bean. The condition step reads the org, cost account, app, cost centers, order
 * entries and manufacturing orgs from it. The absorb check reads the org, cost account and app to
 * build its filters. Every getter returns the stored object itself, so the lists and the parameter
 * map can be changed through it.
 */
package kd.macc.cad.mservice.factedoutput;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 完工产量归集参数：what one completed-output collection was asked for, as the service hands it to
 * the actions.
 */
public class CompletionArgs implements Serializable {

    /**
     * Kept fixed so that serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 核算组织
     */
    private Long acctOrgId;

    /**
     * 成本账簿
     */
    private Long costAccountId;

    /**
     * The cost centers left after the user's data rule; null until set.
     */
    private List<Long> costCenterIds;

    /**
     * 生产组织
     */
    private List<Long> manuOrgs;

    /**
     * 应用编号：sca or aca
     */
    private String appNum;

    /**
     * Manufacturing order entry ids to collect for alone; null or empty collects by cost center.
     */
    private List<Long> mftOrderEntryIds;

    /**
     * A collection started by bill changes carries "startDate" and "endDate" here; starts as an
     * empty map.
     */
    private Map<String, Object> collectParamMap = new HashMap<>(16);

    /**
     * 进度标识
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

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * Stored as given, with no copy. The condition step copies it into a set per accounting org,
     * so changes made after that step do not reach that set.
     */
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

    /**
     * The condition step stops the run when both this and the cost center ids are null or empty.
     * It only generates cost objects when this is empty.
     */
    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
    }

    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }

    /**
     * Replaces the empty map the field starts with and keeps the given map as it is, so passing
     * null makes the getter return null.
     */
    public void setCollectParamMap(Map<String, Object> collectParamMap) {
        this.collectParamMap = collectParamMap;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}
