/*
 * Holds the mutable state that the actions of one group cost collection run share, on top of the
 * collect report context. It carries the run args, the entity being collected, the import time
 * filter and scope dates, bill id lists, collected and absorbed bills, per-account bill counts,
 * added and deleted row totals, and per-cost-center messages. The build condition action fills the
 * time filter, scope dates and leaf account list. The actual cost action removes rejected bills
 * from collBills in place. Getters return the held objects themselves, so each change is visible
 * to every action that holds the same context.
 */
package kd.macc.cad.mservice.groupcostaccount;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * 集团核算体系归集上下文类
 * 
 */
public class GroupCostAccountContext extends CollectReportContext {
	
	/**
	 * Shared args object. The build condition action writes the account type and sub-account map
	 * into it and may clear its cost center list.
	 */
	private GroupCostAccountArgs groupCostAccountArgs;
	
	/**
	 * 是否继续执行
	 */
	private boolean continueExecute = true;
	
	/**
	 * Null until the build condition action sets it.
	 */
	private List<Long> leafCostAccountIds;
	
	/**
	 * 每个成本中心的响应信息，成功、失败的提示信息
	 */
	private Map<String, String> responseInfo = new HashMap<String, String>(16);

	/**
	 * 业务组织、成本核算体系。导入截止期间
	 */
	private Map<String, List<Map<String, Date>>> orgCostAccountImportScopeDate = Maps.newHashMap();
	
	/**
	 * 源单Ids
	 */
	private List<Long> srcBillIds;
	
	/**
	 * 已经存在的源单Ids
	 */
	private List<Long> existBillIds;
	
	/**
	 * Like the other bill id lists, this stays null until a setter runs.
	 */
	private List<Long> needDeletBillIds;
	
	/**
	 * Starts as an empty map rather than null, so callers can add to it directly.
	 */
	private Map<Long, Integer> costAccountBillCountMap = Maps.newHashMap();
	
	/**
	 * Starts empty rather than null. The actual cost action removes entries from this list through
	 * an iterator.
	 */
	private List<DynamicObject> collBills = new ArrayList<>(10);
	
	private List<DynamicObject> absorbBills = new ArrayList<>(10);

	public GroupCostAccountArgs getGroupCostAccountArgs() {
		return groupCostAccountArgs;
	}

	public void setGroupCostAccountArgs(GroupCostAccountArgs groupCostAccountArgs) {
		this.groupCostAccountArgs = groupCostAccountArgs;
	}

	public boolean isContinueExecute() {
		return continueExecute;
	}

	public void setContinueExecute(boolean continueExecute) {
		this.continueExecute = continueExecute;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	/**
	 * 归集的业务单据实体
	 */
	private String entity;
	
	/**
	 * 生成的归集表的总共行数
	 */
	private int addNum = 0;
	
	/**
	 * 删除的归集表的总共行数
	 */
	private int delNum = 0;
	
	/**
	 * 导入时间范围
	 */
	private QFilter importTimeQf;

	public Map<String, String> getResponseInfo() {
		return responseInfo;
	}

	public void setResponseInfo(Map<String, String> responseInfo) {
		this.responseInfo = responseInfo;
	}

	/**
	 * Returns the live map; the build condition action puts entries into it directly under an
	 * "org@costAccount" key.
	 */
	public Map<String, List<Map<String, Date>>> getOrgCostAccountImportScopeDate() {
		return orgCostAccountImportScopeDate;
	}

	public void setOrgCostAccountImportScopeDate(Map<String, List<Map<String, Date>>>  orgCostAccountImportScopeDate) {
		this.orgCostAccountImportScopeDate = orgCostAccountImportScopeDate;
	}

	public List<Long> getSrcBillIds() {
		return srcBillIds;
	}

	public void setSrcBillIds(List<Long> srcBillIds) {
		this.srcBillIds = srcBillIds;
	}

	public List<Long> getLeafCostAccountIds() {
		return leafCostAccountIds;
	}

	public void setLeafCostAccountIds(List<Long> leafCostAccountIds) {
		this.leafCostAccountIds = leafCostAccountIds;
	}

	public List<Long> getExistBillIds() {
		return existBillIds;
	}

	public void setExistBillIds(List<Long> existBillIds) {
		this.existBillIds = existBillIds;
	}

	public Map<Long, Integer> getCostAccountBillCountMap() {
		return costAccountBillCountMap;
	}

	public void setCostAccountBillCountMap(Map<Long, Integer> costAccountBillCountMap) {
		this.costAccountBillCountMap = costAccountBillCountMap;
	}

	/**
	 * Returns the list itself, not a copy, so removals made by one action affect all later
	 * readers.
	 */
	public List<DynamicObject> getCollBills() {
		return collBills;
	}

	public void setCollBills(List<DynamicObject> collBills) {
		this.collBills = collBills;
	}

	public List<DynamicObject> getAbsorbBills() {
		return absorbBills;
	}

	public void setAbsorbBills(List<DynamicObject> absorbBills) {
		this.absorbBills = absorbBills;
	}

	/**
	 * Starts at 0 and changes only through setAddNum.
	 */
	public int getAddNum() {
		return addNum;
	}

	public void setAddNum(int addNum) {
		this.addNum = addNum;
	}

	public List<Long> getNeedDeletBillIds() {
		return needDeletBillIds;
	}

	public void setNeedDeletBillIds(List<Long> needDeletBillIds) {
		this.needDeletBillIds = needDeletBillIds;
	}

	public int getDelNum() {
		return delNum;
	}

	public void setDelNum(int delNum) {
		this.delNum = delNum;
	}

	/**
	 * Null until the build condition action sets it.
	 */
	public QFilter getImportTimeQf() {
		return importTimeQf;
	}

	public void setImportTimeQf(QFilter importTimeQf) {
		this.importTimeQf = importTimeQf;
	}

}
