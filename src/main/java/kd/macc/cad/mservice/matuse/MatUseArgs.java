/*
 * Holds the arguments of one material use collection; the steps reach it through MatUseContext. It
 * implements Serializable and has plain getters and setters with no checks: lists and maps are
 * stored and returned as given, not copied, so a change by a caller or a step shows everywhere.
 * The maps start empty, while the lists, the ids and the strings start null until an entry point
 * sets them.
 */
package kd.macc.cad.mservice.matuse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 材料耗用归集参数：what one material use collection runs for, as the service's entry points set
 * it (the accounting org, its cost account, cost centers, manufacturing orgs, selected order
 * entries, the app and the target entity). The per-cost-account maps are filled by the allocation
 * entry point, which collects for several cost accounts of the org at once.
 */
public class MatUseArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long acctOrgId;

    /**
     * The cost account collected for; the eca transfer moves it to each account of
     * costAccountPeriodMap in turn.
     */
    private Long costAccountId;

    /**
     * Null until set; the collection entry point sets the cost centers the user may collect for.
     */
    private List<Long> costCenterIds;

    /**
     * 生产组织，null or empty when not restricted.
     */
    private List<Long> manuOrgs;

    /**
     * 所选生产订单分录，null or empty when collecting by cost center.
     */
    private List<Long> mftOrderEntryIds;

    /**
     * Collect parameters of the page (startDate, endDate, ...); replaced wholesale by the setter.
     */
    private Map<String, Object> collectParamMap = new HashMap<>(16);

    /**
     * 核算组织与成本中心
     */
    private Map<Long, List<Long>> acctOrgCostCentersMap = new HashMap<>(4);

    /**
     * 成本账簿与当前期间
     */
    private Map<Long, Long> costAccountPeriodMap = new HashMap<>(4);

    /**
     * 成本账簿与本位币, kept with the run's arguments; no step reads it.
     */
    private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(4);

    /**
     * Rows of org, costaccountId, currentperiodId and currencyId, as the allocation entry point
     * receives them.
     */
    private List<Map<String, Object>> orgCostAccountList;

    private String appNum;

    /**
     * 归集目标单据，sca_matusecollect, aca_matusecollect or pct_matalloc.
     */
    private String entityId;

    private String progressId;

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    /**
     * The eca transfer changes this value between cost accounts, so a step reads whichever account
     * was set last.
     */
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
     * Stores the caller's list itself; later changes to that list show here.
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

    /**
     * Empty and null both mean collecting by cost center, so a reader has to test for both.
     */
    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
    }

    /**
     * Never null unless a null map was passed to the setter.
     */
    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }

    /**
     * Replaces the whole map: entries put into the default map before this call are lost.
     */
    public void setCollectParamMap(Map<String, Object> collectParamMap) {
        this.collectParamMap = collectParamMap;
    }

    public Map<Long, List<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    /**
     * The keys are accounting org ids and the values are that org's cost center ids.
     */
    public void setAcctOrgCostCentersMap(Map<Long, List<Long>> acctOrgCostCentersMap) {
        this.acctOrgCostCentersMap = acctOrgCostCentersMap;
    }

    public Map<Long, Long> getCostAccountPeriodMap() {
        return costAccountPeriodMap;
    }

    /**
     * The keys are cost account ids and the values the id of each account's current period; the
     * eca transfer goes through its keys.
     */
    public void setCostAccountPeriodMap(Map<Long, Long> costAccountPeriodMap) {
        this.costAccountPeriodMap = costAccountPeriodMap;
    }

    public void setCostAccountCurrencyMap(Map<Long, Long> costAccountCurrencyMap) {
        this.costAccountCurrencyMap = costAccountCurrencyMap;
    }

    /**
     * Null until set; unlike the maps above, it has no default.
     */
    public List<Map<String, Object>> getOrgCostAccountList() {
        return orgCostAccountList;
    }

    public void setOrgCostAccountList(List<Map<String, Object>> orgCostAccountList) {
        this.orgCostAccountList = orgCostAccountList;
    }

    /**
     * Chooses the step list in IMatUseAction.initialize: sca, aca, pct and eca have steps, any
     * other value has none, and null throws.
     */
    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    /**
     * Names the entity the run's bills are written to.
     */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Null until set; stored and returned as given.
     */
    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}
