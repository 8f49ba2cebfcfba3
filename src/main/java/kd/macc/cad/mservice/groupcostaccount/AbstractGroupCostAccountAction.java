/*
 * Base class for group cost accounting extraction steps. execute runs the subclass's doExecute
 * only while the shared context says to continue. The helpers cover four jobs. They query the IDs
 * of source bills to extract and of bills already extracted, using filters on org, cost account,
 * production orgs, cost centers and a date window. They push step progress to the progress cache
 * and the collect report row. They reverse or delete resource absorb bills tied to source bills,
 * and clear account stamps on source bills. They build resource absorb bills from completion bills
 * or resource use bills, using price tables found through cost types. setContext must run before
 * execute or any helper that reads the context.
 */
package kd.macc.cad.mservice.groupcostaccount;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.UUIDUtils;

/**
 * 集团成本核算抽取基础类
 */
public abstract class AbstractGroupCostAccountAction implements IGroupCostAccountAction {
	private static final Log logger = LogFactory.getLog(AbstractGroupCostAccountAction.class);

	/**
	 * Shared run state, assigned by setContext. getSrcBillIds, getExistBillIds, refreshProgress
	 * and buildResourceAbsorbBillForResUse all read it.
	 */
	private GroupCostAccountContext groupCostAccountContext;

	/**
	 * Period cache for getPeriodByDate, keyed "accountId@yyyy-MM-dd" and kept for the life of this
	 * instance. A lookup that returned null is looked up again on the next call.
	 */
	private Map<String, DynamicObject> datePeriodMap = Maps.newHashMapWithExpectedSize(16);
	/**
	 * Cuts each date down to its day, so any two times on the same day share one cache key.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Work-hour unit code. The conversion in buildResourceAbsorbBillForResUse turns this unit into
	 * minutes by multiplying by 60.
	 */
	private static final String HOUR_UNIT = "10";
	/**
	 * Work-hour unit code that the same conversion turns into minutes by dividing by 60.
	 */
	private static final String SECOND_UNIT = "8";

	@Override
	public void setContext(GroupCostAccountContext groupCostAccountContext) {
		this.groupCostAccountContext = groupCostAccountContext;
	}

	@Override
	public void execute() {
		// When an earlier step has cleared the continue flag in the context, this action does
		// nothing.
		if (groupCostAccountContext.isContinueExecute()) {
			doExecute();
		}
	}

	protected abstract void doExecute();

	public GroupCostAccountContext getGroupCostAccountContext() {
		return groupCostAccountContext;
	}

