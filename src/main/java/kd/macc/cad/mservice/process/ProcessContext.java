/*
 * Holds the mutable state shared by every action of one process collection run. This covers the
 * ProcessArgs, counters of saved, added, updated and deleted bills, and the continue flag checked
 * before each action. It also covers existing-bill lookups, bills to save or delete, cost object
 * and product group work lists, config mapping tables and the result message map. Getters hand out
 * the collections directly, so actions fill them in place; among the collections only processBills
 * and acctOrgCostCentersMap can be replaced. ProcessResultBuilder later reads the counters and
 * resultInfo.
 */
package kd.macc.cad.mservice.process;

import com.google.common.collect.Lists;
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
 * 车间工序单上下文
 *
 */
public class ProcessContext extends CollectReportContext {

    /**
     * Null until setProcessArgs is called; refreshProgress in the action base reads the progress
     * id from it.
     */
    private ProcessArgs processArgs; // 业务标识

    /******* 工序单归集结果信息 start *******/
    private int successNum = 0; // 成功量
    private int addNum = 0; // 新增量
    private int updateNum = 0; // 更新量
    /**
     * buildResult adds this count to successNum when reporting the success quantity.
     */
    private int delNum = 0; // 删除量

    /** 按业务单据类型分组车间工序单成本中心为空的单据号 */
    private Map<String, List<String>> btCostcenterNullBillMap = Maps.newHashMapWithExpectedSize(8);

    private Map<String, DynamicObject> idEntryIdCompleteMap = new HashMap<>(128); //拥有车间工序单的业务单据集合
    /**
     * Being a set, a bill number recorded more than once is kept only once.
     */
    private Set<String> existBillNos = new HashSet<>(200);  // 已存在归集单单据编号
    private List<DynamicObject> processBills = new ArrayList<>(200);
    private List<DynamicObject> delFactnedBills = new ArrayList<>(8);
    /**
     * Defaults to true so the first action runs; once it is cleared, AbstractProcessAction.execute
     * skips doExecute for every later action.
     */
    private boolean continueExecute = true; // 是否继续执行动作
    /**
     * ProcessResultBuilder writes into and returns this same instance, so entries put here earlier
     * remain in its output.
     */
    private Map<String, String> resultInfo = new HashMap<>(16); // 归集结果信息
    private Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(512); // 动态字段对应分录及其规则
    private Map<String, List<Long>> orgMethodCostCenters = Maps.newHashMapWithExpectedSize(32); // 核算组织-核算方法-车间
    private Map<Long, List<Map<String, Date>>> orgImportScopeDate = Maps.newHashMapWithExpectedSize(32); //组织-引入范围日期

    //待生成的成本对象
    private Map<Long, DynamicObject> generateCostObjectMap = Maps.newHashMapWithExpectedSize(128);
    private Set<String> costObjCcSet = Sets.newHashSetWithExpectedSize(128);
    private List<DynamicObject> needDelCostObjects = Lists.newArrayListWithExpectedSize(10);
    private List<DynamicObject> costObjects = Lists.newArrayListWithExpectedSize(16);
    private List<DynamicObject> updateCostObjects = Lists.newArrayListWithExpectedSize(16);

    private List<DynamicObject> productGroups = Lists.newArrayListWithExpectedSize(16);
    /**
     * Package-visible like groupMainObjMap below, so classes in this package can reach it without
     * the getter.
     */
    Map<String, DynamicObject> pgMainMap = Maps.newHashMapWithExpectedSize(8);
    Map<Long, Long> groupMainObjMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Keys are DynamicObject instances, so lookups depend on DynamicObject's equals and hashCode.
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();

    private Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>(16);//核算组织-成本中心id

    private Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();// 过滤项对应的过滤细则
    private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();//归集配置-过滤项-映射map
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();//归集配置-下所有过滤项的映射map

    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    public List<DynamicObject> getCostObjects() {
        return costObjects;
    }

    public List<DynamicObject> getUpdateCostObjects() {
        return updateCostObjects;
    }

    public List<DynamicObject> getProductGroups() {
        return productGroups;
    }

    public Map<String, DynamicObject> getPgMainMap() {
        return pgMainMap;
    }

    public Map<Long, Long> getGroupMainObjMap() {
        return groupMainObjMap;
    }

    public Set<String> getCostObjCcSet() {
        return costObjCcSet;
    }

    public List<DynamicObject> getNeedDelCostObjects() {
        return needDelCostObjects;
    }

    public Map<Long, DynamicObject> getGenerateCostObjectMap() {
        return generateCostObjectMap;
    }

    public Map<String, String> getResultInfo() {
        return resultInfo;
    }

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    public int getSuccessNum() {
        return successNum;
    }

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

    public List<DynamicObject> getProcessBills() {
        return processBills;
    }

    public void setProcessBills(List<DynamicObject> processBills) {
        this.processBills = processBills;
    }

    public List<DynamicObject> getDelFactnedBills() {
        return delFactnedBills;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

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

    public Set<String> getExistBillNos() {
        return existBillNos;
    }

    public ProcessArgs getProcessArgs() {
        return processArgs;
    }

    public void setProcessArgs(ProcessArgs processArgs) {
        this.processArgs = processArgs;
    }

    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public void setAcctOrgCostCentersMap(Map<Long, Set<Long>> acctOrgCostCentersMap) {
        this.acctOrgCostCentersMap = acctOrgCostCentersMap;
    }

    /**
     * Caps each bill type's list by checking the size before adding: a list of 2000 still accepts
     * one more, and from 2001 further numbers are dropped.
     */
    public void addCostcenterNullBillNo(String billtype, String billNo) {
        List<String> billNos = btCostcenterNullBillMap.computeIfAbsent(billtype, t -> new ArrayList<>(10));
        if (billNos.size() > 2000) {
            return;
        }
        billNos.add(billNo);
    }

    public Map<String, List<String>> getBtCostcenterNullBillMap() {
        return btCostcenterNullBillMap;
    }
}
