/*
 * Collects the lookups and outputs that one absorb-building run shares. The caller fills the
 * cost-account and currency maps through the getters, getPeriodByDate caches period lookups, and
 * finished bills are added to saveList, which nothing here saves.
 */
package kd.macc.cad.common.constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Working set for building resource absorb bills (sca_resourceabsorb) from resource use bills:
 * the accounting org, its cost accounts with current period, period start and currency, the
 * currencies' precision, the resource prices by bill number, the cost object and profit center of
 * the bill at hand, and the absorb bills built so far.
 */
public class ResourceAbsorbParam {

    private Long accountOrg;
    /**
     * Primitive, so it reads 0 until set; profitCenter below likewise starts at 0 rather than
     * null.
     */
    private long costObject;
    private Long profitCenter = 0L;
    private Set<Long> costAccountSet = new HashSet<>(4);
    private Map<Long, Long> costAccountPeriodMap = new HashMap<>(4);
    private Map<Long, Date> periodTimeMap = new HashMap<>(4);
    private Map<Long, Long> costActCurrMap = new HashMap<>(4);
    private Map<Long, DynamicObject> curreyMap = new HashMap<>(4);
    /**
     * Replaceable through setResourceMap, unlike the other maps, which exist only through their
     * getters.
     */
    private Map<String, DynamicObject> resourceMap = new HashMap<>(16);
    private List<DynamicObject> saveList = new ArrayList<>(16);
    /** Periods already looked up, by cost account and day. */
    private Map<String, DynamicObject> datePeriodMap = new HashMap<>(16);
    /** The price rule plan of each cost type the run prices under. */
    private Map<Long, Long> costRulePlan = new HashMap<>(4);

    public Long getAccountOrg() {
        return accountOrg;
    }

    public void setAccountOrg(Long accountOrg) {
        this.accountOrg = accountOrg;
    }

    public long getCostObject() {
        return costObject;
    }

    public void setCostObject(long costObject) {
        this.costObject = costObject;
    }

    public Long getProfitCenter() {
        return profitCenter;
    }

    public void setProfitCenter(Long profitCenter) {
        this.profitCenter = profitCenter;
    }

    public Set<Long> getCostAccountSet() {
        return costAccountSet;
    }

    public Map<Long, Long> getCostAccountPeriodMap() {
        return costAccountPeriodMap;
    }

    public Map<Long, Date> getPeriodTimeMap() {
        return periodTimeMap;
    }

    public Map<Long, Long> getCostActCurrMap() {
        return costActCurrMap;
    }

    public Map<Long, DynamicObject> getCurreyMap() {
        return curreyMap;
    }

    public Map<String, DynamicObject> getResourceMap() {
        return resourceMap;
    }

    public void setResourceMap(Map<String, DynamicObject> resourceMap) {
        this.resourceMap = resourceMap;
    }

    public void setCostRulePlan(Map<Long, Long> costRulePlan) {
        this.costRulePlan = costRulePlan;
    }

    public List<DynamicObject> getSaveList() {
        return saveList;
    }

    /**
     * The period of the cost account that holds the date; each cost account and day is looked up
     * once. Null when no period holds it.
     */
    public DynamicObject getPeriodByDate(Date date, Long costAccount) {
        // The key is the cost account plus the day as yyyyMMdd, so two times on the same day share
        // one lookup. A null date gives a key ending in "@" and is cached too. A new formatter per
        // call means no formatter is shared between calls.
        String key = costAccount + "@" + (date == null ? "" : new SimpleDateFormat("yyyyMMdd").format(date));
        // Uses containsKey rather than a null check, so a day with no period caches null and is
        // not looked up again.
        if (!datePeriodMap.containsKey(key)) {
            datePeriodMap.put(key, PeriodHelper.getPeriodByDate(date, costAccount));
        }
        return datePeriodMap.get(key);
    }
}
