/*
 * Holds the state of one work quantity run. That state is the arguments, the stop flag, the add
 * and delete counts the result builder reports, the result map, and the maps and list that carry
 * rules, source-to-target bills and bills to save from one step to the next.
 */
package kd.macc.cad.mservice.workqty;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * 作业数量归集上下文: the arguments of the run and what its steps hand on to each other. The
 * collections are created once and handed out live, so steps share them by reference.
 */
public class WorkQtyContext extends CollectReportContext {

    /**
     * Set by the caller before any step runs; the convert step reads org, cost account, cost
     * centers and app number from it and adds each scheme id to its collect config ids.
     */
    private WorkQtyArgs workQtyArgs;

    /** 是否继续执行动作; once false, every later step's execute skips its work. */
    private boolean continueExecute = true;

    /**
     * WorkQtyResultBuilder reports success only when this is above zero, and then uses it as
     * successQty.
     */
    private int addNum = 0; // 新增量
    /**
     * Reported only when both this and addNum are above zero.
     */
    private int delNum = 0; // 删除量

    /** 归集结果信息; a "type" set here by a step is the run's answer and no success is reported. */
    private Map<String, String> resultInfo = new HashMap<>(16);

    /** 核算组织成本对象构建规则 */
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    /** 归集配置方案 -> <源单, 目标单> */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newLinkedHashMap();
    private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap(); // 归集配置-字段映射
    /**
     * Keyed by scheme id; each inner map runs from cost object field to source field names, and
     * the convert step assigns cost objects only for schemes that have a non-empty entry here.
     */
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap(); // 归集配置-成本对象规则映射

    /** 待保存的作业数量归集单 */
    private List<DynamicObject> workQtyCollectBills = new ArrayList<>(64);

    public WorkQtyArgs getWorkQtyArgs() {
        return workQtyArgs;
    }

    public void setWorkQtyArgs(WorkQtyArgs workQtyArgs) {
        this.workQtyArgs = workQtyArgs;
    }

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public int getDelNum() {
        return delNum;
    }

    public void setDelNum(int delNum) {
        this.delNum = delNum;
    }

    /**
     * Returns the live map, so a "type" a step puts into it decides the answer
     * WorkQtyResultBuilder gives.
     */
    public Map<String, String> getResultInfo() {
        return resultInfo;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    /**
     * A linked map, so the convert step visits schemes in insertion order, which is also the order
     * their bills join the save list.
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
     * The convert step only appends to this list, one scheme's bills after another.
     */
    public List<DynamicObject> getWorkQtyCollectBills() {
        return workQtyCollectBills;
    }
}
