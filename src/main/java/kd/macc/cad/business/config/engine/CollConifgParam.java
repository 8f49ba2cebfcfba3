/*
 * A serializable set of the collection's parameters, filled by buildEngine and read by the engine,
 * the filters and the transfer. The array setters replace null with empty arrays and the audit
 * date field has a default, while the other fields start as null.
 */
package kd.macc.cad.business.config.engine;

import java.io.Serializable;

/**
 * The main parameters of one collection through the collection-config engine: the app, the
 * accounting org, the cost account and its current period, the manufacturing orgs and cost
 * centers collected for, the target entity, and the source field read as the source bill's audit
 * date (the incremental collections compare it with the date kept on the bills they made).
 */
public class CollConifgParam implements Serializable {

    /**
     * Fixed version id for Java serialization of the parameter object.
     */
    private static final long serialVersionUID = 1L;

    private String appnum;
    private Long calOrgId;
    private Long costAccountId;
    private Long curPeriodId;
    /**
     * Starts as an empty array, so a parameter never set behaves like one set to null.
     */
    private Long[] manuOrgIds = new Long[0];
    private Long[] costCenterIds = new Long[0];
    private String targetEntity;
    /**
     * Default source field for the audit date. setSrcAuditDateField changes it per collection and
     * accepts null as given.
     */
    private String srcAuditDateField = "auditdate";

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    /** Never null: an empty array when no manufacturing org is named. */
    public Long[] getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Long[] manuOrgIds) {
        // Null becomes an empty array, so callers can pass the array to Arrays.asList or loop over
        // it without a null check. The array passed in is kept, not copied.
        this.manuOrgIds = manuOrgIds == null ? new Long[0] : manuOrgIds;
    }

    /** Never null: an empty array when no cost center is named. */
    public Long[] getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Long[] costCenterIds) {
        this.costCenterIds = costCenterIds == null ? new Long[0] : costCenterIds;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    /** The source bills' audit date field, "auditdate" unless set otherwise. */
    public String getSrcAuditDateField() {
        return srcAuditDateField;
    }

    public void setSrcAuditDateField(String srcAuditDateField) {
        this.srcAuditDateField = srcAuditDateField;
    }
}
