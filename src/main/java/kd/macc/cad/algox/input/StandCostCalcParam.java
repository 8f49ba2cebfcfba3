/*
 * Carries the settings of one standard cost roll-up between the caller and the roll-up service as
 * a plain mutable bean. The caller fills the cost type, date, scope and rule fields.
 * StdCalculateHelper.createReport then reads the cost type, app, executor and check type and
 * writes back the check and calculation task ids. No value is validated or copied here: every
 * setter stores exactly what it is given, and every getter returns the stored object.
 */
package kd.macc.cad.algox.input;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.algox.Data.Material;

/**
 * Input of a standard cost roll-up ({@code StandCostCalculateService}): the cost type and date to
 * calculate at, the price precision, what to calculate (materials with their keycols, or the
 * sales-order scope lines of a track-number calculation with the configured BOM structures of their
 * manufacturing orgs) and the rule settings the caller chose. The roll-up hands back the ids of the
 * task records it ran under (check task and calculation task).
 */
public class StandCostCalcParam {

    /**
     * Held as text. StdCalculateHelper.createReport parses it with Long.valueOf, so by then it
     * must be a plain decimal number.
     */
    private String costTypeId;
    private Date calcDate;
    /**
     * The number of decimal places for prices; 2 unless set.
     */
    private int priceprecision = 2;
    /**
     * Starts at 0, which is neither documented value. createReport treats every value other than 2
     * as a run that also calculates.
     */
    private int checkType;
    private int scopetype;
    private boolean calcCurLevel;
    private boolean lastBatchCalculate;
    private boolean trackCalc;
    private String appNum;
    /**
     * Primitive, so an unset executor is 0 rather than null. It is passed unchanged to every task
     * record created for the run.
     */
    private long executorId;

    /**
     * The collections start empty, so the getters return an empty collection rather than null
     * unless a setter was given null.
     */
    private List<Material> materials = new ArrayList<>();
    private List<String> keycols = new ArrayList<>();
    private List<String> matEntryInfos = new ArrayList<>();
    private List<Long> matids = new ArrayList<>();
    private Set<Long> productOrgs = new HashSet<>();
    private List<String> wizardMatScopInfos = new ArrayList<>();
    private List<String> checkSuccessProducts = new ArrayList<>();
    private Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = new HashMap<>();
    private Map<String, Set<Long>> matConfigCodeTrackNumMap = new HashMap<>();

    /**
     * Rule settings: the long ids are 0 when unset and priceRuleScheme is null. The three Boolean
     * flags are tri-state, with null meaning never set.
     */
    private Long priceRuleScheme;
    private long bomRuleSetting;
    private long routeRuleSetting;
    private boolean startBomRuleCalc;
    private boolean startRouteRuleCalc;
    private long expandconfig;
    private long matGroupStd;
    private Boolean stdCalcByRoute;
    private Boolean relatMatByGroup;
    private Boolean itemBySubElement;

    /**
     * Both ids stay null until createReport sets them. taskId also stays null after a check-only
     * run (check type 2), because no calculation task is opened then.
     */
    private Long taskId;
    private Long checkTaskId;

    public String getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Date getCalcDate() {
        return calcDate;
    }

    public void setCalcDate(Date calcDate) {
        this.calcDate = calcDate;
    }

