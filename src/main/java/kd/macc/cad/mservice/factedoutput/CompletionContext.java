/*
 * Holds the state that one completed-output collection shares between its actions, on top of the
 * report state of CollectReportContext. This covers the args, the stop flag, the cost centers
 * grouped by org and calc method, the rules, the import scopes, the per-config mappings and
 * batches, the bills to save or delete, and the counters. The condition step fills the grouping,
 * rule, scope and cost-center maps, which the later steps read. Getters return the live objects,
 * so every action sees the changes the others make, and nothing here is synchronized.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Maps;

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
 * 完工产量归集上下文：what the completion actions share while one collection runs. Collections
 * without a setter are created here and handed out live; the actions change them in place.
 */
public class CompletionContext extends CollectReportContext {

    /**
     * 归集参数
     */
    private CompletionArgs completionArgs;

    /**
     * 是否继续执行后续动作
     */
    private boolean continueExecute = true;

    /**
     * 核算组织与成本中心
     */
    private Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>(8);

    /**
     * Cost centers grouped by the calc method of their cost object rules, keyed accounting org id
     * followed by the calc method (e.g. "100RO").
     */
    private Map<String, List<Long>> orgMethodCostCenters = Maps.newHashMapWithExpectedSize(16);

    /**
     * The cost object rules of the cost centers, keyed as the rule look-up keys them.
     */
    private Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * The import scope of each accounting org (ranges with "start" and "end").
     */
    private Map<Long, List<Map<String, Date>>> orgImportScopeDate = new HashMap<>(8);

    /**
     * 配置与源单-目标单的映射：the current batch of each config, source row to the bill it became
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();

    /**
     * 成本核算维度与规则
     */
    private Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();

    /**
     * 归集配置的字段映射：config id to (target field to source fields)
     */
    private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();

    /**
     * 归集配置的成本核算对象匹配规则：config id to (cost object field to source fields)
     */
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();

    /**
     * The completion bills the current config already holds, keyed "sourcebill-sourcebillentry";
     * the import removes the rows it meets, and what is left has no source any more.
     */
    private Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(64);

    /**
     * 已存在归集单的编号
     */
    private Set<String> existBillNos = new HashSet<>(64);

    /**
     * 待保存的完工产量归集单
     */
    private List<DynamicObject> factnedBills = new ArrayList<>(200);

    /**
     * 已删除的完工产量归集单
     */
    private List<DynamicObject> delFactnedBills = new ArrayList<>(16);

    /**
     * 委外完工入库生成的归集单
     */
    private List<DynamicObject> wwCompletions = new ArrayList<>(16);

    /**
     * 费用吸收成本单
     */
    private List<DynamicObject> feeAbsorbs = new ArrayList<>(16);

    /**
     * 完工差异调整单
     */
    private List<DynamicObject> finishDiffBills = new ArrayList<>(0);

    /**
     * 有完工差异的归集单
     */
    private List<DynamicObject> finishHasDiffBills = new ArrayList<>(0);

    /**
     * Whether the fee absorb bills of earlier outsourced completions were checked in this run.
     */
    private boolean checkGenResourceAbsoub = false;

    /**
     * 返回信息
     */
    private Map<String, String> resultInfo = new HashMap<>(8);

    /**
     * Plain counters with no increment method: callers read, add and set back.
     */
    private int successNum = 0;
    private int addNum = 0;
    private int updateNum = 0;
    private int delNum = 0;

    /**
     * Null until set. The actions read it without a null check, so it must be set before any
     * action runs.
     */
    public CompletionArgs getCompletionArgs() {
        return completionArgs;
    }

    public void setCompletionArgs(CompletionArgs completionArgs) {
        this.completionArgs = completionArgs;
    }

    /**
     * Starts true, so a run goes on unless a step clears it.
     */
    public boolean isContinueExecute() {
        return continueExecute;
    }

    /**
     * The condition step sets this false when the args hold neither order entries nor cost
     * centers; nothing here sets it back.
     */
    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    /**
     * The condition step puts the org id here with a copied set of its cost centers.
     */
    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    /**
     * Filled by the condition step with putAll, so a later putAll with the same key replaces the
     * list.
     */
    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    /**
     * The value for an org may be null or empty, because the condition step stores whatever the
     * parameter look-up returns.
     */
    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    /**
     * Keyed by DynamicObject itself, so look-ups depend on that type's equals and hashCode.
     */
    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    /**
     * Filled only when the collection-config scheme is on, so otherwise it stays empty.
     */
    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    public Map<String, DynamicObject> getIdEntryIdCompleteMap() {
        return idEntryIdCompleteMap;
    }

    /**
     * A set, so a bill number added twice is kept once.
     */
    public Set<String> getExistBillNos() {
        return existBillNos;
    }

    /**
     * The list starts with room for 200 bills and grows past that as needed.
     */
    public List<DynamicObject> getFactnedBills() {
        return factnedBills;
    }

    public List<DynamicObject> getDelFactnedBills() {
        return delFactnedBills;
    }

    public List<DynamicObject> getWwCompletions() {
        return wwCompletions;
    }

    public List<DynamicObject> getFeeAbsorbs() {
        return feeAbsorbs;
    }

    public List<DynamicObject> getFinishDiffBills() {
        return finishDiffBills;
    }

    /**
     * Replaces the list instead of adding to it; lists obtained earlier through the getter keep
     * the old contents.
     */
    public void setFinishDiffBills(List<DynamicObject> finishDiffBills) {
        this.finishDiffBills = finishDiffBills;
    }

    public List<DynamicObject> getFinishHasDiffBills() {
        return finishHasDiffBills;
    }

    /**
     * As with the diff bills, the old list is dropped, not merged.
     */
    public void setFinishHasDiffBills(List<DynamicObject> finishHasDiffBills) {
        this.finishHasDiffBills = finishHasDiffBills;
    }

    public boolean isCheckGenResourceAbsoub() {
        return checkGenResourceAbsoub;
    }

    public void setCheckGenResourceAbsoub(boolean checkGenResourceAbsoub) {
        this.checkGenResourceAbsoub = checkGenResourceAbsoub;
    }

    /**
     * Messages go in under keys such as "tip", through MsgUtils in the condition step.
     */
    public Map<String, String> getResultInfo() {
        return resultInfo;
    }

    public int getSuccessNum() {
        return successNum;
    }

    /**
     * Overwrites the count. To add, read the count, add to it and set the sum; for example, 3 plus
     * 2 more is set as 5.
     */
    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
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

    public void setDelNum(int delNum) {
        this.delNum = delNum;
    }
}
