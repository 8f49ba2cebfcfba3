/*
 * Carries the shared, mutable state that the steps of one resource calculation run pass between
 * them, on top of CollectReportContext. Most collections are created empty and exposed only
 * through getters, so steps fill them in place instead of replacing them. A few have setters that
 * swap the whole value. For example, the cost-change write step reads the cost account from
 * resourceUseArgs, the new bills from importBillList, the ids to delete from needDelIdSet and the
 * change texts from costChangeContentMap, so those must be filled before that step runs.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.constants.ResourceAbsorbParam;

/**
 * 资源计算Context扩展
 */
public class ResourceUseContext extends CollectReportContext {

	/**
	 * 计算需要的参数
	 */
	private ResourceUseArgs resourceUseArgs;

	/***
	 * 是否继续执行Action
	 */
	private boolean continueExecute = true;

	/**
	 * 分录标识对应的单据
	 */
	private Map<String, List<DynamicObject>> sourceBillMap = new HashMap<>(64);

	/**
	 * Both sets remove duplicate ids as they are added; they are only reachable through their
	 * getters.
	 */
	private Set<Long> sourceIds = new HashSet<>(32);

	private Set<Long> costCenterIdSet = new HashSet<>(32);

	/**
	 * This map is keyed by a Long id; if an id is put twice, the later object replaces the earlier
	 * one.
	 */
	private Map<Long, DynamicObject> costObjectMap = new HashMap<>(64);

	// 成本对象成本中心形成的组合的索引，去重复
	private Set<String> costObjCcSet = Sets.newHashSetWithExpectedSize(128);

	/**
	 * 最终记录到资源使用单里面的单据
	 */
	private List<DynamicObject> importBillList = new ArrayList<>(64);

	/**
	 * Both old-bill holders start empty rather than null, so readers can iterate them without a
	 * null check unless a setter is given null.
	 */
	private DynamicObjectCollection oldBillList = new DynamicObjectCollection();

	private DynamicObject[] oldBills = new DynamicObject[0];
	/**
	 * The cost-change write step looks up keys of the form billno + "-" + srcbillid, for example
	 * "B01-42". It copies the value into the record's changecontext, and a key that is missing
	 * gives null.
	 */
	private Map<String, String> costChangeContentMap = new HashMap<>(64);

	/**
	 * This is a Boolean object, not a primitive, so the setter accepts null and the getter can
	 * then return null; unboxing that value throws.
	 */
	private Boolean isProfitCenterCalc = Boolean.FALSE;//是否为利润中心后台计算

	/**
	 * The counters start at zero and have only setters, so callers update them by reading the
	 * current value and writing back the new one.
	 */
	private int successNum = 0;
	private List<DynamicObject> costChangedRecords = new ArrayList<>(8);
	private int addCount = 0;
	private int delCount = 0;
	private int updateCount = 0;

	/**
	 * The response map can only be filled in place; it has no setter.
	 */
	private Map<String, String> responseInfo = new HashMap<>(16);

	/**
	 * Returns the live set, so callers add their combination keys straight into the shared dedup
	 * index.
	 */
	public Set<String> getCostObjCcSet() {
		return costObjCcSet;
	}

	/**
	 * Unlike most lists here, this one can be replaced through its setter, so a caller holding the
	 * old list will not see later additions.
	 */
	private List<Long> probillentryids = new ArrayList<>(10);

	/**
	 * 保存规则
	 */
	private Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(512);

	/**
	 * 按成本中心维度分组的成本中心
	 */
	private Map<String, List<Long>> orgMethodCostCenters = Maps.newHashMapWithExpectedSize(32);

	/**
	 * 配置对应目标对应单据 map<配置，map<目标，二次分摊来源>>
	 */
	private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();

	/**
	 * 维度和选择规则的对应关系 map<维度，规则id>
	 */
	private Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();

	/**
	 * 配置的维度和成本要素的对应关系 map<currentDimensionPropId, map<currentElementPropId, currentValuePropId>>
	 */
	private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();

	/**
	 * 配置的维度和选择规则的对应关系
	 */
	private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();