    public int getPriceprecision() {
        return priceprecision;
    }

    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }

    /** 1: check, then calculate what passed; 2: check only. */
    public int getCheckType() {
        return checkType;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    public void setScopetype(int scopetype) {
        this.scopetype = scopetype;
    }

    public void setCalcCurLevel(boolean calcCurLevel) {
        this.calcCurLevel = calcCurLevel;
    }

    public void setLastBatchCalculate(boolean lastBatchCalculate) {
        this.lastBatchCalculate = lastBatchCalculate;
    }

    public boolean isTrackCalc() {
        return trackCalc;
    }

    public void setTrackCalc(boolean trackCalc) {
        this.trackCalc = trackCalc;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(long executorId) {
        this.executorId = executorId;
    }

    public List<Material> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Material> materials) {
        // The list itself is stored, not copied, so later changes the caller makes to it are seen
        // through this parameter, and the reverse.
        this.materials = materials;
    }

    public List<String> getKeycols() {
        return keycols;
    }

    public void setKeycols(List<String> keycols) {
        this.keycols = keycols;
    }

    public void setMatEntryInfos(List<String> matEntryInfos) {
        this.matEntryInfos = matEntryInfos;
    }

    public void setMatids(List<Long> matids) {
        this.matids = matids;
    }

    public Set<Long> getProductOrgs() {
        return productOrgs;
    }

    public void setProductOrgs(Set<Long> productOrgs) {
        // Replaces the whole set. To add orgs instead, change the set returned by getProductOrgs,
        // which is the same object.
        this.productOrgs = productOrgs;
    }

    /**
     * Sales-order scope lines of a track-number calculation:
     * material@auxpty@configuredcode@tracknumber@ @0@materialAttr@trackKeycol@calcKeycol@trackKeycolId@salOrderEntryId@wbs.
     */
    public List<String> getWizardMatScopInfos() {
        return wizardMatScopInfos;
    }

    public void setWizardMatScopInfos(List<String> wizardMatScopInfos) {
        // The lines are stored as the caller built them; their @-separated fields are neither
        // parsed nor checked here.
        this.wizardMatScopInfos = wizardMatScopInfos;
    }

    public void setCheckSuccessProducts(List<String> checkSuccessProducts) {
        this.checkSuccessProducts = checkSuccessProducts;
    }

    /** The configured BOM structures (JSON texts) of each manufacturing org. */
    public Map<Long, List<String>> getManuOrgConfigBomInfoJsStrList() {
        return manuOrgConfigBomInfoJsStrList;
    }

    public void setManuOrgConfigBomInfoJsStrList(Map<Long, List<String>> manuOrgConfigBomInfoJsStrList) {
        // Keyed by manufacturing org id; the map is stored as given.
        this.manuOrgConfigBomInfoJsStrList = manuOrgConfigBomInfoJsStrList;
    }

    public void setMatConfigCodeTrackNumMap(Map<String, Set<Long>> matConfigCodeTrackNumMap) {
        this.matConfigCodeTrackNumMap = matConfigCodeTrackNumMap;
    }

    public void setPriceRuleScheme(Long priceRuleScheme) {
        this.priceRuleScheme = priceRuleScheme;
    }

    public void setBomRuleSetting(long bomRuleSetting) {
        this.bomRuleSetting = bomRuleSetting;
    }

    public void setRouteRuleSetting(long routeRuleSetting) {
        this.routeRuleSetting = routeRuleSetting;
    }

    public void setStartBomRuleCalc(boolean startBomRuleCalc) {
        this.startBomRuleCalc = startBomRuleCalc;
    }

    public void setStartRouteRuleCalc(boolean startRouteRuleCalc) {
        this.startRouteRuleCalc = startRouteRuleCalc;
    }

    public void setExpandconfig(long expandconfig) {
        this.expandconfig = expandconfig;
    }

    public void setMatGroupStd(long matGroupStd) {
        this.matGroupStd = matGroupStd;
    }

    /** Whether the roll-up goes by routing; false when it was never set. */
    public boolean isStdCalcByRoute() {
        return Boolean.TRUE.equals(stdCalcByRoute);
    }

    public void setStdCalcByRoute(Boolean stdCalcByRoute) {
        this.stdCalcByRoute = stdCalcByRoute;
    }

    public void setRelatMatByGroup(Boolean relatMatByGroup) {
        this.relatMatByGroup = relatMatByGroup;
    }

    public void setItemBySubElement(Boolean itemBySubElement) {
        this.itemBySubElement = itemBySubElement;
    }

    /** The calculation task record (cad_calctaskrecord) the roll-up ran under. */
    public Long getTaskId() {
        // Reading it before createReport, or after a check-only run, gives null, and unboxing that
        // into a long throws NullPointerException.
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /** The check task record whose check results (cad_calccheckresult) the roll-up wrote. */
    public Long getCheckTaskId() {
        return checkTaskId;
    }

    public void setCheckTaskId(Long checkTaskId) {
        this.checkTaskId = checkTaskId;
    }
}
