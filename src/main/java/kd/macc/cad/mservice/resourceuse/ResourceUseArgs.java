/*
 * Holds the inputs of one resource calculation run as a serializable bean. Callers set the scope
 * values (organisations, cost account, cost centres, order entries, progress id) before the run,
 * and later steps read them back through plain getters. The two maps start empty and are filled in
 * place by whoever holds this object.
 */
package kd.macc.cad.mservice.resourceuse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>资源分摊计算</p>
 *
 */
public class ResourceUseArgs implements Serializable {

	private Long acctOrgId;

	private Long costAccountId;

	/**
	 * This list, mftOrderEntryIds and manuOrgs stay null until their setters run, unlike the maps,
	 * so readers must check for null.
	 */
	private List<Long> costCenterIds;

	/**
	 * 传递要计算的应用标识
	 */
	private String appNum;

	/**
	 * 生产订单分录ids
	 */
	private List<Long> mftOrderEntryIds;


	/**
	 * This map has package access and a setter that can replace it; the getter returns the live
	 * map, so any change a caller makes is seen by every holder of these args.
	 */
	Map<String, Object> collectParamMap = new HashMap<>(16);

	public Map<Long, Long> getManuToMaterialMap() {
		return manuToMaterialMap;
	}

	/**
	 * There is no setter for this map, so it can only be filled in place through the getter; field
	 * initializers run before the constructor body, so the getter never returns null.
	 */
	private Map<Long ,Long> manuToMaterialMap = new HashMap<>(128);


	public Map<String, Object> getCollectParamMap() {
		return collectParamMap;
	}

	public void setCollectParamMap(Map<String, Object> collectParamMap) {
		this.collectParamMap = collectParamMap;
	}

	private List<Long> manuOrgs;

	/**
	 * 运行计算的进度标识
	 */
	private String progressId;

	/**
	 * 会计主体id
	 */
	public Long getAcctOrgId() {
		return acctOrgId;
	}

	public void setAcctOrgId(Long acctOrgId) {
		this.acctOrgId = acctOrgId;
	}

	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}

	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public List<Long> getMftOrderEntryIds() {
		return mftOrderEntryIds;
	}

	public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
		this.mftOrderEntryIds = mftOrderEntryIds;
	}

	public List<Long> getManuOrgs() {
		return manuOrgs;
	}

	public void setManuOrgs(List<Long> manuOrgs) {
		this.manuOrgs = manuOrgs;
	}

	public String getProgressId() {
		return progressId;
	}

	public void setProgressId(String progressId) {
		this.progressId = progressId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}
}
