/*
 * Mutable state shared by the cost object collection actions. The build-condition step fills the
 * rule, center-grouping and center-to-manufacturing-org maps. Earlier steps fill the lists of new
 * and updated cost objects, product groups and update parameters, and the save step drains them.
 * Most getters return the live collection, so callers change it in place; only args,
 * updateCostObjectBills, the flags and addNum have setters. continueExecute starts true and is set
 * false to stop later actions.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * description: 归集上下文
 *
 */
public class CostObjectContext extends CollectReportContext {

    /**
     * Null until setCostObjectArgs is called; every action reads its run parameters through it.
     */
    private CostObjectArgs costObjectArgs;
    /**
     * Rules keyed by string, merged from every accounting org by the build-condition step.
     */
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);
    // 核算组织与计算方式分组下的成本中心
    private Map<String,List<Long>> acctOrgCalmethodCostCenters = new HashMap<>(16);
    /**
     * New cost objects to save. The save step first removes those whose product group failed to
     * save, then saves the rest in batches of 300.
     */
    private List<DynamicObject> costObjectBills = new ArrayList<>(200);
    /**
     * Saved by SaveServiceHelper in the save step; the returned id count adds to the update total.
     */
    private List<DynamicObject> updateCostObjectBills = new ArrayList<>(200);
    /**
     * Has no setter, so it is only filled through its getter.
     */
    private List<DynamicObject> updateGroupObjBills = new ArrayList<>();
    private List<DynamicObject> costObjectCostChangeBills = new ArrayList<>(200);

    /**
     * Product groups are deduplicated by id and saved before any cost object.
     */
    private List<DynamicObject> productGroups = new ArrayList<>(100);

    /**
     * Cost center id to manufacturing org id, merged over all orgs by the build-condition step.
     */
    private Map<Long, Long> costCenterAndManuOrgMap = new HashMap<>(128);

    // 是否计算利润中心
    private Boolean isProfitCenterCalc = Boolean.FALSE;


    /**
     * 是否可以执行后续动作
     */
    private boolean continueExecute = true;

    /**
     * 成功新增单据数
     */
    private int addNum = 0;

    public int getAddNum() {
        return addNum;
    }

    /**
     * The save step lowers this by the number of cost objects dropped after a failed product group
     * save.
     */
    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    /**
     * 响应信息
     */
    private Map<String,String> responseInfo = new HashMap<>(8);

    /**
     * 配置与源单-目标单的映射
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();


    private Map<Long,Map<String,String>> collConfigMappingMap = Maps.newHashMap();


    Map<String,DynamicObject> pgMainMap = Maps.newHashMapWithExpectedSize(8);

    /**
     * Passed to CostObjectHelper.updateCostObject; being a set, a repeated entry is updated and
     * counted once.
     */
    private Set<String> updateCenterObjs = new HashSet<>(16);

    // 分录ID与主对象ID的映射
    Map<Long,Long> entryIdMainObjMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 已存在的物料
     */
    private Map<String,List<String>> existCostObjectMaterialMap  = Maps.newHashMap();

    /**
     * 已存在的物料
     */
    private Map<String, Map<String, DynamicObject>> existCostObjectMaterialMapForCU  = Maps.newHashMap();

    /**
     * The build-condition step writes successQty as "0" and adds tip messages here.
     */
    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public CostObjectArgs getCostObjectArgs() {
        return costObjectArgs;
    }

    public void setCostObjectArgs(CostObjectArgs costObjectArgs) {
        this.costObjectArgs = costObjectArgs;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    /**
     * True unless the build-condition step finds nothing to collect.
     */
    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }


    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return acctOrgCalmethodCostCenters;
    }

    public List<DynamicObject> getCostObjectBills() {
        return costObjectBills;
    }

    public List<DynamicObject> getCostObjectCostChangeBills(){

        return costObjectCostChangeBills;
    }

    public List<DynamicObject> getProductGroups() {
        return productGroups;
    }
    public List<DynamicObject> getUpdateCostObjectBills() {
        return updateCostObjectBills;
    }

    /**
     * Each array holds the new fprobillid and then the cost object fid, in that order, for the
     * batch update in the save step.
     */
    private List<Object[]> updateCostObjectParamsList = new ArrayList<>(50);
    public List<Object[]> getUpdateCostObjectParamsList() {
        return updateCostObjectParamsList;
    }


    public void setUpdateCostObjectBills(List<DynamicObject> updateCostObjectBills) {
        this.updateCostObjectBills = updateCostObjectBills;
    }

    public Map<Long, Long> getCostCenterAndManuOrgMap() {
        return costCenterAndManuOrgMap;
    }

    /**
     * Keyed by config, each value maps source bills to target bills. The save step reads entryId
     * and billtype from the source bills to label errors.
     */
    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    /**
     * Getter method for property <tt>pgMainMap</tt>.
     *
     * @return property value of pgMainMap
     */
    public Map<String, DynamicObject> getPgMainMap() {
        return pgMainMap;
    }

    public Map<Long, Long> getEntryIdMainObjMap() {
        return entryIdMainObjMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Set<String> getUpdateCenterObjs() {
        return updateCenterObjs;
    }

    /**
     * Getter method for property <tt>updateGroupObjBills</tt>.
     *
     * @return property value of updateGroupObjBills
     */
    public List<DynamicObject> getUpdateGroupObjBills() {
        return updateGroupObjBills;
    }


    public Boolean isProfitCenterCalc() {
        return isProfitCenterCalc;
    }

    public void setProfitCenterCalc(Boolean profitCenterCalc) {
        isProfitCenterCalc = profitCenterCalc;
    }

    /**
     * Getter method for property <tt>existCostObjectMaterialMap</tt>.
     *
     * @return property value of existCostObjectMaterialMap
     */
    public Map<String, List<String>> getExistCostObjectMaterialMap() {
        return existCostObjectMaterialMap;
    }

    /**
     * Getter method for property <tt>existCostObjectMaterialMapForCU</tt>.
     *
     * @return property value of existCostObjectMaterialMapForCU
     */
    public Map<String, Map<String, DynamicObject>> getExistCostObjectMaterialMapForCU() {
        return existCostObjectMaterialMapForCU;
    }
}
