/*
 * Serializable holder for the arguments of one planned-output collection run. It carries the
 * accounting organization, cost account, cost centers, optional order entries, manufacturing
 * organizations, application number, progress id and extra collection parameters. Actions read it
 * from the PlannedContext.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PlannedArgs implements Serializable {

    private Long accountOrgId;
    private Long costAccountId;
    private List<Long> costCenterIds;
    private List<Long> mftOrderEntryIds;
    private List<Long> manuOrgs;

    private String appNum;
    private String progressId;
    /**
     * Starts true. setMftOrderEntryIds turns it false when given a non-empty list, and only
     * setFromSys can turn it back.
     */
    private boolean fromSys = true;

    /**
     * Package-private and created empty. A non-empty map makes PlannedBuildConditionAction skip
     * cost object generation.
     */
    Map<String, Object> collectParamMap = new HashMap<>(16);

    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }

    public void setCollectParamMap(Map<String, Object> collectParamMap) {
        this.collectParamMap = collectParamMap;
    }

    public Long getAccountOrgId() {
        return accountOrgId;
    }

    public void setAccountOrgId(Long accountOrgId) {
        this.accountOrgId = accountOrgId;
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

    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
        // A null or empty list is still stored, but fromSys keeps its earlier value.
        if (CollectionUtils.isNotEmpty(mftOrderEntryIds)) {
            this.fromSys = false;
        }
    }

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    public void setManuOrgs(String manuOrgStr) {
        // Parses the string as a JSON list. A null or blank string leaves the current list
        // unchanged.
        if (StringUtils.isNotBlank(manuOrgStr)) {
            this.manuOrgs = SerializationUtils.fromJsonString(manuOrgStr, List.class);
        }
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public boolean isFromSys() {
        return fromSys;
    }

    public void setFromSys(boolean fromSys) {
        this.fromSys = fromSys;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}