	/**
	 * 资源吸收单行
	 */
	private List<DynamicObject> resourceAbsorbList = new ArrayList<>(20);

	public List<DynamicObject> getResourceAbsorbList() {
		return resourceAbsorbList;
	}

	/**
	 * Created eagerly with its default constructor and exposed only through the getter, so steps
	 * configure it in place.
	 */
	private ResourceAbsorbParam resourceAbsorbParam = new ResourceAbsorbParam();

	private Map<Long, Long> entryIdIdMap = new HashMap<>(128);

	/**
	 * The write step loads these ids as sca_resourceuse bills in batches of 5000 and writes a
	 * cost-change record for each deleted bill whose cost object passes its checks.
	 */
	private Set<Long> needDelIdSet = new HashSet<>(128);

	/**
	 * Unlike the other collections this starts as null, so a null result from the getter means it
	 * was never set, while an empty set means it was set with no ids.
	 */
	private Set<Long> sourceEntryIds = null;

	/**
	 * Null until set; steps call getCostAccountId on the result, so it must be set before they
	 * run.
	 */
	public ResourceUseArgs getResourceUseArgs() {
		return resourceUseArgs;
	}

	public void setResourceUseArgs(ResourceUseArgs resourceUseArgs) {
		this.resourceUseArgs = resourceUseArgs;
	}

	public Map<String, String> getResponseInfo() {
		return responseInfo;
	}

	public Map<String, List<DynamicObject>> getSourceBillMap() {
		return sourceBillMap;
	}

	public Map<Long, DynamicObject> getCostObjectMap() {
		return costObjectMap;
	}

	public Set<Long> getSourceIds() {
		return sourceIds;
	}

	public Set<Long> getCostCenterIdSet() {
		return costCenterIdSet;
	}

	public List<DynamicObject> getImportBillList() {
		return importBillList;
	}

	public DynamicObjectCollection getOldBillList() {
		return oldBillList;
	}

	public void setOldBillList(DynamicObjectCollection oldBillList) {
		this.oldBillList = oldBillList;
	}

	public List<DynamicObject> getCostChangedRecords() {
		return costChangedRecords;
	}

	public int getAddCount() {
		return addCount;
	}

	public void setAddCount(int addCount) {
		this.addCount = addCount;
	}

	public int getDelCount() {
		return delCount;
	}

	public void setDelCount(int delCount) {
		this.delCount = delCount;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}

	/**
	 * Starts true; in this class it is read and written only through this getter and setter.
	 */
	public boolean isContinueExecute() {
		return continueExecute;
	}

	public void setContinueExecute(boolean continueExecute) {
		this.continueExecute = continueExecute;
	}

	public DynamicObject[] getOldBills() {
		return oldBills;
	}

	public void setOldBills(DynamicObject[] oldBills) {
		this.oldBills = oldBills;
	}

	public List<Long> getProbillentryids() {
		return probillentryids;
	}

	public void setProbillentryids(List<Long> probillentryids) {
		this.probillentryids = probillentryids;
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

	public int getSuccessNum() {
		return successNum;
	}

	public void setSuccessNum(int successNum) {
		this.successNum = successNum;
	}

	public Map<String, String> getCostChangeContentMap() {
		return costChangeContentMap;
	}

	public ResourceAbsorbParam getResourceAbsorbParam() {
		return resourceAbsorbParam;
	}

	public Map<Long, Long> getEntryIdIdMap() {
		return entryIdIdMap;
	}

	public Set<Long> getNeedDelIdSet() {
		return needDelIdSet;
	}

	public Boolean isProfitCenterCalc() {
		return isProfitCenterCalc;
	}

	public void setProfitCenterCalc(Boolean profitCenterCalc) {
		isProfitCenterCalc = profitCenterCalc;
	}

	public Set<Long> getSourceEntryIds() {
		return sourceEntryIds;
	}

	public void setSourceEntryIds(Set<Long> sourceEntryIds) {
		this.sourceEntryIds = sourceEntryIds;
	}
}
