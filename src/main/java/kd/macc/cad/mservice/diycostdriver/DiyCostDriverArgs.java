/*
 * Holds the arguments of one custom cost driver collection run. Because it is Serializable, its
 * field types must stay serializable too. Every field is a plain property except the scheme set,
 * which is filled through its getter.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 自定义成本动因数值归集-业务参数. The getters hand out the live collections, so callers that
 * modify them modify this object.
 */
public class DiyCostDriverArgs implements Serializable {

    // 核算组织
    private Long acctOrgId;
    // 成本账簿
    private Long costAccountId;
    // 成本中心
    private List<Long> costCenterIds = new ArrayList<>(8);
    // 配置方案
    private Set<Long> collectConfigIds = new HashSet<>(16);
    // 业务来源
    private String appNum;
    // 任务id
    private String progressId;
    // 生产组织
    private List<Long> manuOrgs = new ArrayList<>(8);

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
     * Replaces the list outright, unlike setManuOrgs. After a null is passed here,
     * getCostCenterIds returns null, and the transfer step's toArray on it throws.
     */
    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /**
     * No setter exists; the steps add the schemes whose bills they made to the returned set.
     */
    public Set<Long> getCollectConfigIds() {
        return collectConfigIds;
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

    /**
     * Starts as an empty list, so with no orgs set the transfer step hands the engine an empty
     * array rather than null.
     */
    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    /**
     * A null or empty list is ignored and the previous list kept, so getManuOrgs never returns
     * null.
     */
    public void setManuOrgs(List<Long> manuOrgs) {
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            this.manuOrgs = manuOrgs;
        }
    }
}
