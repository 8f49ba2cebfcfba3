/*
 * A bean that a caller fills and hands to a standard cost update run; it only stores values and
 * checks none of them. The primitive flags default to false, but isTrackUpdate is a Boolean that
 * stays null until set, so a reader has three cases to handle for it.
 */
package kd.macc.cad.common.dto;

import java.util.List;

import kd.bos.context.RequestContext;

/**
 * Parameters of a standard cost update run: the caller's request context, the update bills and
 * their source cost type, and how the update is to be done.
 */
public class UpdateParam {

    private RequestContext rc;
    private String pageId;
    private boolean quickUpdateFlag;
    /**
     * Read through getIsPurMat rather than isPurMat; together with setIsPurMat, bean introspection
     * sees this as a property named isPurMat, and isConfigUpdate works the same way.
     */
    private boolean isPurMat;
    private Long srcCostTypeId;
    /**
     * Stored and returned as given, so the caller's list and this field are the same list; it is
     * null until set.
     */
    private List<Long> updatBillIds;
    private boolean isConfigUpdate;
    private Boolean isTrackUpdate;

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isQuickUpdateFlag() {
        return quickUpdateFlag;
    }

    public void setQuickUpdateFlag(boolean quickUpdateFlag) {
        this.quickUpdateFlag = quickUpdateFlag;
    }

    public boolean getIsPurMat() {
        return isPurMat;
    }

    public void setIsPurMat(boolean isPurMat) {
        this.isPurMat = isPurMat;
    }

    public Long getSrcCostTypeId() {
        return srcCostTypeId;
    }

    public void setSrcCostTypeId(Long srcCostTypeId) {
        this.srcCostTypeId = srcCostTypeId;
    }

    public List<Long> getUpdatBillIds() {
        return updatBillIds;
    }

    public void setUpdatBillIds(List<Long> updatBillIds) {
        this.updatBillIds = updatBillIds;
    }

    public boolean getIsConfigUpdate() {
        return isConfigUpdate;
    }

    public void setIsConfigUpdate(boolean isConfigUpdate) {
        this.isConfigUpdate = isConfigUpdate;
    }

    public Boolean getIsTrackUpdate() {
        return isTrackUpdate;
    }

    public void setIsTrackUpdate(Boolean isTrackUpdate) {
        this.isTrackUpdate = isTrackUpdate;
    }
}
