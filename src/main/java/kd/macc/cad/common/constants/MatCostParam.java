/*
 * Carries the inputs and results of one price lookup between the steps that fill it. Scalars and
 * flags come through setters. Some collections can be replaced through a setter, and the rest
 * exist only through their getter, so callers fill them in place. Results are keyed by String and
 * hold lists of row maps, while planCostResult is keyed by Long.
 */
package kd.macc.cad.common.constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * State of one material-cost price request: the org, cost account and cost types asked for, the
 * keycols and materials to query, the priority-pricing settings and the results found so far.
 * Every collection starts empty, so a fresh instance answers with empty results.
 */
public class MatCostParam {

    private Long org;
    private Long costAccount;
    private String datatype;
    private boolean mulFactory;
    private boolean prioPriceOld;
    private boolean priority;
    /**
     * Boxed, unlike the other flags. It starts FALSE, but after setPriorityPricing(null),
     * isPriorityPricing returns null, and that throws when unboxed in a condition.
     */
    private Boolean priorityPricing = Boolean.FALSE;
    /**
     * invOrg through orgCostMap and the two result maps have setters that swap in a new
     * collection. A caller still holding the old one no longer sees what is added afterwards.
     */
    private Set<Long> invOrg = new HashSet<>(16);
    private Set<Long> costTypeIds = new HashSet<>(16);
    private Set<Long> simCostTypes = new HashSet<>(16);
    private Map<Long, Long> costMap = new HashMap<>(16);
    private Map<Long, Long> orgCostMap = new HashMap<>(16);
    /**
     * materIds, queryMatIds, matIds, keyCols and priorityList have no setter, so the instance
     * keeps them for its whole life and everything reaches them through the getters.
     */
    private Set<Long> materIds = new HashSet<>(16);
    private Set<Long> queryMatIds = new HashSet<>(16);
    private Set<Long> matIds = new HashSet<>(16);
    /**
     * Sets drop repeats, so a keycol or material id added twice is held once.
     */
    private Set<String> keyCols = new HashSet<>(16);
    /**
     * An ordered list, unlike the sets around it, so priorities keep the order they are added in
     * and may repeat.
     */
    private List<String> priorityList = new ArrayList<>(4);
    /**
     * Each material id maps to an array of ids. The array is stored as given, so changing it
     * afterwards changes what the map holds.
     */
    private Map<Long, Long[]> matSubElementMap = new HashMap<>(16);
    /**
     * Two levels keyed by Long: the outer key picks an inner map of DynamicObject keyed by a
     * second Long id.
     */
    private Map<Long, Map<Long, DynamicObject>> matDimensionIdMap = new HashMap<>(16);
    private Map<Long, Map<Long, Boolean>> matPrioPriceMap = new HashMap<>(16);
    /**
     * Lists of row maps keyed by Long; this is the only result map without a setter.
     */
    private Map<Long, List<Map<String, Object>>> planCostResult = new HashMap<>(16);
    private Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
    /**
     * Kept apart from result, so the two can be filled and replaced independently.
     */
    private Map<String, List<Map<String, Object>>> effectiveResult = new HashMap<>(16);

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public boolean isMulFactory() {
        return mulFactory;
    }

    public void setMulFactory(boolean mulFactory) {
        this.mulFactory = mulFactory;
    }

    public boolean isPrioPriceOld() {
        return prioPriceOld;
    }

    public void setPrioPriceOld(boolean prioPriceOld) {
        this.prioPriceOld = prioPriceOld;
    }

    public boolean isPriority() {
        return priority;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    public Boolean isPriorityPricing() {
        return priorityPricing;
    }

    public void setPriorityPricing(Boolean priorityPricing) {
        this.priorityPricing = priorityPricing;
    }

    public Set<Long> getInvOrg() {
        return invOrg;
    }

    public void setInvOrg(Set<Long> invOrg) {
        this.invOrg = invOrg;
    }

    public Set<Long> getCostTypeIds() {
        return costTypeIds;
    }

    public void setCostTypeIds(Set<Long> costTypeIds) {
        this.costTypeIds = costTypeIds;
    }

    public Set<Long> getSimCostTypes() {
        return simCostTypes;
    }

    public void setSimCostTypes(Set<Long> simCostTypes) {
        this.simCostTypes = simCostTypes;
    }

    public Map<Long, Long> getCostMap() {
        return costMap;
    }

    public void setCostMap(Map<Long, Long> costMap) {
        this.costMap = costMap;
    }

    public Map<Long, Long> getOrgCostMap() {
        return orgCostMap;
    }

    public void setOrgCostMap(Map<Long, Long> orgCostMap) {
        this.orgCostMap = orgCostMap;
    }

    public Set<Long> getMaterIds() {
        return materIds;
    }

    public Set<Long> getQueryMatIds() {
        return queryMatIds;
    }

    public Set<Long> getMatIds() {
        return matIds;
    }

    public Set<String> getKeyCols() {
        return keyCols;
    }

    public List<String> getPriorityList() {
        return priorityList;
    }

    public Map<Long, Long[]> getMatSubElementMap() {
        return matSubElementMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getMatDimensionIdMap() {
        return matDimensionIdMap;
    }

    public Map<Long, Map<Long, Boolean>> getMatPrioPriceMap() {
        return matPrioPriceMap;
    }

    public Map<Long, List<Map<String, Object>>> getPlanCostResult() {
        return planCostResult;
    }

    public Map<String, List<Map<String, Object>>> getResult() {
        return result;
    }

    public void setResult(Map<String, List<Map<String, Object>>> result) {
        this.result = result;
    }

    public Map<String, List<Map<String, Object>>> getEffectiveResult() {
        return effectiveResult;
    }

    public void setEffectiveResult(Map<String, List<Map<String, Object>>> effectiveResult) {
        this.effectiveResult = effectiveResult;
    }
}
