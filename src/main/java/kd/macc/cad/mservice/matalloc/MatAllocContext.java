/*
 * Carries what the steps of one material allocation collection hand on to each other. The transfer
 * step reads the cost centers that the condition step grouped by org and calc method, passes the
 * rules map on to the config engine, and records how many allocation records it saved. The result
 * builder then reads that count and writes its messages into the same response map, which a step
 * may already have filled.
 */
package kd.macc.cad.mservice.matalloc;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * 材料耗用分配归集上下文：the state the steps of one material allocation collection share. The
 * collections are created once and handed out live by their getters; the steps fill them.
 */
public class MatAllocContext extends CollectReportContext {

    /**
     * Null until setMatAllocArgs; the transfer step reads the org, cost account, app, entity id
     * and cost centers from it once it has found cost centers to collect for.
     */
    private MatAllocArgs matAllocArgs;

    /**
     * Once false, every later step skips its work.
     */
    private boolean continueExecute = true;

    /**
     * 响应信息: a message left here by a step ("type"/"msg") is kept by the result builder.
     */
    private Map<String, String> responseInfo = new HashMap<>(8);

    /** 核算组织+核算方法 -> 成本中心 */
    private Map<String, List<Long>> orgMethodCostCentersMap = Maps.newHashMapWithExpectedSize(8);

    /** 成本核算对象规则, keyed as CostObjectHelper keys them */
    private Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(16);

    /** 过滤项对应的过滤细则 */
    private Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();

    /** 核算组织 -> 引入范围日期 */
    private Map<Long, List<Map<String, Date>>> orgImportData = Maps.newHashMapWithExpectedSize(2);

    /**
     * 新增的分配单数 (a record replaced because its source changed counts as added).
     */
    private int addNum = 0;

    public MatAllocArgs getMatAllocArgs() {
        return matAllocArgs;
    }

    public void setMatAllocArgs(MatAllocArgs matAllocArgs) {
        this.matAllocArgs = matAllocArgs;
    }

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    /**
     * The map itself, not a copy, so a message a step puts here is still present when the result
     * builder checks for "msg".
     */
    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    /**
     * The transfer step merges the lists of all keys; an empty map or empty lists make it return
     * before any source is read.
     */
    public Map<String, List<Long>> getOrgMethodCostCentersMap() {
        return orgMethodCostCentersMap;
    }

    /**
     * Handed to the config engine as is, so the engine sees the rules the condition step put here.
     */
    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    public Map<Long, List<Map<String, Date>>> getOrgImportData() {
        return orgImportData;
    }

    /**
     * Zero until the transfer step sets it to the number of records it saved; the result builder
     * treats zero as no data collected.
     */
    public int getAddNum() {
        return addNum;
    }

    /**
     * Overwrites the count; the transfer step sets it once, after its delete and save.
     */
    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }
}
