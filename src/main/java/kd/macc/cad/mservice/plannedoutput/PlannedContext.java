/*
 * Carries the state the planned output actions pass to each other. The condition step fills the
 * org, cost center, rule and dimension maps, and the transfer step fills the scheme maps and the
 * stored bills. The import steps add the bills to save and the deleted bills and move the
 * counters. Collections start empty and are returned as they are, so actions change them in place
 * rather than through setters.
 */
package kd.macc.cad.mservice.plannedoutput;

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
import kd.macc.cad.common.dto.MftOrderLog;

/**
 * 计划产量归集上下文：the run's arguments, what the condition step found (cost centers, rules,
 * dimensions), what the collection-config engine turned out, the planned output bills already
 * stored, the bills to save and the counts of the run.
 */
public class PlannedContext extends CollectReportContext {

    /**
     * Set by the caller before the actions run; the actions read the org, cost account, app,
     * manufacturing orgs and progress id from it.
     */
    private PlannedArgs plannedArgs;

    // 是否计算利润中心
    private Boolean isProfitCenterCalc = Boolean.FALSE;

    /**
     * 响应信息
     */
    private Map<String, String> responseInfo = new HashMap<>(8);

    // 核算组织对应的有权限的成本中心
    private Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>(4);

    // 核算组织与计算方式分组下的成本中心, keyed org id followed by the calc method, e.g. "100RO"
    private Map<String, List<Long>> acctOrgCalmethodCostCenters = new HashMap<>(8);

    // 核算组织的归集时间范围
    private Map<Long, List<Map<String, Date>>> orgImportScopeDate = new HashMap<>(4);

    // 成本核算对象规则
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    // 成本核算维度-维度字段
    private Map<Long, String> dimensionAndRuleMap = new HashMap<>(16);

    /**
     * 配置与源单-目标单的映射
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newLinkedHashMap();

    /**
     * Keyed by scheme id, the scheme's field mappings; the transfer step copies them from the
     * engine result and collects their keys as the mapped fields of the stored bills.
     */
    private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();

    /**
     * Keyed by scheme id, the rule mappings whose keys are that scheme's cost object rule fields.
     */
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();

    /**
     * Stored planned output bills of the run's scope, keyed "sourcebill-sourcebillentry" (with
     * "-fromlogid" for bills made from an order log). What is left after the collection has no
     * source any more.
     */
    private Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMap();

    // "sourcebill-sourcebillentry" to the keys of the log bills of that order row
    private Map<String, List<String>> identryidMftLogMap = Maps.newHashMap();

    // 已存在的计划产量归集单编号
    private Set<String> existBillNos = new HashSet<>(16);

    // 本期的工单变更/拆分日志, keyed "orderid-orderentryid"
    private Map<String, Set<MftOrderLog>> createPlanDataByLogMap = Maps.newHashMap();

    // 非本期源单的工单变更/拆分日志, keyed "orderid-orderentryid"
    private Map<String, Set<MftOrderLog>> createPlanDataDiffDateByLogMap = Maps.newHashMap();

    // 待保存的计划产量归集单
    private List<DynamicObject> planOutPutBills = new ArrayList<>(16);

    // 已删除的计划产量归集单
    private List<DynamicObject> changeRecords = new ArrayList<>(16);

    /**
     * Together with the next two fields, these are the run's counts of added, updated and deleted
     * bills, logged once the transfer step has saved.
     */
    private int addNum = 0;

    private int updateNum = 0;

    private int delNum = 0;

    public PlannedArgs getPlannedArgs() {
        return plannedArgs;
    }

    public void setPlannedArgs(PlannedArgs plannedArgs) {
        this.plannedArgs = plannedArgs;
    }

    /**
     * Returns the Boolean as stored, so a null passed to the setter comes back as null.
     */
    public Boolean isProfitCenterCalc() {
        return isProfitCenterCalc;
    }

    public void setProfitCenterCalc(Boolean profitCenterCalc) {
        isProfitCenterCalc = profitCenterCalc;
    }

    /**
     * This is a live map; a value under "error" makes the transfer step stop right after its
     * permission check.
     */
    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    /**
     * Keyed by accounting org id; the transfer step hands the org's set to the engine, or an empty
     * array when the org has none.
     */
    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    /**
     * The transfer step ends at once when this map is empty as a whole, and otherwise reads the
     * order method cost centers from it.
     */
    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return acctOrgCalmethodCostCenters;
    }

    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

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
     * Filled by the transfer step before the import actions run; entries still here when they
     * finish are deleted as having no source.
     */
    public Map<String, DynamicObject> getIdEntryIdCompleteMap() {
        return idEntryIdCompleteMap;
    }

    public Map<String, List<String>> getIdentryidMftLogMap() {
        return identryidMftLogMap;
    }

    /**
     * Handed by the transfer step to the grouping of the stored bills.
     */
    public Set<String> getExistBillNos() {
        return existBillNos;
    }

    public Map<String, Set<MftOrderLog>> getCreatePlanDataByLogMap() {
        return createPlanDataByLogMap;
    }

    public Map<String, Set<MftOrderLog>> getCreatePlanDataDiffDateByLogMap() {
        return createPlanDataDiffDateByLogMap;
    }

    /**
     * The transfer step saves this list inside its transaction, after the deletion.
     */
    public List<DynamicObject> getPlanOutPutBills() {
        return planOutPutBills;
    }

    public List<DynamicObject> getChangeRecords() {
        return changeRecords;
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
