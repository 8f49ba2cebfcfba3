/*
 * Carries the state shared by the actions of one plan resource run and by the result builder. It
 * holds the run arguments and the response map that steps write messages into. The condition step
 * fills the rules map and the cost centers grouped by org and method. It also holds the bills to
 * add and update and the add, update and delete counts. Its collection fields are created once and
 * only ever returned, so callers fill them in place.
 */
package kd.macc.cad.mservice.planresource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * 计划资源归集上下文：the run's arguments, the cost object rules and the cost centers by calc
 * method the condition step found, the records to save and the counts of the run.
 */
public class PlanResourceContext extends CollectReportContext {

    /**
     * Set once by the caller, before any action runs.
     */
    private PlanResourceArgs planResourceArgs;

    /**
     * 响应信息
     */
    private Map<String, String> responseInfo = new HashMap<>(8);

    // 成本核算对象规则
    private Map<String, DynamicObject> rulesMap = new LinkedHashMap<>(16);

    // 核算组织与计算方式分组下的成本中心, keyed org id followed by the calc method, e.g. "100RO"
    private Map<String, List<Long>> orgMethodCostCenters = new LinkedHashMap<>(8);

    // 待新增的计划资源
    private List<DynamicObject> addBills = new ArrayList<>(16);

    // 待修改的计划资源
    private List<DynamicObject> updateBills = new ArrayList<>(16);

    /**
     * The result builder reports this count and also uses it as successQty.
     */
    private int addNum = 0;

    private int updateNum = 0;

    private int delNum = 0;

    public PlanResourceArgs getPlanResourceArgs() {
        return planResourceArgs;
    }

    public void setPlanResourceArgs(PlanResourceArgs planResourceArgs) {
        this.planResourceArgs = planResourceArgs;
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

    public List<DynamicObject> getAddBills() {
        return addBills;
    }

    public List<DynamicObject> getUpdateBills() {
        return updateBills;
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
