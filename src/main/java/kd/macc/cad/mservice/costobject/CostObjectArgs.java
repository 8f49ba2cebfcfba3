package kd.macc.cad.mservice.costobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * description: 归集参数对象
 *
 */
public class CostObjectArgs implements Serializable {

    /**
     * 组织与成本中心的映射
     */
    private Map<Long, List<Long>> acctOrgCostCentersMap = new HashMap<>(128);
    /**
     * 应用编号
     */
    private String appNum;


    /**
     * Serializable argument holder passed to the cost-object collection actions.
     */
    private String progressId;

    /**
     * 多工厂
     */
    private Boolean isEnableMultiFactory = Boolean.FALSE;

    /**
     * 生产订单行ID集合
     */
    private List<Long> mftOrderEntryIds = null;

    /**
     * Package-private, with a non-null empty default. The setter replaces the reference rather
     * than copying.
     */
    Map<String,Object> collectParamMap = new HashMap<>(16);

    /**
     * Passed to rule lookups, the import scope query and the cost-object save.
     */
    Long costAccount;

    //生产组织ID集合
    List<Long> manuOrgs;
    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }

    public void setCollectParamMap(Map<String, Object> collectParamMap) {
        this.collectParamMap = collectParamMap;
    }

    /**
     * Key is the accounting org id, value is its cost center ids. The build step iterates this
     * map, and an empty map stops later actions.
     */
    public Map<Long, List<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public void setAcctOrgCostCentersMap(Map<Long, List<Long>> acctOrgCostCentersMap) {
        this.acctOrgCostCentersMap = acctOrgCostCentersMap;
    }


    /**
     * Getter method for property <tt>appNum</tt>.
     *
     * @return property value of appNum
     */
    public String getAppNum() {
        return appNum;
    }

    /**
     * Setter method for property <tt>appNum</tt>.
     *
     * @param appNum value to be assigned to property appNum
     */
    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    /**
     * Getter method for property <tt>manuOrgs</tt>.
     *
     * @return property value of manuOrgs
     */
    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    /**
     * Setter method for property <tt>manuOrgs</tt>.
     *
     * @param manuOrgs value to be assigned to property manuOrgs
     */
    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }

    public void setEnableMultiFactory(Boolean enableMultiFactory) {
        isEnableMultiFactory = enableMultiFactory;
    }

    /**
     * Defaults to FALSE.
     */
    public Boolean getEnableMultiFactory() {
        return isEnableMultiFactory;
    }

    /**
     * Null unless set.
     */
    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }
}
