/*
 * Carries the inputs of one material allocation collection as a plain serializable bean. Each
 * setter stores its value as given and each getter returns it, so the cost center list is shared
 * with whoever set it.
 */
package kd.macc.cad.mservice.matalloc;

import java.io.Serializable;
import java.util.List;

/**
 * 材料耗用分配归集参数：the accounting org, cost account and app of one material allocation
 * collection, the allocation entity collected into (sca_matalloc, aca_matalloc or pct_matalloc),
 * the cost centers the user may collect for, and the progress record the steps write to.
 */
public class MatAllocArgs implements Serializable {

    /**
     * Kept fixed so that serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private Long acctOrgId;
    private Long costAccountId;
    private String appNum;
    private String entityId;
    private String progressId;

    /**
     * Null until set.
     */
    private List<Long> costCenterIds;

    /**
     * Every field starts null, this one included, and nothing here checks that a value was set.
     */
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

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * Stored as given, without copying, so later changes to the list show through the getter.
     */
    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }
}
