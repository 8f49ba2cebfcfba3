/*
 * Holds the shared state of one material use collection. Each step reads what the earlier steps
 * left: the condition step's cost centers, rules and import dates, the transfer's per-scheme maps
 * and bill lists, and the counters the final messages are built from. The collections are final
 * and created here, so a step changes them in place and never replaces them; only the args, the
 * flags, the counters and the two source-entry sets can be set.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * 材料耗用归集上下文：what the steps of one material use collection hand on to each other. The
 * collections without a setter are created here and handed out live, so the steps share them by
 * changing them in place; the counters are read, added to and set back.
 */
public class MatUseContext extends CollectReportContext {

    /**
     * Null until setMatUseArgs.
     */
    private MatUseArgs matUseArgs;

    /**
     * 是否继续执行后续动作
     */
    private boolean continueExecute = true;

    /**
     * 是否为利润中心后台计算
     */
    private boolean profitCenterCalc;

    /**
     * Counts build up across batches only if each step reads the count, adds to it and sets it
     * back: 3 from one batch and 2 from the next give 5. A step that sets it without reading first
     * drops the earlier count.
     */
    private int addNum;

    /**
     * Kept the same way as addNum.
     */
    private int updateNum;

    /**
     * Only changed through addDelNum; there is no setter to reset it.
     */
    private int delNum;

    /**
     * Final, so every step writes into this one map.
     */
    private final Map<String, String> responseInfo = new HashMap<>(8);

    /**
     * 成本核算对象规则，keyed as CostObjectHelper keys rules ("org@calmethod@dimension").
     */
    private final Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 按计算方法分组的成本中心，keyed org id followed by the calc method, e.g. "100RO".
     */
    private final Map<String, List<Long>> orgMethodCostCenters = Maps.newHashMapWithExpectedSize(8);

    /**
     * 成本核算维度与规则
     */
    private final Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();

    /**
     * 核算组织的归集日期范围
     */
    private final Map<Long, List<Map<String, Date>>> orgImportScopeDate = new HashMap<>(4);

    /**
     * 方案与源单-目标单：cleared and refilled for every batch of a scheme.
     */
    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newLinkedHashMap();

    /**
     * 方案的字段映射（目标字段 - 源单字段）
     */
    private final Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();

    /**
     * 方案的成本核算对象规则映射（核算对象字段 - 源单字段）
     */
    private final Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();

    /**
     * The scheme's bills already collected, keyed "billno-sourcebillid"; the bills still here
     * after all batches of the scheme have no source any more and are deleted.
     */
    private final Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(64);

    /**
     * 已存在的归集单编号
     */
    private final Set<String> existBillNos = Sets.newHashSetWithExpectedSize(64);

    /**
     * The bills of the current batch to save, new and updated.
     */
    private final List<DynamicObject> newBillList = new ArrayList<>(64);

    /**
     * The allocation (eca) bills made from the sources.
     */
    private final List<DynamicObject> matUseBills = new ArrayList<>(64);

    /**
     * Source entries other schemes of the same source already collected; null when the source has
     * one scheme only.
     */
    private Set<Long> sourceEntryIds;

    /**
     * Source entries collected in the month before the collection period.
     */
    private Set<Long> lastSourceEntryIds;

    /**
     * 方案id - 本次归集结果
     */
    private final Map<String, MatUseResultArgs> matUseResultMap = new HashMap<>(8);

    /**
     * Source entry id - the ids of the collected entry rows whose compared values changed.
     */
    private final Map<Long, Set<Long>> changeEntryIdMap = new HashMap<>(16);

    /**
     * Cost change records (sca_costchangerecord) waiting to be saved, and the deleted bills
     * (sca_matusecollect) that call for one.
     */
    private final List<DynamicObject> costChangedRecords = new ArrayList<>(16);

    /**
     * 多部件成本对象与成本中心的组合，"costObjectId@costCenterId".
     */
    private final Set<String> costObjCcSet = new HashSet<>(16);

    /**
     * Suggestions on the rows of errorInfMap, under the same keys.
     */
    private final Map<String, String> billNoSuggestMap = new HashMap<>(8);

    public MatUseArgs getMatUseArgs() {
        return matUseArgs;
    }

    public void setMatUseArgs(MatUseArgs matUseArgs) {
        this.matUseArgs = matUseArgs;
    }

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    public boolean isProfitCenterCalc() {
        return profitCenterCalc;
    }

    public void setProfitCenterCalc(boolean profitCenterCalc) {
        this.profitCenterCalc = profitCenterCalc;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public int getUpdateNum() {
        return updateNum;
    }

    public void setUpdateNum(int updateNum) {
        this.updateNum = updateNum;
    }

    public int getDelNum() {
        return delNum;
    }

    /**
     * A negative num lowers the count; nothing keeps it at zero or above.
     */
    public void addDelNum(int num) {
        this.delNum += num;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    /**
     * The same map as getRulesMap under another name, so a change made through either getter shows
     * in both.
     */
    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return rulesMap;
    }

    /**
     * The same map as getOrgMethodCostCenters, so a list put under "100RO" through one getter is
     * read through the other.
     */
    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return orgMethodCostCenters;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    /**
     * A LinkedHashMap, so schemes are visited in the order they were put in.
     */
    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    /**
     * Keys look like "BN001-123" for billno BN001 and source bill id 123.
     */
    public Map<String, DynamicObject> getIdEntryIdCompleteMap() {
        return idEntryIdCompleteMap;
    }

    public Set<String> getExistBillNos() {
        return existBillNos;
    }

    public List<DynamicObject> getNewBillList() {
        return newBillList;
    }

    /**
     * The eca list's anonymous save step saves these in one go, after both import steps have added
     * to it.
     */
    public List<DynamicObject> getMatUseBills() {
        return matUseBills;
    }

    /**
     * Null means only one scheme uses the source, so a reader must test for null before checking
     * membership.
     */
    public Set<Long> getSourceEntryIds() {
        return sourceEntryIds;
    }

    public void setSourceEntryIds(Set<Long> sourceEntryIds) {
        this.sourceEntryIds = sourceEntryIds;
    }

    /**
     * Null until set; nothing here creates it.
     */
    public Set<Long> getLastSourceEntryIds() {
        return lastSourceEntryIds;
    }

    public void setLastSourceEntryIds(Set<Long> lastSourceEntryIds) {
        this.lastSourceEntryIds = lastSourceEntryIds;
    }

    public Map<String, MatUseResultArgs> getMatUseResultMap() {
        return matUseResultMap;
    }

    /**
     * The outer key is the source entry id: entry 10 whose collected rows 11 and 12 changed maps
     * 10 to {11, 12}.
     */
    public Map<Long, Set<Long>> getChangeEntryIdMap() {
        return changeEntryIdMap;
    }

    /**
     * One list holds both kinds of object, so a reader tells them apart by entity.
     */
    public List<DynamicObject> getCostChangedRecords() {
        return costChangedRecords;
    }

    /**
     * Entries are plain strings: cost object 5 and cost center 7 give "5@7".
     */
    public Set<String> getCostObjCcSet() {
        return costObjCcSet;
    }

    /**
     * A suggestion is found under the same key as its row in errorInfMap.
     */
    public Map<String, String> getBillNoSuggestMap() {
        return billNoSuggestMap;
    }
}
