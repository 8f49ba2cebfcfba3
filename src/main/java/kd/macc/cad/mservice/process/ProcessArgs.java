/*
 * Carries the inputs of one collection run: accounting org, cost account, manufacturing org, app
 * number, progress id, cost centers, order entry ids and a free-form parameter map.
 */
package kd.macc.cad.mservice.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车间工序单归集-业务标识参数
 *
 */
public class ProcessArgs  implements Serializable {

    private Long acctOrgId;
    private Long costAccountId;
    private Long manuOrgId;
    private String appNum;
    private String progressId;
    /**
     * Has no default, so getCostCenterIds returns null until it is set.
     */
    private List<Long> costCenterIds;


    /**
     * Starts empty, so getExistsProcessBill takes the org-based path unless ids are added or the
     * list is replaced.
     */
    private List<Long> mftOrderEntryIds = new ArrayList<>(8);

    /**
     * Package-visible and replaceable as a whole through the setter; values are stored as plain
     * Object.
     */
    Map<String, Object> collectParamMap = new HashMap<>(16);

    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }

    public void setCollectParamMap(Map<String, Object> collectParamMap) {
        this.collectParamMap = collectParamMap;
    }

    // 是否是系统跑批归集, true-系统归集，false-人工触发
    private boolean sysImport = true;

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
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

    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
    }


    public boolean isSysImport() {
        return sysImport;
    }

    public void setSysImport(boolean sysImport) {
        this.sysImport = sysImport;
    }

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

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }
}
