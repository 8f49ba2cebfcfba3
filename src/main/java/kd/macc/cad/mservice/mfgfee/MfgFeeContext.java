/*
 * Carries the mutable state shared by every collection step: the input arguments, the report, the
 * bills to save, the bill IDs to delete, counters and several lookup maps. Most collections are
 * created with the object and exposed through getters that return the live instance, so steps pass
 * data by changing them in place. A few have setters that swap in a new instance, and
 * eliminPriceList starts null. CompletionSaveAction reads the bills, the delete IDs and the target
 * entity, and writes the delete and add counts.
 */
package kd.macc.cad.mservice.mfgfee;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.dto.MfgFeeImportReport;

/**
 * @description:制造费用归集上下文
 */
public class MfgFeeContext extends CollectReportContext {
    /**
     * 前端传入参数
     */
    private MfgFeeArgs mfgFeeArgs;
    /**
     * 引入报告
     */
    private MfgFeeImportReport report;

    /**
     * 要保存的费用归集单据
     */
    private List<DynamicObject> mfgFeeBills = new ArrayList<>(512);
    /**
     * 需要删除的费用归集单据Id
     */
    private Set<Long> deleteMfgBillIds = new HashSet<>(512);

    private Map<Long, Set<String>> costAccountBillTypeMap = new HashMap<>(16);

    public Map<Long, Set<String>> getCostAccountBillTypeMap() {
        return costAccountBillTypeMap;
    }

    /**
     * CompletionSaveAction saves every bill in this list and adds its size to addNum, so the bills
     * must be complete before that step.
     */
    public List<DynamicObject> getMfgFeeBills() {
        return mfgFeeBills;
    }

    /**
     * These IDs are deleted in the same transaction scope as the save, before any bill is saved.
     */
    public Set<Long> getDeleteMfgBillIds() {
        return deleteMfgBillIds;
    }

    /**
     * May be null, in which case CompletionSaveAction skips the collection difference check.
     */
    public MfgFeeImportReport getReport() {
        return report;
    }

    public void setReport(MfgFeeImportReport report) {
        this.report = report;
    }

    /**
     * 是否继续执行
     */
    private boolean continueExecute = true;
    /**
     * 实际生成费用归集单数
     */
    private int addNum = 0;


    /**
     * 目标单据名称
     */
    private String targetEntity;


    /**
     * 删除已存在费用归集单数量
     */
    private int deleteNum = 0;

    /**
     * 交互响应的信息
     */
    private Map<String, String> responseInfo = new HashMap<>(16);

    private Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);


    private Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);

    /**
     * Both cost object lists are created empty and returned live with no setters, so they can only
     * be changed in place.
     */
    public List<DynamicObject> getCostObjects() {
        return costObjects;
    }

    public List<DynamicObject> getUpdateCostObjects() {
        return updateCostObjects;
    }

    /*
     * 成本对象与待更新的成本对象
     */
    private List<DynamicObject> costObjects = Lists.newArrayListWithExpectedSize(16);
    private List<DynamicObject> updateCostObjects = Lists.newArrayListWithExpectedSize(16);

    /**
     * <源单据对象，<目标单据，目标单据分录>>
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();


    private Map<Long, String> groupOrCropCostAccountMap = new HashMap<>(2);


    /**
     * 缓存核算组织与成本对象的归集规则map
     */
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public MfgFeeArgs getMfgFeeArgs() {
        return mfgFeeArgs;
    }

    public void setMfgFeeArgs(MfgFeeArgs mfgFeeArgs) {
        this.mfgFeeArgs = mfgFeeArgs;
    }

    /**
     * This count accumulates: CompletionSaveAction adds to the current value instead of
     * overwriting it.
     */
    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public int getDeleteNum() {
        return deleteNum;
    }

    /**
     * Overwritten rather than accumulated, with the size of the delete set.
     */
    public void setDeleteNum(int deleteNum) {
        this.deleteNum = deleteNum;
    }

    /**
     * MfgFeeBuildConditionAction fills this with putAll, so an entry already present under the
     * same key is replaced.
     */
    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    /**
     * Names the entity whose metadata drives deletion and on which "save" runs. The value
     * cad_planfeebill skips the difference check.
     */
    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    /**
     * key-目标组织Id
     * value -源组织Id list
     */
    private Map<Long, List<Long>> groupCorpMapperMap = new HashMap<>(16);


    /**
     * 需要剔除的源组织Id
     */
    private List<Long> eliminPriceList;



    /**
     * 分摊后总额为0的费用归集单据
     */
    private List<DynamicObject> mfgFeeZeroBills = new ArrayList<>(16);

    public Map<Long, List<Long>> getGroupCorpMapperMap() {
        return groupCorpMapperMap;
    }

    /**
     * Replacing the map means references taken earlier through the getter no longer see later
     * changes.
     */
    public void setGroupCorpMapperMap(Map<Long, List<Long>> groupCorpMapperMap) {
        this.groupCorpMapperMap = groupCorpMapperMap;
    }

    /**
     * Returns null until setEliminPriceList is called.
     */
    public List<Long> getEliminPriceList() {
        return eliminPriceList;
    }

    public void setEliminPriceList(List<Long> eliminPriceList) {
        this.eliminPriceList = eliminPriceList;
    }

    public List<DynamicObject> getMfgFeeZeroBills() {
        return mfgFeeZeroBills;
    }

    /**
     * As with the other setters, references taken earlier to the old list are not updated.
     */
    public void setMfgFeeZeroBills(List<DynamicObject> mfgFeeZeroBills) {
        this.mfgFeeZeroBills = mfgFeeZeroBills;
    }

    public Map<Long, String> getGroupOrCropCostAccountMap() {
        return groupOrCropCostAccountMap;
    }

    public void setGroupOrCropCostAccountMap(Map<Long, String> groupOrCropCostAccountMap) {
        this.groupOrCropCostAccountMap = groupOrCropCostAccountMap;
    }
}