	/**
	 * 获取源单ID
	 * 
	 * @param orgId
	 * @param costAccount
	 * @param manuOrgs
	 * @param costCenters
	 * @param entity
	 * @param dateMap
	 * @return List<Long>
	 */
	protected List<Long> getSrcBillIds(Long orgId, Long costAccount, List<Long> manuOrgs, List<Long> costCenters,
			String entity, Map<String, Date> dateMap) {
		// All filters are passed as one array, so a row must match every one. The status filter is
		// kept as a variable so the custom cost driver branch can take it out of the list again.
		List<QFilter> filters = new ArrayList<>(10);
		// 按组织和集团成本核算账户过滤
		QFilter orgCostaccountQFilter = GroupCostHelper.getGroupCropOrgCostaccountQFilter(orgId, costAccount, entity,
				Boolean.FALSE);
		filters.add(orgCostaccountQFilter);
		// 源单状态是审核的
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		filters.add(statusFilter);

		if (!CadEmptyUtils.isEmpty(manuOrgs)) {
			filters.add(new QFilter("manuorg", "in", manuOrgs));
		}
		if (!CadEmptyUtils.isEmpty(costCenters)) {
			filters.add(new QFilter("costcenter", "in", costCenters));
		}
		String bookDateStr = "bookdate";
		// Planned output bills and work quantity collections are dated by bizdate; every other
		// entity is dated by bookdate.
		if ("cad_plannedoutputbill".equals(entity) || "sca_workqtycollec".equals(entity)) {
			bookDateStr = "bizdate";
		}

		QFilter timeFilter = null;
		// 成本对象和计划产量单取引入时间条件
		if ("cad_costobject".equals(entity) || "cad_plannedoutputbill".equals(entity)) {
			// Cost objects and planned output bills ignore dateMap and use the import time filter
			// held in the context.
			timeFilter = groupCostAccountContext.getImportTimeQf();
		} else {
			// Both ends of the window are inclusive: start <= date <= end.
			timeFilter = new QFilter(bookDateStr, ">=", dateMap.get("start"));
			timeFilter.and(new QFilter(bookDateStr, "<=", dateMap.get("end")));
			if ("sca_diycostdriver".equals(entity)) {
				// Custom cost drivers replace the window with a validity check: effectdate <= end
				// < expdate. A driver that expires exactly on the end date is therefore left out.
				timeFilter = new QFilter("effectdate", "<=", dateMap.get("end"));
				timeFilter.and(new QFilter("expdate", ">", dateMap.get("end")));
				// 自定义成本动因不按单据状态过滤
				filters.remove(statusFilter);
			}
		}
		filters.add(timeFilter);
		// The extra per-entity filter is added only when the background parameter is "0", which is
		// also its default.
		String costCenterFilterByCorporation = CadBgParamUtils.getCadBgParamForString("ccfbcorporation", "0");
		if ("0".equals(costCenterFilterByCorporation)) {
			QFilter extraSourceBillFilter = ImportServiceHelper.getExtraFiltersBySourceBill(entity, costAccount, orgId);
			filters.add(extraSourceBillFilter);
		}
		logger.info("查询源单过滤条件：{}", filters);
		List<Long> ids = new ArrayList<>(10);
		// Only id is read, and IDs are collected in the order the dataset returns them.
		DataSet dataSet = QueryServiceHelper.queryDataSet("getSrcBillIds", entity, "id", filters.toArray(new QFilter[0]),
				null);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			Long id = row.getLong("id");
			ids.add(id);
		}
		dataSet.close();
		return ids;
	}

	/**
	 * 查询已抽取的源单ID
	 * 
	 * @param costAccount
	 * @param manuOrgs
	 * @param costCenters
	 * @param entity
	 * @param dateMap
	 * @return List<Long>
	 */
	protected List<Long> getExistBillIds(Long costAccount, List<Long> manuOrgs, List<Long> costCenters, String entity,
			Map<String, Date> dateMap) {
		// Finds bills already stamped with this account. The account field filtered on depends on
		// the account kind, and both filters apply if the helper reports both kinds. Unlike
		// getSrcBillIds there is no status filter and no extra source bill filter, so a stamped
		// bill counts in any status.
		List<QFilter> filters = new ArrayList<>(10);
		if (GroupCostHelper.isGroupCostAccount(costAccount)) {
			filters.add(new QFilter("grpcostacccount", "=", costAccount));
		}
		if (GroupCostHelper.isCropGroupCostAccount(costAccount)) {
			filters.add(new QFilter("cropcostaccount", "=", costAccount));
		}
		if (!CadEmptyUtils.isEmpty(manuOrgs)) {
			filters.add(new QFilter("manuorg", "in", manuOrgs));
		}
		if (!CadEmptyUtils.isEmpty(costCenters)) {
			filters.add(new QFilter("costcenter", "in", costCenters));
		}
		String bookDateStr = "bookdate";
		if ("cad_plannedoutputbill".equals(entity) || "sca_workqtycollec".equals(entity)) {
			bookDateStr = "bizdate";
		}

		// The date window is built first and then replaced for cost objects and planned output
		// bills.
		QFilter timeFilter = new QFilter(bookDateStr, ">=", dateMap.get("start"));
		timeFilter.and(new QFilter(bookDateStr, "<=", dateMap.get("end")));
		// 成本对象和计划产量单取引入时间条件
		if ("cad_costobject".equals(entity) || "cad_plannedoutputbill".equals(entity)) {
			timeFilter = groupCostAccountContext.getImportTimeQf();
		} else {
			if ("sca_diycostdriver".equals(entity)) {
				timeFilter = new QFilter("effectdate", "<=", dateMap.get("end"));
				timeFilter.and(new QFilter("expdate", ">", dateMap.get("end")));
				// Only custom drivers whose sourcetype is SYS count as already extracted.
				filters.add(new QFilter("sourcetype", "=", "SYS"));
			}
		}
		filters.add(timeFilter);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity, "id",
				filters.toArray(new QFilter[0]));
		return DynamicObjectHelper.getIdList(dynamicObjects, "id");
	}

	/**
	 * 刷新进度,累加进度
	 * 
	 * @param opContent
	 * @param nowComplete
	 * @param total
	 * @param isAddNum
	 * @return void
	 */
	protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
		// Without a cache entry for the progress ID the method returns early, and the collect
		// report is not updated either.
		GroupCostAccountContext completionContext = getGroupCostAccountContext();
		String progressId = completionContext.getGroupCostAccountArgs().getProgressId();
		ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
		if (paramDto == null) {
			return;
		}
		paramDto.setOpContent(opContent);
		// In add mode the step count is added to the stored count, e.g. stored 3 plus 2 gives 5.
		// Otherwise the stored count is replaced.
		if (isAddNum) {
			Integer complete = paramDto.getComplete();
			paramDto.setComplete(complete + nowComplete);
		} else {
			paramDto.setComplete(nowComplete);
		}
		// When CadEmptyUtils judges total empty, the stored total is kept.
		if (!CadEmptyUtils.isEmpty(total)) {
			paramDto.setTotal(total);
		}
		paramDto.setUnit(ResManager.loadKDString("步", "AbstractGroupCostAccountAction_0", "macc-cad-mservice"));
		// 设置步骤耗时为0
		paramDto.setDurationTimes(0);
		// A step count of -1 means finished. It sets complete to total, so getProgress reports
		// 100, and it overrides the add/replace result above.
		if (nowComplete == -1) {
			paramDto.setComplete(paramDto.getTotal());
		}
		// The cache is written first, then the percent and elapsed time are copied to the collect
		// report.
		ProgressHelper.setProgressParam(progressId, paramDto);
		setReportPressAndDur(progressId);
	}

	/*
	 * 更新进度和耗时
	 */
	private void setReportPressAndDur(String progressId) {
		// Duration is whole seconds since the report's coldate. For example, 2.9 s becomes 2 after
		// the int cast. A report with no coldate gets no update.
		int progress = getProgress(progressId);
		Long id = getGroupCostAccountContext().getCollectReport().getId();
		String duration = "";
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_colreport", "coldate", qFilter.toArray());
		if (dynamicObject != null) {
			Date coldate = dynamicObject.getDate("coldate");
			if (coldate != null) {
				double time = (System.currentTimeMillis() - coldate.getTime()) / 1000D;
				// Any positive elapsed time under one second is raised to 1, so a started report
				// never shows 0 s.
				if (0 < time && time < 1) {
					time = 1;
				}
				duration = String.valueOf((int) time);
			}
		}
		if (CadEmptyUtils.isEmpty(duration)) {
			return;
		}
		// 在独立事务中更新归集报告的进度和耗时
		try (TXHandle handle = TX.requiresNew()) {
			// Writes progress percent and duration straight into the report row on the "cal"
			// route, using the collect report ID from the context.
			DB.execute(DBRoute.of("cal"), "update t_cad_colreport set fprogress=" + progress + ",fduration=" + duration
					+ " where fid =" + id);
		}
	}

	/**
	 * 获取当前进度百分比
	 * 
	 * @param progressId
	 * @return
	 */
	public int getProgress(String progressId) {
		// Missing ID, cache entry, total or complete all give 0, which also keeps a zero total out
		// of the division.
		if (StringUtils.isEmpty(progressId)) {
			return 0;
		}
		ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
		if (paramDto == null) {
			return 0;
		}
		if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) {
			return 0;
		}
		// The percent is truncated, not rounded: complete 7 of total 9 gives 77.7…, returned as
		// 77.
		return (int) ((double) paramDto.getComplete() / paramDto.getTotal() * 100);
	}

	/**
	 * 根据日期和成本核算账户获取会计期间
	 * 
	 * @param date
	 * @param costAccountID
	 * @return
	 */
	public DynamicObject getPeriodByDate(Date date, Long costAccountID) {
		// For example, account 100 gives a key of "100@" plus the formatted day. All times on that
		// day reuse one PeriodHelper lookup.
		String key = costAccountID + "@" + sdf.format(date);
		if (datePeriodMap.get(key) == null) {
			datePeriodMap.put(key, PeriodHelper.getPeriodByDate(date, costAccountID));
		}
		return datePeriodMap.get(key);
	}

	/**
	 * 删除或回冲资源耗用量归集单
	 * 
	 * @param org
	 * @param costAccount
	 * @param allSourceIds
	 * @param sourceEntity
	 * @param appNum
	 * @param revertHeadFields
	 * @param revertBodyFields
	 * @return
	 */
	protected Set<Long> delOrRevertEntity(Long org, Long costAccount, Set<Long> allSourceIds, String sourceEntity,
			String appNum, Set<String> revertHeadFields, Set<String> revertBodyFields) {
		// Returns the source IDs whose absorb bills were deleted. Source bills that were reversed
		// are not in the result. An empty input, or any app other than "sca", returns the input
		// set itself and touches nothing.
		Set<Long> deletedIds = new HashSet<>(16);
		if (CadEmptyUtils.isEmpty(allSourceIds)) {
			return allSourceIds;
		}
		if (!"sca".equals(appNum)) {
			return allSourceIds;
		}
		// 分批处理源单
		List<List<Long>> partitions = Lists.partition(new ArrayList<>(allSourceIds), 5000);
		for (List<Long> existSourceIds : partitions) {
			// 查询已制单的资源消耗归集单
			DynamicObjectCollection voucheredResourceAbsorbs = getVoucheredResourceAbsorb(org, costAccount,
					existSourceIds);
			Set<Long> needRevertAbsorbs = new HashSet<>();
			// 需要回冲的源单ID
			Set<Long> needRevertEntities = new HashSet<>();
			// After this loop, needRevertEntities holds every source bill that must be reversed
			// and needRevertAbsorbs holds all of their absorb bills.
			for (DynamicObject voucheredResourceAbsorb : voucheredResourceAbsorbs) {
				needRevertAbsorbs.add(voucheredResourceAbsorb.getLong("id"));
				needRevertEntities.add(voucheredResourceAbsorb.getLong("sourcebill"));
			}
			// 克隆单据
			CloneUtils cloneUtils = new CloneUtils(Boolean.TRUE, Boolean.TRUE);
			// 源单ID和回冲单ID的映射关系
			Map<Long, Long> idCxIdMap = new HashMap<>(needRevertEntities.size());
			// 随机码
			String randomCode = UUIDUtils.getUUIDN(4);
			// 已制单源单需要回冲
			if (!needRevertEntities.isEmpty()) {
				DynamicObject[] revertEntities = BusinessDataServiceHelper.load(
						needRevertEntities.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType(sourceEntity));
				for (DynamicObject resource : revertEntities) {
					// Originals are renamed and marked "1", then saved before cloning, so each
					// clone starts from the renamed number. For example, ZY001 with code ab12
					// becomes ZY001ab12pz, and its reversal becomes ZY001ab12pzab12cx.
					resource.set("billno", resource.getString("billno").concat(randomCode).concat("pz"));
					resource.set("vouchertype", "1");
				}
				SaveServiceHelper.save(revertEntities);
				List<DynamicObject> resources = new ArrayList<>(revertEntities.length);
				for (DynamicObject revertEntity : revertEntities) {
					long oldId = revertEntity.getLong("id");
					DynamicObject entity = (DynamicObject) cloneUtils.clone(revertEntity);
					// Each reversal gets a fresh ID. idCxIdMap records original ID to reversal ID
					// so the reversing absorb bills below can point at the reversal.
					long cxId = ID.genLongId();
					entity.set("id", cxId);
					idCxIdMap.put(oldId, cxId);
					entity.set("billno", entity.getString("billno").concat(randomCode).concat("cx"));
					entity.set("createtime", TimeServiceHelper.now());
					entity.set("creator", RequestContext.get().getCurrUserId());
					entity.set("modifytime", TimeServiceHelper.now());
					entity.set("modifier", RequestContext.get().getCurrUserId());
					entity.set("auditor", RequestContext.get().getCurrUserId());
					entity.set("auditdate", TimeServiceHelper.now());
					// The reversing copy is marked "-1", the opposite of the renamed original's
					// "1".
					entity.set("vouchertype", "-1");
					for (String revertHeadField : revertHeadFields) {
						// Head fields are negated as they are. Entry fields below are negated only
						// when they are non-zero.
						entity.set(revertHeadField, entity.getBigDecimal(revertHeadField).negate());
					}
					DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
					for (DynamicObject dynamicObject : entryentity) {
						for (String revertBodyField : revertBodyFields) {
							BigDecimal current = dynamicObject.getBigDecimal(revertBodyField);
							if (current.compareTo(BigDecimal.ZERO) != 0) {
								dynamicObject.set(revertBodyField, dynamicObject.getBigDecimal(revertBodyField).negate());
							}
						}
					}
					resources.add(entity);
				}
				SaveServiceHelper.save(resources.toArray(new DynamicObject[0]));
			}
			// Absorb bills follow the same pattern: rename with the suffix plus "pz", save, then
			// clone. The clone only appends "cx", e.g. RA001ab12pz becomes RA001ab12pzcx.
			if (!needRevertAbsorbs.isEmpty()) {
				// 已制单的资源消耗归集单需要回冲
				DynamicObject[] resourceAbsorbs = BusinessDataServiceHelper.load(needRevertAbsorbs.toArray(new Object[0]),
						MetadataServiceHelper.getDataEntityType("sca_resourceabsorb"));
				for (DynamicObject resourceAbsorb : resourceAbsorbs) {
					resourceAbsorb.set("billno", resourceAbsorb.getString("billno").concat(randomCode).concat("pz"));
				}
				SaveServiceHelper.save(resourceAbsorbs);
				List<DynamicObject> revertAbsorbs = new ArrayList<>(resourceAbsorbs.length);
				for (DynamicObject resourceAbsorb : resourceAbsorbs) {
					DynamicObject clone = (DynamicObject) cloneUtils.clone(resourceAbsorb);
					clone.set("billno", clone.getString("billno").concat("cx"));
					clone.set("createtime", TimeServiceHelper.now());
					clone.set("creator", RequestContext.get().getCurrUserId());
					clone.set("modifytime", TimeServiceHelper.now());
					long oldId = clone.getLong("sourcebill");
					// Re-points the reversing absorb bill at the reversal copy of its source bill,
					// not at the renamed original.
					clone.set("sourcebill", idCxIdMap.get(oldId));
					clone.set("modifier", RequestContext.get().getCurrUserId());
					clone.set("auditor", RequestContext.get().getCurrUserId());
					clone.set("auditdate", TimeServiceHelper.now());
					// A single space is what getVoucheredResourceAbsorb treats as "no voucher", so
					// the reversing copy counts as not vouchered.
					clone.set("vouchernum", " ");
					DynamicObjectCollection entryEntity = clone.getDynamicObjectCollection("entryentity");
					for (DynamicObject dynamicObject : entryEntity) {
						BigDecimal amount = dynamicObject.getBigDecimal("amount");
						BigDecimal qty = dynamicObject.getBigDecimal("qty");
						dynamicObject.set("amount", amount.negate());
						dynamicObject.set("qty", qty.negate());
					}
					revertAbsorbs.add(clone);
				}
				SaveServiceHelper.save(revertAbsorbs.toArray(new DynamicObject[0]));
			}
			// Source IDs in this batch with no vouchered absorb bill. Only these get their absorb
			// bills deleted, and only these are reported back. Sets.difference is a live view, so
			// addAll copies it before the next batch.
			Set<Long> AllSourceIds = new HashSet<>(existSourceIds);
			// 需要删除的源单ID
			Set<Long> difference = Sets.difference(AllSourceIds, needRevertEntities);
			if (!difference.isEmpty()) {
				deletedIds.addAll(difference);
				// 删除资源消耗归集单
				delResourceAbsorb(org, costAccount, difference);
			}
		}
		return deletedIds;
	}

	/**
	 * 获取已制单的资源消耗归集单
	 * 
	 * @param org            会计主体
	 * @param costAccount    核算账簿
	 * @param existSourceIds 源单ID
	 * @return
	 */
	private DynamicObjectCollection getVoucheredResourceAbsorb(Long org, Long costAccount, List<Long> existSourceIds) {
		// Works in two queries. The first finds vouchered absorb bills (vouchernum not a single
		// space) for these source bills and collects their non-empty source IDs. The second
		// returns every absorb bill of those source bills, so a partly vouchered source bill is
		// reversed as a whole. Empty input or no hits gives an empty collection.
		if (!CadEmptyUtils.isEmpty(existSourceIds)) {
			QFilter filter = new QFilter("org", "=", org);
			filter.and(new QFilter("costaccount", "=", costAccount));
			filter.and(new QFilter("sourcebill", "in", existSourceIds));
			filter.and(new QFilter("vouchernum", "!=", " "));
			DynamicObjectCollection voucheredResourceAbsorbs = QueryServiceHelper.query("sca_resourceabsorb",
					"id,sourcebill", new QFilter[] { filter });
			Set<Long> sourceBillIds = new HashSet<>(voucheredResourceAbsorbs.size());
			for (DynamicObject voucheredResourceAbsorb : voucheredResourceAbsorbs) {
				long sourceBillId = voucheredResourceAbsorb.getLong("sourcebill");
				if (!CadEmptyUtils.isEmpty(sourceBillId)) {
					sourceBillIds.add(sourceBillId);
				}
			}
			if (!sourceBillIds.isEmpty()) {
				filter = new QFilter("org", "=", org);
				filter.and(new QFilter("costaccount", "=", costAccount));
				filter.and(new QFilter("sourcebill", "in", sourceBillIds));
				return QueryServiceHelper.query("sca_resourceabsorb", "id,sourcebill", new QFilter[] { filter });
			}
		}
		return new DynamicObjectCollection();
	}

	/**
	 * 删除源单对应的资源消耗归集单
	 * 
	 * @param org
	 * @param costAccount
	 * @param resourceUseIds
	 */
	private void delResourceAbsorb(Long org, Long costAccount, Set<Long> resourceUseIds) {
		// Deletes every absorb bill of this org and account that points at the given source bills,
		// whatever its voucher state. delOrRevertEntity passes only source bills without a
		// vouchered absorb bill.
		QFilter filter = new QFilter("org", "=", org);
		filter.and(new QFilter("costaccount", "=", costAccount));
		filter.and(new QFilter("sourcebill", "in", resourceUseIds));
		DeleteServiceHelper.delete("sca_resourceabsorb", new QFilter[] { filter });
	}

	/**
	 * 清空源单上的集团成本核算账户信息
	 * 
	 * @param costAccountId
	 * @param resourceUseIds
	 * @param sourceEntity
	 * @return void
	 */
	protected void delSourceEntity(Long costAccountId, Set<Long> resourceUseIds, String sourceEntity) {
		// Works in batches of 20000 IDs. A group account clears grporg and grpcostacccount;
		// otherwise a crop account clears cropcostaccount. For an account of neither kind, only
		// the completion bill entry cleanup below runs.
		List<List<Long>> partitions = Lists.partition(new ArrayList<>(resourceUseIds), 20000);
		// 判断账户是否是集团成本核算账户
		Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(costAccountId);
		Boolean cropGroupCostAccount = GroupCostHelper.isCropGroupCostAccount(costAccountId);
		// The leading comma lets this be appended directly to the base field list. Only completion
		// output bills load their cost entries.
		String selectFields = "cad_factnedoutputbill".equals(sourceEntity) ? ",entrycost.costaccount" : "";
		for (List<Long> existSourceIds : partitions) {
			QFilter filter = new QFilter("id", "in", existSourceIds);
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(sourceEntity,
					"grporg,grpcostacccount,cropcostaccount".concat(selectFields), new QFilter[] { filter });
			for (DynamicObject dynamicObject : dynamicObjects) {
				if (groupCostAccount) {
					dynamicObject.set("grporg", null);
					dynamicObject.set("grpcostacccount", null);
				}else if (cropGroupCostAccount){
					dynamicObject.set("cropcostaccount", null);
				}
				// 完工产品需要特别处理
				if ("cad_factnedoutputbill".equals(sourceEntity)) {
					DynamicObjectCollection entrycost = dynamicObject.getDynamicObjectCollection("entrycost");
					Iterator<DynamicObject> iterator = entrycost.iterator();
					while (iterator.hasNext()) {
						DynamicObject object = iterator.next();
						if (object == null) {
							continue;
						}
						DynamicObject costaccount = object.getDynamicObject("costaccount");
						// 移除当前账户的成本分录
						if (costaccount != null && costAccountId.equals(costaccount.getLong("id"))) {
							iterator.remove();
						}
					}
				}
			}
			// Every loaded bill in the batch is updated, even one with no changes.
			SaveServiceHelper.update(dynamicObjects);
		}
	}

	/**
	 * 分批查询源单时需要的字段查询
	 * 
	 * @param entity
	 * @return String
	 */
	protected String getRecordSelectFields(String entity) {
		// Field names start from the common defaults and are renamed per entity. For example,
		// cad_plannedoutputbill gives
		// "billno,costcenter,accountorg,costaccount,bizdate,sourcebill,costobject".
		String orgField = "org";
		String costAccountField = "costaccount";
		String bookDateField = "bookdate";
		String sourceBillField = "sourcebill";
		String costObjectField = "costobject";

		if ("cad_costobject".equals(entity)) {
			sourceBillField = "probill";
		} else if ("cad_plannedoutputbill".equals(entity)) {
			orgField = "accountorg";
			bookDateField = "bizdate";
		} else if ("cad_factnedoutputbill".equals(entity)) {
			costAccountField = "collcostaccount";
			costObjectField = "entryentity.costobject";
		} else if ("sca_matusecollect".equals(entity)) {
			sourceBillField = "sourcebillid";
			costObjectField = "entryentity.costobject";
		} else if ("sca_resourceuse".equals(entity)) {
			sourceBillField = "srcbillid";
			costObjectField = "entryentity.costobject";
		}
		return "billno,costcenter," + orgField + "," + costAccountField + "," + bookDateField + "," + sourceBillField
				+ "," + costObjectField;
	}

	/**
	 * 构造资源消耗归集单
	 *
	 * @param factned
	 * @param orgId
	 * @param costAccountId
	 * @param outSourcePrices
	 * @return
	 */
	protected DynamicObject buildResourceAbsorbBillForFact(DynamicObject factned, Long orgId, Long costAccountId,
			final Set<OutSourcePrice> outSourcePrices) {
		// Reads the currency, amount precision and current period for this account from the system
		// control entity. If none is found, no bill is built.
		DynamicObject costAccountDO = QueryServiceHelper.queryOne("cal_sysctrlentity",
				"entry.calpolicy.currency currency,entry.calpolicy.currency.amtprecision amtprecision,"
						+ "entry.currentperiod currentperiod",
				new QFilter("entry.costaccount", "=", costAccountId).toArray());
		if (costAccountDO == null) {
			return null;
		}
		DynamicObjectCollection entryentity = factned.getDynamicObjectCollection("entryentity");
		DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
		resourceAbsorb.set("billno", factned.getString("billno"));
		resourceAbsorb.set("org", orgId);
		resourceAbsorb.set("costaccount", costAccountId);
		resourceAbsorb.set("costcenter", factned.getLong("costcenter.id"));
		// This uses PeriodHelper directly, not the per-instance cache in getPeriodByDate.
		resourceAbsorb.set("period",
				PeriodHelper.getPeriodByDate(factned.getDate("bookdate"), costAccountId).getLong("id"));
		resourceAbsorb.set("currency", costAccountDO.getLong("currency"));
		resourceAbsorb.set("sourcetype", "F");
		resourceAbsorb.set("outputbillno", factned.getString("billno"));
		resourceAbsorb.set("businessdate", factned.getDate("bizdate"));
		resourceAbsorb.set("bookdate", factned.getDate("bookdate"));
		// Takes the cost object from the first entry, so the completion bill must have at least
		// one entry.
		resourceAbsorb.set("costobject", getDyLong(entryentity.get(0).get("costobject")));
		resourceAbsorb.set("sourcebill", factned.getLong("id"));
		resourceAbsorb.set("sourcebillentry", 0L);
		resourceAbsorb.set("material", getDyLong(factned.get("material")));
		resourceAbsorb.set("auxpty", getDyLong(factned.get("auxpty")));
		resourceAbsorb.set("creator", RequestContext.get().getCurrUserId());
		resourceAbsorb.set("modifier", RequestContext.get().getCurrUserId());
		resourceAbsorb.set("auditor", RequestContext.get().getCurrUserId());
		resourceAbsorb.set("createtime", TimeServiceHelper.now());
		resourceAbsorb.set("modifytime", TimeServiceHelper.now());
		resourceAbsorb.set("auditdate", TimeServiceHelper.now());
		resourceAbsorb.set("billstatus", "C");
		Date srcAuditDate = factned.getDate("srcauditdate");
		DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");
		// Each price whose window effectDate <= srcauditdate < expDate adds one entry. If no price
		// matches, the bill is returned with no entries rather than null.
		for (OutSourcePrice materialPrice : outSourcePrices) {
			if (srcAuditDate.getTime() >= materialPrice.getEffectDate().getTime()
					&& srcAuditDate.getTime() < materialPrice.getExpDate().getTime()) {
				// 计算资源消耗数
				BigDecimal qty = factned.getBigDecimal("completeqty");
				BigDecimal unitPrice = materialPrice.getPrice();// 单价

				int amtprecision = costAccountDO.getInt("amtprecision");
				// 金额=完工数量*单价，精度由本位币金额的精度控制。
				BigDecimal amount = unitPrice.multiply(qty).setScale(amtprecision, RoundingMode.HALF_UP);

				long element = materialPrice.getElement();
				long subElement = materialPrice.getSubElement();

				// keycol and keycolid are header fields, so when several prices match, the last
				// one wins.
				resourceAbsorb.set("keycol", materialPrice.getKeycol());
				resourceAbsorb.set("keycolid", materialPrice.getKeycolid());
				DynamicObject raEntry = entryEntity.addNew();
				raEntry.set("element", element);
				raEntry.set("subelement", subElement);
				raEntry.set("qty", qty);
				raEntry.set("unitprice", unitPrice);
				raEntry.set("amount", amount);
				raEntry.set("baseunit", getDyLong(factned.get("baseunit")));
			}

		}
		return resourceAbsorb;
	}

	/**
	 * Accepts a loaded reference, from which it takes the id, or a raw Long id. null passes
	 * through as null.
	 */
	private Long getDyLong(Object obj) {
		Long id;
		if (obj instanceof DynamicObject) {
			id = ((DynamicObject) obj).getLong("id");
		} else {
			id = (Long) obj;
		}
		return id;
	}

	/**
	 * 根据资源耗用量单据构造资源消耗归集单
	 *
	 * @param resUseBill
	 * @param orgId
	 * @param costAccountId
	 * @param resourcePriceMap
	 * @param curenccyId
	 * @param periodBegindate
	 * @param precision
	 * @return
	 */
	protected DynamicObject buildResourceAbsorbBillForResUse(DynamicObject resUseBill, Long orgId, Long costAccountId,
			Map<String, DynamicObject> resourcePriceMap, Long curenccyId, Object[] periodBegindate, int[] precision) {
		// periodBegindate holds the period ID at [0] and the period start date at [1]. precision
		// holds the unit price scale at [0] and the amount scale at [1]. Bills booked before the
		// period start, or with no start given, fall through to the log at the end and return
		// null.
		Long period = (Long) periodBegindate[0];
		Date periodStart = (Date) periodBegindate[1];
		Date bookDate = resUseBill.getDate("bookdate");
		if (periodStart != null && bookDate.compareTo(periodStart) >= 0) {
			DynamicObjectCollection res = resUseBill.getDynamicObjectCollection("entryentity");

			// Only the first entry of the resource use bill is turned into an absorb bill.
			if (CadEmptyUtils.isEmpty(res)) {
				return null;
			}
			// 取得第一分录值
			DynamicObject resEntry = res.get(0);

			// Prices are keyed by bill number, as built by getResourcePriceMap. A missing price
			// logs a context error keyed "billno@1@sca_resourceuse" and builds nothing.
			DynamicObject resourceObj = resourcePriceMap.get(resUseBill.getString("billno"));
			if (resourceObj == null) {
				getGroupCostAccountContext()
						.logErrorMsg(resUseBill.getString("billno").concat("@").concat("1").concat("@")
								.concat("sca_resourceuse"),
								String.format(ResManager.loadKDString(
										"源单“%1$s”行号“%2$s”对应的资源未维护自制/外协资源标准价目表，"
												+ "按0费率计算吸收费用。",
										"AbstractGroupCostAccountAction_1", "macc-cad-mservice"),
										resUseBill.getString("billno"), "1"));
				return null;
			}
			// calcbasis picks the quantity source. "001" uses converted actual hours and takes the
			// unit price from the price row's qty field. "002" uses factuse. Anything else uses
			// factbatch. For the last two the unit price comes from amount.
			String calcBasis = resourceObj.getString("calcbasis");
			BigDecimal unitPrice = resourceObj.getBigDecimal("amount");
			String resourceUnit = resourceObj.getString("resourceunit.id");

			BigDecimal qty;
			if ("001".equals(calcBasis)) {
				unitPrice = resourceObj.getBigDecimal("qty");
				// 按收集单工时单位换算实际工时
				String workHour = "";
				// The work-hour unit may arrive as a loaded reference or as a raw value.
				if (resEntry.get("workhour") instanceof DynamicObject) {
					workHour = resEntry.getString("workhour.id");
				} else {
					workHour = resEntry.getString("workhour");
				}
				BigDecimal factHour = resEntry.getBigDecimal("facthour");
				if (factHour.compareTo(BigDecimal.ZERO) != 0) {
					// 先统一换算为分钟，再按资源的工时单位换算
					switch (workHour) {
						// 收集单是小时
						case HOUR_UNIT:
							// 小时转换为分钟
							qty = factHour.multiply(new BigDecimal(60));
							break;
						// 收集单是秒，秒转换为分钟
						case SECOND_UNIT:
							qty = factHour.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
							break;
						default:
							// Any other collection unit is treated as already being minutes.
							qty = factHour;
							break;
					}
					if (HOUR_UNIT.equals(resourceUnit)) {
						// 资源工时单位为小时，分钟转为小时
						qty = qty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
					}
					if (SECOND_UNIT.equals(resourceUnit)) {
						// 资源工时单位为秒，分钟转为秒
						qty = qty.multiply(new BigDecimal(60));
					}
				} else {
					// Zero hours skip conversion and are rejected by the zero check below.
					qty = factHour;
				}
			} else if ("002".equals(calcBasis)) {
				qty = resEntry.getBigDecimal("factuse");
			}
			// 其他计算依据取资源耗用量批量
			else {
				qty = resEntry.getBigDecimal("factbatch");
			}
			// A zero quantity produces no bill. The case is only logged, not reported as an error.
			if (BigDecimal.ZERO.compareTo(qty) == 0) {
				logger.info("资源耗用量归集单==>{}对应的实际工时为0", resUseBill.getString("billno"));
				return null;
			}
			// 精度处理
			qty = qty.setScale(10, RoundingMode.HALF_UP);
			// seq + 1 is used both as the bill number suffix and as resourceuserow. For example,
			// entry seq 3 gives bill number "<billno>-4".
			int seq = resEntry.getInt("seq") + 1;
			DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
			resourceAbsorb.set("billno", resUseBill.getString("billno") + "-" + seq);
			// The period comes from the per-instance cache keyed by account and book date.
			resourceAbsorb.set("period", getPeriodByDate(bookDate, costAccountId).getLong("id"));
			resourceAbsorb.set("org", orgId);
			resourceAbsorb.set("costaccount", costAccountId);
			resourceAbsorb.set("costcenter", resUseBill.getLong("costcenter.id"));
			resourceAbsorb.set("sourcetype", "R");
			Object resource = resUseBill.get("resource");
			long resourceId;
			if (resource instanceof DynamicObject) {
				resourceId = ((DynamicObject) resource).getLong("id");
			} else {
				resourceId = (Long) resource;
			}
			resourceAbsorb.set("resource", resourceId);
			resourceAbsorb.set("bizdate", resUseBill.get("bizdate"));
			resourceAbsorb.set("bookdate", bookDate);
			resourceAbsorb.set("resourceusebillno", resUseBill.get("billno"));
			resourceAbsorb.set("resourceuserow", seq);
			resourceAbsorb.set("costobject", resEntry.get("costobject"));
			resourceAbsorb.set("opra", resEntry.get("opra"));
			resourceAbsorb.set("currency", curenccyId);
			resourceAbsorb.set("material", resEntry.get("material"));
			resourceAbsorb.set("auxpty", resEntry.get("auxpty"));
			resourceAbsorb.set("billstatus", "C");
			resourceAbsorb.set("sourcebill", resUseBill.getLong("id"));
			resourceAbsorb.set("sourcebillentry", resEntry.getLong("id"));
			resourceAbsorb.set("calcbasis", calcBasis);
			// 工艺路线、工序信息取自源单
			resourceAbsorb.set("route", resUseBill.get("route"));
			resourceAbsorb.set("processseq", resUseBill.get("processseq"));
			resourceAbsorb.set("operationno", resUseBill.get("operationno"));
			// description is copied only when the entry's type declares that property.
			if (resEntry.containsProperty("description")) {
				resourceAbsorb.set("description", resEntry.getString("description"));
			}
			long currUserId = RequestContext.get().getCurrUserId();
			Date date = new Date();
			resourceAbsorb.set("creator", currUserId);
			resourceAbsorb.set("modifier", currUserId);
			resourceAbsorb.set("auditor", currUserId);

			resourceAbsorb.set("createtime", date);
			resourceAbsorb.set("modifytime", date);
			resourceAbsorb.set("auditdate", date);

			DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");

			// 主资源分录
			DynamicObject dynamicObject = entryEntity.addNew();
			dynamicObject.set("element", resourceObj.get("element"));
			dynamicObject.set("subelement", resourceObj.get("subelement"));
			dynamicObject.set("baseunit", resourceObj.get("resourceunit"));
			dynamicObject.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
			dynamicObject.set("unitprice", unitPrice.setScale(precision[0], RoundingMode.HALF_UP));
			// The amount uses the unrounded unit price. For example, qty 1.5 at 20.125 with
			// precision {2,2} stores unit price 20.13 but amount 30.1875, rounded to 30.19.
			dynamicObject.set("amount", qty.multiply(unitPrice).setScale(precision[1], RoundingMode.HALF_UP));
			// 按资源标准价目表的属性组分录生成附加要素分录
			DynamicObjectCollection objs = resourceObj.getDynamicObjectCollection("entryentity");
			// Each attribute-group row of the price adds one more entry with the same quantity.
			// Its price is attaqty, or attaamt when the main element is the outwork element.
			for (DynamicObject obj : objs) {
				DynamicObject subEntry = entryEntity.addNew();
				subEntry.set("element", obj.get("attaelement"));
				subEntry.set("subelement", obj.get("attasubelement"));

				subEntry.set("baseunit", resourceObj.get("resourceunit"));
				subEntry.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
				BigDecimal price = obj.getBigDecimal("attaqty");
				// 外协价格
				if (resourceObj.getLong("element.id") == ElementConstant.OUTWORK_ID) {
					price = obj.getBigDecimal("attaamt");
				}

				subEntry.set("unitprice", price.setScale(precision[0], RoundingMode.HALF_UP));
				subEntry.set("amount", qty.multiply(price).setScale(precision[1], RoundingMode.HALF_UP));
			}

			return resourceAbsorb;
		}
		logger.info("单据==>{}记账日期在当前期间开始日期之前，不生成费用吸收成本单", resUseBill.getString("billno"));
		return null;
	}

	/**
	 * 构建核算账簿-生产组织与成本类型的映射
	 * 
	 * @param orgId
	 * @param costAccountId
	 * @param manuOrgs
	 * @return Map<String, Long>
	 */
	protected Map<String, Long> getCostTypeMap(Long orgId, Long costAccountId, List<Long> manuOrgs) {
		// 取已初始化期初标准成本的核算账簿
		// key=costaccount-manuorgId，value=costtype
		Map<String, Long> accountManuorgAndCosttype = new HashMap<>();

		// Only accounts flagged as initialised in the opening standard cost for this org and
		// account contribute. Because of the account filter, the set holds at most costAccountId.
		QFilter startQF = new QFilter("org", "=", orgId);
		startQF.and("entryentity.costaccount", "=", costAccountId);
		startQF.and("entryentity.isinit", "=", true);
		DynamicObjectCollection sca_startstdcost = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount costaccount", startQF.toArray());
		Set<Long> costaccountSet = sca_startstdcost.stream().map(v -> v.getLong("costaccount"))
				.collect(Collectors.toSet());

		for (Long costaccount : costaccountSet) {
			// 根据核算账簿和生产组织->成本类型
			if (!manuOrgs.isEmpty()) {
				for (Long manuOrg : manuOrgs) {
					Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccount, orgId, manuOrg);
					if (costtypeId != null) {
						accountManuorgAndCosttype.put(costaccount + "-" + manuOrg, costtypeId);
					}
				}
			} else {
				// 如果没有生产组织，取核算账簿+0生产组织
				Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccount, orgId, null);
				if (costtypeId != null) {
					accountManuorgAndCosttype.put(costaccount + "-0", costtypeId);
				}
			}
		}
		return accountManuorgAndCosttype;
	}

	/**
	 * Builds, for each cost type, a map from keycolid to outsource prices. A cost type that
	 * appears under several keys is queried again, and the later put replaces the earlier map.
	 */
	protected Map<Long, Map<Long, Set<OutSourcePrice>>> getOurPriceMap(Map<String, Long> accountManuorgAndCosttype) {
		// 缓存标准外协价格
		// key=costtype 成本类型，value=map
		// value.key=keycolid
		// value.value=标准外协价格集合（可能有多个）
		Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = new HashMap<>(16);

		for (Long costtype : accountManuorgAndCosttype.values()) {
			// Only prices with status C for this cost type are read. The query also selects entry
			// fields, so each result row carries one entry's extra element.
			QFilter filter = QFilter.of("billstatus ='C' and costtype =?", costtype);
			/**
			 * 外协资源
			 */
			DynamicObjectCollection allOutSourcePrice = QueryServiceHelper.query("cad_outsourceprice",
					"id,material,element,subelement,price,effectdate,expdate,keycol,keycolid,entryentity.extelement extelement,"
							+
							"entryentity.extsubelement extsubelement,entryentity.amount amount",
					new QFilter[] { filter });
			// key为keycolid
			Map<Long, Set<OutSourcePrice>> map = new HashMap<>();
			for (DynamicObject outPriceDO : allOutSourcePrice) {
				long material = outPriceDO.getLong("material");
				Long keycolid = outPriceDO.getLong("keycolid");
				Set<OutSourcePrice> set = map.computeIfAbsent(keycolid, s -> new HashSet<>());

				Long element = outPriceDO.getLong("element");
				Long subElement = outPriceDO.getLong("subelement");
				BigDecimal price = outPriceDO.getBigDecimal("price");
				Date effectDate = outPriceDO.getDate("effectdate");
				Date expDate = outPriceDO.getDate("expdate");
				String keycol = outPriceDO.getString("keycol");
				/**
				 * 外协资源
				 */
				OutSourcePrice outSource = new OutSourcePrice(material, 1, element, subElement, price, effectDate,
						expDate, keycol, keycolid);
				set.add(outSource);

				/*
				 * 分录上的附加要素和子要素
				 */
				Long extElement = outPriceDO.getLong("extelement");
				// When the row has an extra element, a second price of kind 2 is added. It uses
				// the entry's amount and the same validity window and keycol.
				if (CadEmptyUtils.isEmpty(extElement)) {
					continue;
				}
				Long extSubElement = outPriceDO.getLong("extsubelement");
				BigDecimal extPrice = outPriceDO.getBigDecimal("amount");
				OutSourcePrice extOutPrice = new OutSourcePrice(material, 2, extElement, extSubElement, extPrice,
						effectDate, expDate, keycol, keycolid);
				set.add(extOutPrice);
			}

			costtypeAndMaterialAndOutPrice.put(costtype, map);
		}
		return costtypeAndMaterialAndOutPrice;

	}

	/**
	 * 获取资源标准价目表
	 *
	 * @param collBills
	 * @param orgId
	 * @return
	 */
	protected Map<String, DynamicObject> getResourcePriceMap(List<DynamicObject> collBills, Long orgId) {
		// 获取所有生产组织
		Set<Long> manuOrgs = new HashSet<>(5);
		// 获取所有资源
		Set<Long> resources = new HashSet<>(16);

		// Gathers every production org and resource across the bills so that cost types and price
		// lists are fetched once for the whole list.
		for (DynamicObject collBill : collBills) {
			manuOrgs.add(collBill.getLong("manuorg.id"));
			resources.add(collBill.getLong("resource.id"));
		}

		Set<Long> costTypes = new HashSet<>(5);
		// 生产组织->成本类型
		Map<Long, Long> manuOrgCostTypeMap = getCostTypeMap(orgId, manuOrgs);
		for (Map.Entry<Long, Long> entry : manuOrgCostTypeMap.entrySet()) {
			costTypes.add(entry.getValue());
		}
		// costTypes 生产组织对应的成本类型
		Map<String, List<DynamicObject>> resourceMap = ResourceAbsorbHelper.getResourceMap(costTypes, resources,
				null);

		Map<String, DynamicObject> resultMap = new HashMap<>(16);
		for (DynamicObject collBill : collBills) {
			// Bills whose production org has no cost type, or that no price rule matches, are
			// logged and skipped. buildResourceAbsorbBillForResUse then reports them as missing a
			// price.
			Long costType = manuOrgCostTypeMap.get(collBill.getLong("manuorg.id"));
			if (costType == null) {
				logger.info("资源耗用量归集_未根据生产组织找到对应的成本类型_生产组织==>{},归集单编号==>{}", collBill.getLong("manuorg.id"),
						collBill.getString("billno"));
				continue;
			}
			DynamicObject resourceObj = ResourceAbsorbHelper.getResourceByPriceRule(costType, collBill, resourceMap,
					null);
			if (resourceObj == null) {
				logger.info("资源耗用量归集_未根据源单找到对应的资源标准费用价目表,归集单编号==>{}", collBill.getString("billno"));
				continue;
			}
			// Keyed by bill number, so a later bill with the same number replaces the earlier
			// one's price.
			resultMap.put(collBill.getString("billno"), resourceObj);
		}
		return resultMap;
	}

	/**
	 * 根据生产组织获取成本类型
	 *
	 * @param orgId
	 * @param manuOrgs
	 * @return
	 */
	protected Map<Long, Long> getCostTypeMap(Long orgId, Set<Long> manuOrgs) {
		// Maps each production org to the costType of the record found for it. Orgs with no record
		// are left out of the map.
		Map<Long, Long> map = new HashMap<>();
		for (Long manuOrg : manuOrgs) {
			DynamicObject dynamicObject = ResourceAbsorbHelper.getCostTypeByOrg(orgId, manuOrg);
			if (dynamicObject != null) {
				logger.info("资源耗用量归集根据生产组织找到成本类型,生产组织==>{},成本类型==>{}", manuOrg, dynamicObject.getString("name"));
				map.put(manuOrg, dynamicObject.getLong("costType"));
			}
		}
		return map;
	}

}
