/*
 * Builds planned-output collection bills (cad_plannedoutputbill) from manufacturing order lines
 * and from the quantity changes recorded in order change and split logs, as a base class for
 * concrete planned actions. Existing bills are first found by the getExistsCompletBill overloads
 * and loaded by groupEntryIdCompleteMap into a map keyed "sourceId-entryId", or
 * "sourceId-entryId-logId" for log bills. dealExitsData compares each loaded bill with its freshly
 * converted target bill to flag changed lines. getPlannedBillBySrcBill and generateMftOrderLogs
 * then skip, update or create bills, and remove every key they keep from that map, so the keys
 * left over are the ones deletePlannedBillForNoSrource would delete. setChangeAndSplitLog fills
 * the context's log map that generateMftOrderLogs reads, and save writes the result. Counters, the
 * collect report, the queued bill list and both log maps live in the shared PlannedContext.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Holds no instance state of its own; every method reads or updates the PlannedContext returned by
 * getPlannedContext, so calls made during one run add to the same counters, report and lists.
 */
public class BaseImportDataAction extends AbstractPlannedAction {

	private static final Log logger = LogFactory.getLog(BaseImportDataAction.class);
	/**
	 * Groups the production order entity number with the entity numbers of its change log and its
	 * split log.
	 */
	private static final String[] pomAndLog = { "pom_mftorder", "pom_xmftorderlog", "pom_mftorder_splitlog" };

	/**
	 * Groups the outsourced order entity number with the entity numbers of its change log and its
	 * split log, spelled as they stand.
	 */
	private static final String[] omAndLog = { "om_mftorder", "om_xmftorderlog", "om_mftorder_splitog" };

	@Override
	protected void doExecute() {
		// Only probes access: loading the metadata of pom_mftorder_f7 throws when the user may not
		// see it. The catch then logs the error and puts a localized message under "error" in the
		// response info. When no exception is thrown the method does nothing else.
		try {
			MetadataServiceHelper.getDataEntityType("pom_mftorder_f7");
		} catch (Exception e) {
			logger.error("生产工单没有权限", e);
			getPlannedContext().getResponseInfo().put("error", ResManager.loadKDString("生产工单没有权限查看，请联系管理员。",
					"BaseImportDataAction_0", "macc-cad-mservice", new Object[0]));
			return;
		}
	}

	protected List<DynamicObject> getPlannedBillBySrcBill(Long acctOrg, Long costAccountId, List<Long> costCenters,
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap,
			Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap,
			Set<String> existBillNos, String sourceBill, String appNum) {
		// Returned list of bills to persist: newly built target bills plus loaded bills that were
		// updated in place.
		List<DynamicObject> plannedBill = new ArrayList<DynamicObject>(10);
		if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
			return plannedBill;
		}
		// Material attributes are only fetched for pairs whose target bill has no cost object yet,
		// because only those need the cost-object hash key built below.
		Map<Long, Boolean> materialMap = getMaterialMap(acctOrg, costAccountId, srcAndTargetBillsMap,
				collConfigRuleMappingMap);
		Map<String, DynamicObject> changePlannedMap = new HashMap<String, DynamicObject>(16);
		// The configured mapping fields form the comparison signature. The status map and the
		// cancel-close map are passed as null, so only field changes are tracked here and
		// planCancelCloseDeal is not reached.
		dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap, null,
				new HashSet<>(configMappingMap.keySet()), appNum, null);

		logger.info("已经存在的计划产量归集单:{}", existBillNos);
		int updNum = 0;
		int addNum = 0;
		PlannedContext context = getPlannedContext();
		List<DynamicObject> planOutPutList = getPlannedContext().getPlanOutPutBills();
		// Bill numbers already queued in this run, possibly by earlier calls for other source bill
		// types, so that one source line is never queued twice.
		Set<String> willSaveBillNoSet = planOutPutList.stream()
				.map(o -> o.getString("billno"))
				.collect(Collectors.toSet());
		// This is a live key view of idEntryIdCompleteMap, so each remove on the map below also
		// drops the key from existsIds.
		Set<String> existsIds = idEntryIdCompleteMap.keySet();
		// Each source line takes exactly one of these paths: skipped with a tip or error, updated
		// in place, or created, and only the last two end up in plannedBill.
		for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
			DynamicObject srcBill = srcAndTargetBills.getKey();
			DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
			// Only pairs of the requested source bill type are handled in this call; the others
			// stay in the map for a call with their own type.
			if (!sourceBill.equals(srcBill.getString("billtype"))) {
				continue;
			}
			// Error keys use the shape "billno@entryseq@billtype", the same shape save builds when
			// it reports save failures.
			if (targetBill == null) {
				context.logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
								.concat(srcBill.getString("billtype")),
						String.format(
								ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的计划产量归集单据。", "BaseImportDataAction_65",
										"macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			// Uses the same "id-entryId" shape that groupEntryIdCompleteMap builds from sourcebill
			// and sourcebillentry, so both sides of the lookup match.
			String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
			boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
			// Unchanged existing bill: its key is removed from the map so it no longer counts as a
			// bill without a source.
			if (existsIds.contains(idAndEntryId) && !isNeedChangeData) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]),
						String.format(
								ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在计划产量归集单据，且没有数据变化，该单导入结束。",
										"BaseImportDataAction_66", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				logger.info("源单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"),
						srcBill.getString("entryseq"));
				// 已经存在且相同，从全局列表移除对应的源单
				idEntryIdCompleteMap.remove(idAndEntryId);
				continue;
			}
			// 同一批次的计划产量归集单已导入，跳过同编号的重复导入
            if (willSaveBillNoSet.contains(srcBill.getString("billno")+"-"+srcBill.getString("entryseq"))) {
				// Reached when "billno-entryseq" equals the bill number of a bill queued earlier
				// in this run; that bill keeps its place and nothing is counted for this line.
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]),
						String.format(
								ResManager.loadKDString("源单“%1$s”行号“%2$s”已导入，该单导入结束。",
										"BaseImportDataAction_67", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			if (!existsIds.contains(idAndEntryId)
					&& existBillNos.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
				// The line has no bill keyed by its id, yet its "billno-entryseq" number is
				// already taken by a loaded bill, so a new bill would duplicate that number.
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]),
						String.format(
								ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的计划产量归集单，该单导入结束。",
										"BaseImportDataAction_68", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				logger.info("源单{}行号{}的已存在相同编号的计划产量归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
				// 已经存在相同编号的单据，跳过本次引入，以保证单据编号不重复
				continue;
			}
			// A missing cost center comes back empty and is reported as an error for this line
			// rather than stopping the run.
			Long costCenterId = targetBill.getLong("costcenter.id");
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				context.logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
								.concat(srcBill.getString("billtype")),
						String.format(
								ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "BaseImportDataAction_59",
										"macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			// 不是按本次要处理的成本中心计算的，不引入计划汇集单
			if (costCenters.contains(costCenterId) == false) {
				continue;
			}
			// A cost object already on the target bill wins. Otherwise a hash key is built from
			// the source line and the rule mapping and looked up among the existing cost objects.
			DynamicObject costObject = null;
			if (targetBill.containsProperty("costobject") && targetBill.getDynamicObject("costobject") != null) {
				costObject = targetBill.getDynamicObject("costobject");
			} else {
				String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBill, collConfigRuleMappingMap,
						materialMap, Boolean.FALSE);
				// The outer key is the two ids joined as text, for example org 100 and cost center
				// 200 give "100200".
				Map<String, DynamicObject> matInfoList = existCostObjectMap
						.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
				costObject = matInfoList == null ? null : matInfoList.get(srcStr);
			}
			// The error text differs only by app: for "sca" the cost object must be audited and
			// unsettled, otherwise only audited. In both cases the line is skipped.
			if (costObject == null) {
				if ("sca".equals(appNum)) {
					context.logErrorMsg(
							srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
									.concat(srcBill.getString("billtype")),
							String.format(
									ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。", "BaseImportDataAction_69",
											"macc-cad-mservice", new Object[0]),
									srcBill.getString("billno"), srcBill.getString("entryseq")));
					continue;
				} else {
					context.logErrorMsg(
							srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
									.concat(srcBill.getString("billtype")),
							String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。",
									"BaseImportDataAction_70", "macc-cad-mservice", new Object[0]),
									srcBill.getString("billno"), srcBill.getString("entryseq")));
					continue;
				}
			}
			// A changed existing bill is taken out of the map, gets the mapped fields and the
			// three close fields copied from the target, and then replaces targetBill. The loaded
			// bill keeps its id, so save routes it to update.
			if (isNeedChangeData) {
				DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
				// 数据发生变动，此处理复制行信息到已经生成单据
				for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
					String cost = configMapping.getKey();
					plan.set(cost, targetBill.get(cost));
				}
				plan.set("closestatu", targetBill.get("closestatu"));
				plan.set("closestyle", targetBill.get("closestyle"));
				plan.set("closeuser", targetBill.get("closeuser"));
				targetBill = plan;
				updNum++;
			} else {
				// 新增，设置相关的汇集字段,基础数据，单位
				targetBill.set("costcenter_id", costCenterId);
				targetBill.set("costobject_id", costObject.getLong("id"));
				// The cost object's auxpty may hold either a loaded reference or a bare id, and
				// both forms are reduced to a long id.
				long auxptyId = 0L;
				if (costObject.get("auxpty") != null && costObject.get("auxpty") instanceof DynamicObject) {
					auxptyId = costObject.getDynamicObject("auxpty").getLong("id");
				} else {
					auxptyId = costObject.getLong("auxpty");
				}
				targetBill.set("auxpty", auxptyId);
				// The work-in-process quantity is qty minus the quantity already stocked in, never
				// below zero. With qty 100 and totalinqty 30 it is 70, while totalinqty 120 would
				// give -20, which is set to 0.
				BigDecimal totalinQty = targetBill.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO
						: targetBill.getBigDecimal("totalinqty");
				totalinQty = targetBill.getBigDecimal("qty").subtract(totalinQty);
				totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
				targetBill.set("wipqty", totalinQty);
				// Creator and auditor are both the current user and both times are the server
				// time, so the new bill is stored as already audited.
				targetBill.set("creator", RequestContext.get().getCurrUserId());
				targetBill.set("createtime", TimeServiceHelper.now());
				targetBill.set("auditor", RequestContext.get().getCurrUserId());
				targetBill.set("auditdate", TimeServiceHelper.now());
				addNum++;
			}
			plannedBill.add(targetBill);
		}
		// Counters add to the context totals instead of replacing them, because this method may
		// run once per source bill type.
		getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
		getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
		// Queued bills join the context list, which is where willSaveBillNoSet comes from on the
		// next call.
		getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
		logger.info("新增的计划产量归集单:{}", plannedBill.size());
		return plannedBill;
	}

	protected void setChangeAndSplitLog(Long acctOrg, Long costAccountId, List<Long> manuOrgs, String appNum,
			List<Long> mftorderentryids, Map<String, Object> collectParamMap, String sourcebillEntity, Set<Long> ids,
			Set<Long> entryIds) {
		// The system parameter object is only passed along to the helpers below.
		DynamicObject sysParamDynamicObject = SysParamHelper.getSysParamDynamicObject(acctOrg, costAccountId, appNum);
		// 本次汇集对象所有变更、拆分日志的数据。
		if ("prop_mftorder".equals(sourcebillEntity)) {
			getChangeLogDataToCreatePlanDataByLogMap(getPlannedContext().getCreatePlanDataByLogMap(),
					sysParamDynamicObject, ids, entryIds, "prop_xmftorderlog", manuOrgs, mftorderentryids, acctOrg,
					costAccountId, appNum, collectParamMap);
		} else if ("pom_mftorder".equals(sourcebillEntity)) {
			getChangeLogDataToCreatePlanDataByLogMap(getPlannedContext().getCreatePlanDataByLogMap(),
					sysParamDynamicObject, ids, entryIds, "pom_xmftorderlog", manuOrgs, mftorderentryids, acctOrg,
					costAccountId, appNum, collectParamMap);
			getSplitLogDataToCreatePlanDataByLogMap(getPlannedContext().getCreatePlanDataByLogMap(),
					sysParamDynamicObject, ids, entryIds, "pom_mftorder_splitlog", manuOrgs, mftorderentryids, acctOrg,
					costAccountId, appNum, collectParamMap);

		} else {
			getChangeLogDataToCreatePlanDataByLogMap(getPlannedContext().getCreatePlanDataByLogMap(),
					sysParamDynamicObject, ids, entryIds, "om_xmftorderlog", manuOrgs, mftorderentryids, acctOrg,
					costAccountId, appNum, collectParamMap);
			boolean metaDataExist = MetadataDao.checkNumber("om_mftorder_splitog");
			if (metaDataExist) {
				getSplitLogDataToCreatePlanDataByLogMap(getPlannedContext().getCreatePlanDataByLogMap(),
						sysParamDynamicObject, ids, entryIds, "om_mftorder_splitog", manuOrgs, mftorderentryids,
						acctOrg, costAccountId, appNum, collectParamMap);
			}
		}
	}

	protected void delChangeRecord(Set<Long> srcBillIds) {
		// Deletes cost change records of the given source bills except those whose bizstatus is
		// "B".
		QFilter filter = new QFilter("sourcebill", "in", srcBillIds);
		filter.and("bizstatus", "!=", "B");
		DeleteServiceHelper.delete("sca_costchangerecord", new QFilter[] { filter });
	}

	/**
	 * 获取拆分列表并按日志类型生成对应的计划汇集单所做的汇集数据
	 */
	private void getSplitLogDataToCreatePlanDataByLogMap(Map<String, Set<MftOrderLog>> createPlanDataByLogMap,
			DynamicObject sysParamDynamicObject, Set<Long> srcIdSet, Set<Long> srcEntryIdSet, String entity,
			List<Long> manuOrgs, List<Long> mftorderentryids, long acctOrg, Long costAccountId, String appNum,
			Map<String, Object> collectParamMap) {
		// Collects split logs that fall in the import time window and records their quantity
		// change per order line.
		Set<String> propertys = getPropertys(entity);
		// Uses the log's creation time unless the entity has a beginbookdate field, in which case
		// the entry-level start booking date is used.
		String dateField = "createtime";
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
		if (mainEntityType.findProperty("beginbookdate") != null) {
			dateField = "billentry.beginbookdate";
		}
		QFilter changeStatusQf = null;
		// The orderstatus = "C" condition is added only when the log entity defines that field;
		// otherwise that slot in the filter array stays null.
		if (propertys.contains("orderstatus")) {
			changeStatusQf = new QFilter("orderstatus", "=", "C");
		}
		// 公共汇集时间参数设置
		CollectReport collectReport = new CollectReport();
		collectReport.setCollectObjectEnum(CollectObjectEnum.PLAN_OUT);
		// The time window comes from the system parameters of this org, cost account and app,
		// applied to the chosen date field.
		QFilter importTimeScopeQf = SysParamHelper.getImportTimeScope(acctOrg, costAccountId, dateField, appNum,
				collectReport);
		if (!CadEmptyUtils.isEmpty(mftorderentryids)) {
			importTimeScopeQf.and("orderentryid", "in", mftorderentryids);
		}
		QFilter manuOrgsQf = null;
		if (!CadEmptyUtils.isEmpty(manuOrgs)) {
			manuOrgsQf = new QFilter("org", "in", manuOrgs);
		}
		QFilter[] orderLogQf = { changeStatusQf, importTimeScopeQf, manuOrgsQf };
		logger.info("查询拆分单的条件{}，{}，{}", changeStatusQf, importTimeScopeQf, manuOrgsQf);
		// Aliases align the columns with the change-log query, so setCreatePlanDataByLogMap can
		// read id, srcbillid, srcbillentryid, xbillno and biztime from both kinds of log. For
		// split logs the log id doubles as xbillno. distinct drops duplicate rows.
		DataSet pom_xmftorderlog = QueryServiceHelper.queryDataSet("getSplitLogDataToCreatePlanDataByLogMap", entity,
				"id,orderid as srcbillid,orderentryid as srcbillentryid,aftsplitqty as aftqty,befsplitqty as befqty,id as xbillno,"
						+ dateField + " as biztime",
				orderLogQf, null).distinct();
		// Source code "7" marks the production split log and "9" any other split log;
		// generateMftOrderLogs maps these codes back to srcbilltype.
		String source = "pom_mftorder_splitlog".equals(entity) ? "7" : "9";
		setCreatePlanDataByLogMap(pom_xmftorderlog, srcIdSet, srcEntryIdSet, createPlanDataByLogMap, source);
	}

	/**
	 * 获取变更列表并按日志类型生成对应的计划汇集单所做的汇集数据
	 */
	private void getChangeLogDataToCreatePlanDataByLogMap(Map<String, Set<MftOrderLog>> createPlanDataByLogMap,
			DynamicObject sysParamDynamicObject, Set<Long> srcIdSet, Set<Long> srcEntryIdSet, String entity,
			List<Long> manuOrgs, List<Long> mftorderentryids, long acctOrg, Long costAccountId, String appNum,
			Map<String, Object> collectParamMap) {
		// 日志实体有开工日期字段时按开工日期取数
		String dateField = "biztime";
		// Collects approved change logs (changestatus "B") of the given entity and records their
		// quantity change per order line.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
		if (mainEntityType.findProperty("beginbookdate") != null) {
			dateField = "beginbookdate";
		}
		QFilter changeStatusQf = new QFilter("changestatus", "=", "B");
		if (!CadEmptyUtils.isEmpty(manuOrgs)) {
			changeStatusQf.and(new QFilter("org", "in", manuOrgs));
		}
		// 公共汇集时间参数设置
		CollectReport collectReport = new CollectReport();
		collectReport.setCollectObjectEnum(CollectObjectEnum.PLAN_OUT);
		QFilter importTimeScopeQf = SysParamHelper.getImportTimeScope(acctOrg, costAccountId, dateField, appNum,
				collectReport);
		if (!CadEmptyUtils.isEmpty(mftorderentryids)) {
			importTimeScopeQf.and("srcbillentryid", "in", mftorderentryids);
		}
		// 只拉取汇集期间内的日志
		if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null
				&& collectParamMap.get("endDate") != null) {
			QFilter collectTimeQFilter = new QFilter(dateField, ">=", collectParamMap.get("startDate"));
			collectTimeQFilter.and(new QFilter(dateField, "<=", collectParamMap.get("endDate")));
			importTimeScopeQf.and(collectTimeQFilter);
		}
		QFilter[] orderLogQf = { changeStatusQf, importTimeScopeQf };
		logger.info("查询变更单的条件{}，{}", changeStatusQf, importTimeScopeQf);
		// The quantity column comes from the log's entry rows and holds the change text that
		// parseQty reads.
		DataSet pom_xmftorderlog = QueryServiceHelper.queryDataSet("getChangeLogDataToCreatePlanDataByLogMap", entity,
				"id,xbillno,srcbillid,srcbillentryid," + dateField + " as biztime,entryentity.qty as qty", orderLogQf,
				null);
		// The rows are consumed only when the entity's metadata exists. Source codes are "6" for
		// the production change log, "8" for the outsourced one and "10" for anything else, which
		// in practice is prop_xmftorderlog.
		boolean metaDataExist = MetadataDao.checkNumber(entity);
		if (metaDataExist) {
			String source = "";
			if ("pom_xmftorderlog".equals(entity)) {
				source = "6";
			} else if ("om_xmftorderlog".equals(entity)) {
				source = "8";
			} else {
				source = "10";
			}
			setCreatePlanDataByLogMap(pom_xmftorderlog, srcIdSet, srcEntryIdSet, createPlanDataByLogMap, source);
		}
	}

	private Set<String> getPropertys(String entryName) {
		// Returns the field names declared on the entity's metadata.
		return EntityMetadataCache.getDataEntityType(entryName).getFields().keySet();
	}

	/**
	 * Sorts each log row into the context's current-period map or its other-date map, both keyed
	 * "srcbillid-srcbillentryid".
	 */
	private void setCreatePlanDataByLogMap(DataSet pom_xmftorderlog, Set<Long> srcIdSet, Set<Long> srcEntryIdSet,
			Map<String, Set<MftOrderLog>> createPlanDataByLogMap, String source) {
		int count = 0;
		int diffDateCount = 0;
		Map<String, Set<MftOrderLog>> createPlanDataDiffDateByLogMap = getPlannedContext()
				.getCreatePlanDataDiffDateByLogMap();
		while (pom_xmftorderlog.hasNext()) {
			Row row = pom_xmftorderlog.next();
			BigDecimal changeQty = null;
			String billNo;
			// Source codes "6", "8" and "10" are change logs.
			if (("6".equals(source)) || ("8".equals(source))|| ("10".equals(source))) {
				// 变更日志的数量格式为“变更前->变更后↑/↓”，解析出变化数量
				String qty = row.getString("qty");
				changeQty = parseQty(qty);
				billNo = "bg-";
			} else {
				// For a split log the change is after minus before, so 100 split down to 80 gives
				// -20. If either side is null the change stays null and the row is skipped below.
				BigDecimal aftqty = row.getBigDecimal("aftqty");
				BigDecimal befqty = row.getBigDecimal("befqty");
				if (aftqty != null && befqty != null) {
					changeQty = aftqty.subtract(befqty);
				} else {
					logger.error("存在拆分日志前后数量为空的情况 source{},id{}", source,row.get("id"));
				}
				billNo = "cf-";
			}
			// A change that CadEmptyUtils treats as empty, including a null from a failed parse,
			// yields only a tip naming the log's xbillno and no bill.
			if (CadEmptyUtils.isEmpty(changeQty)) {
				getPlannedContext().getCollectReport().logTip(
						ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]),
						String.format(
								ResManager.loadKDString("拆分/变更单号：%s数量无变化，无需生成计划产量归集。", "BaseImportDataAction_23",
										"macc-cad-mservice", new Object[0]),
								row.getString("xbillno")));
				continue;
			}
			Long srcbillid = row.getLong("srcbillid");
			Long srcbillentryid = row.getLong("srcbillentryid");
			String xbillno = row.getString("xbillno");
			Long logId = row.getLong("id");
			Date biztime = row.getDate("biztime");
			// The key has the same shape generateMftOrderLogs builds from the source line's id and
			// entryId.
			String key = srcbillid + "-" + srcbillentryid;
			//获取的拆分变更日志存在子表关联，可能存在日期非本期
			if (srcIdSet.contains(srcbillid) && srcEntryIdSet.contains(srcbillentryid)) { //日期在本期
				Set<MftOrderLog> mftOrderLogSet = createPlanDataByLogMap.computeIfAbsent(key,
						t -> new HashSet<MftOrderLog>(10));

				// The log bill number is prefixed "bg-" for change logs and "cf-" for split logs.
				// Equal MftOrderLog values collapse in the set.
				mftOrderLogSet.add(new MftOrderLog(logId, changeQty, source, billNo + xbillno, biztime));
				count++;
			} else {//日期非本期
				Set<MftOrderLog> mftOrderLogSet = createPlanDataDiffDateByLogMap.computeIfAbsent(key,
						t -> new HashSet<MftOrderLog>(10));
				mftOrderLogSet.add(new MftOrderLog(logId, changeQty, source, billNo + xbillno, biztime));
				diffDateCount++;
			}

		}
	}

	/**
	 * 解析数量字符串获得数量
	 */
	private BigDecimal parseQty(String qty) {
		// Returns the change between the two sides of "before->after" followed by an up or down
		// arrow, or null for every other shape.
		if (StringUtils.isEmpty(qty)) {
			return null;
		}
		if (!qty.contains("->")) {
			return null;
		}
		// All spaces are removed before splitting. So "100 -> 120↑" becomes "100" and "120↑", and
		// the method returns 20. "100->80↓" returns -20.
		String[] split = qty.trim().replace(" ", "").split("->");
		if (split.length != 2) {
			return null;
		}
		String endQtyStr = split[1];
		// Without a trailing arrow the text is not treated as a change and null is returned, as
		// with a missing "->" or more than one "->".
		if (endQtyStr.endsWith("↓") || endQtyStr.endsWith("↑")) {
			String substring = endQtyStr.substring(0, endQtyStr.length() - 1);
			try {
				BigDecimal endQty = new BigDecimal(substring);
				BigDecimal startQty = new BigDecimal(split[0]);
				return endQty.subtract(startQty);
			} catch (Exception e) {
				logger.error("数量字符串解析异常,可能导致部分差异单数量错误", e);
				return null;
			}
		}
		return null;
	}

	private String getNotNullField(String args) {
		// Maps null to "0" and returns any other value unchanged.
		return args == null ? "0" : args;
	}

	/**
	 * 获取已经存在的成本核算对象的生产单据，按核算组织+成本中心分组
	 */
	protected Map<String, Set<Long>> getExistCostObjectProBillEntryids(Long acctOrgId, Set<Long> costCenterIds) {
		// Returns, for each org and cost center, the set of probill ids referenced by their cost
		// objects. The group key is the two values joined as text, so org "1" with cost center
		// "23" gives "123".
		QFilter filter = new QFilter("org", "=", acctOrgId);
		filter.and(new QFilter("costcenter", "in", costCenterIds));
		DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject",
				"org,costcenter,probill",
				new QFilter[] { filter });
		Map<String, Set<Long>> proBIllIds = new HashMap<String, Set<Long>>(16);
		rows.forEach(p -> {
			proBIllIds.computeIfAbsent(p.getString("org") + p.getString("costcenter"),
					r -> new HashSet<Long>()).add(p.getLong("probill"));
		});
		return proBIllIds;
	}

	/**
	 * 保存对应的计划汇集对象
	 */
	protected int save(List<DynamicObject> plannedBills, CollectReport report) {
		// Returns how many bills were stored: all bills sent to update plus the ids the save
		// operation reports as successful, so a partly failed save still counts its successes.
		int size = 0;
		List<DynamicObject> needSaves = new ArrayList<>();
		List<DynamicObject> needUpdates = new ArrayList<>();
		if (CadEmptyUtils.isEmpty(plannedBills) == false) {
			for (DynamicObject plannedBill : plannedBills) {
				long id = plannedBill.getLong("id");
				// An id of zero means the bill was never stored, as with bills built in
				// getPlannedBillBySrcBill or cloned with id 0 in generateMftOrderLogs. All other
				// bills are updated directly without the save operation.
				if (CadEmptyUtils.isEmpty(Long.valueOf(id))) {
					// 无数据单据，才新增
					needSaves.add(plannedBill);
				} else {
					// 有数据单据才更新操作
					needUpdates.add(plannedBill);
				}
			}
		}
		if (CadEmptyUtils.isEmpty(needUpdates) == false) {
			SaveServiceHelper.update(needUpdates.toArray(new DynamicObject[0]));
			size += needUpdates.size();
		}
		if (CadEmptyUtils.isEmpty(needSaves) == false) {
			OperateOption operateOption = OperateOption.create();
			// The app number is handed to the save operation as the variable "currbizappid".
			operateOption.setVariableValue("currbizappid", report.getAppNum());
			OperationResult operateResult = OperationServiceHelper.executeOperate("save",
					"cad_plannedoutputbill", needSaves.toArray(new DynamicObject[0]), operateOption);
			// 生成单据失败
			if (operateResult.isSuccess() == false) {
				// 格式化错误信息
				String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
				ValidateResultCollection validateResult = operateResult.getValidateResult();
				// Error indexes refer to positions in the array passed to the save, which has the
				// same order as needSaves.
				HashSet<Integer> errorDataIndexs = validateResult.getErrorDataIndexs();
				Map<Long, DynamicObject> entryIdErrorDynamicMap = new HashMap<>(16);
				for (Integer errorDataIndex : errorDataIndexs) {
					DynamicObject errorDynamic = needSaves.get(errorDataIndex.intValue());
					String billno = errorDynamic.getString("billno");
					Object srcBillTypeObj = errorDynamic.get("srcbilltype");
					String srcbilltype = "";
					if (srcBillTypeObj instanceof DynamicObject) {
						srcbilltype = ((DynamicObject) srcBillTypeObj).getString("number");
					} else {
						srcbilltype = srcBillTypeObj.toString();
					}
					// The bill number is split at its last "-": "MO001-3" gives source number
					// "MO001" and seq "3", reported under "MO001@3@billtype". A number without "-"
					// is not reported here.
					if (!StringUtils.isEmpty(billno)) {
						int i = billno.lastIndexOf("-");
						if (i != -1) {
							String srcBillNo = billno.substring(0, i);
							String seq = billno.substring(i + 1);
							getPlannedContext().logErrorMsg(
									srcBillNo.concat("@").concat(seq)
											.concat("@").concat(srcbilltype),
									ResManager.loadKDString("生成计划产量归集失败。", "BaseImportDataAction_79",
											"macc-cad-mservice", new Object[0]));
						}
					}
					long billEntryId = errorDynamic.getLong("sourcebillentry");
					if (CadEmptyUtils.isEmpty(Long.valueOf(billEntryId)) == false) {
						entryIdErrorDynamicMap.put(billEntryId, errorDynamic);
					}
				}
				// For failed lines whose source entry already has a bill for this cost account, or
				// for cost account 0, and this app, the error also gives that bill's booking date.
				if (entryIdErrorDynamicMap.isEmpty() == false) {
					// 存在非正常保存数据
					Set<Long> entryIds = entryIdErrorDynamicMap.keySet();
					QFilter entryIdQf = new QFilter("sourcebillentry", "in", entryIds);
					entryIdQf.and("costaccount", "in",
							new Long[] { report.getCostAccount(), 0L });
					QFilter appNumQf = new QFilter("appnum", "=", report.getAppNum());
					DynamicObjectCollection exists = QueryServiceHelper.query("cad_plannedoutputbill",
							"bizdate,sourcebillentry",
							new QFilter[] { entryIdQf, appNumQf });
					if (exists != null && !exists.isEmpty()) {
						for (DynamicObject exist : exists) {
							long sourceBillEntry = exist.getLong("sourcebillentry");// 行
							DynamicObject dynamicObject = entryIdErrorDynamicMap.get(sourceBillEntry);
							String billNo = dynamicObject.getString("billno");
							int splitIndex = billNo.lastIndexOf("-");
							String sourceBillNo = billNo.substring(0, splitIndex);
							String seq = billNo.substring(splitIndex + 1);
							// A seq longer than ten characters is reported as "1".
							if (CadEmptyUtils.isEmpty(seq) == false && seq.length() > 10) {
								seq = "1";
							}
							String srcBillType = "";
							Object srcbilltypeObj = dynamicObject.get("srcbilltype");
							if (srcbilltypeObj instanceof DynamicObject) {
								srcBillType = ((DynamicObject) srcbilltypeObj).getString("number");
							} else {
								srcBillType = dynamicObject.getString("srcbilltype");
							}

							Date bizDate = exist.getDate("bizdate");
							String bizDateStr = "";
							if (bizDate != null) {
								bizDateStr = DateUtils.formatDate(bizDate, "yyyy-MM-dd");
							}
							getPlannedContext().logErrorMsg(
									sourceBillNo.concat("@").concat(seq)
											.concat("@").concat(srcBillType),
									String.format(
											ResManager.loadKDString("源单已正常归集，记账日期“%s”。", "BaseImportDataAction_74",
													"macc-cad-mservice", new Object[0]),
											bizDateStr));
						}
					}
				}
				logger.error("保存失败。" + errorInfo);
				// Flags the context and the report as failed, and adds the formatted error text as
				// a report tip.
				getPlannedContext().setValidate(true);
				report.setError(true);
				report.logTip(
						ResManager.loadKDString("数据保存发现异常。", "BaseImportDataAction_75", "macc-cad-mservice",
								new Object[0]),
						errorInfo);
			}
			size += operateResult.getSuccessPkIds().size();
		}
		return size;
	}

	/**
	 * 获取已生成的计划产量归集
	 */
	protected DataSet getExistsCompletBill(Long org, Long costAccountId, List<Long> methodCostCenters,
			List<Long> manuOrgs, String srcBillType, String appNum, List<Long> closeBillEntryIds, String timeField,
			long configId,Set<Long> allCollconfigIds) {
		// Returns the id, source entry and source bill type of existing bills for the org, the
		// cost account or 0, the cost centers, the app and the import time window. Bills whose
		// source entries are in closeBillEntryIds are added even when they lie outside that
		// window.
		QFilter orgQf = new QFilter("accountorg", "in", org);
		orgQf.and("costaccount", "in", new Long[] { costAccountId, 0L });
		QFilter collconfigFilter = new QFilter("collconfig", "=", configId);
		// With a set of all config ids, the filter keeps bills whose collconfig is not in that set
		// and applies no source-type condition. Without it, the bill must belong to configId and
		// match the source type, which for production and outsourced orders also covers their log
		// types.
		if(allCollconfigIds != null) {
			collconfigFilter = new QFilter("collconfig", "not in", allCollconfigIds);
		}else {
			if("pom_mftorder".equals(srcBillType)) {
				orgQf.and(new QFilter("srcbilltype", "in", new String[] { srcBillType, "pom_xmftorderlog", "pom_mftorder_splitlog" }));
			}else if("om_mftorder".equals(srcBillType)) {
				orgQf.and(new QFilter("srcbilltype", "in", new String[] { srcBillType, "om_xmftorderlog", "om_mftorder_splitog" }));
			}else {
				orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
			}
		}
		QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
		QFilter appnumQf = new QFilter("appnum", "=", appNum);
		if (!CadEmptyUtils.isEmpty(manuOrgs)) {
			orgQf.and(new QFilter("manuorg", "in", manuOrgs));
		}
		CollectReport collectReport = new CollectReport();
		collectReport.setCollectObjectEnum(CollectObjectEnum.PLAN_OUT);
		QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, costAccountId, "bizdate",
				appNum, collectReport);
		Set<Long> entryIdSet = new HashSet<>(32);
		if (!CadEmptyUtils.isEmpty(closeBillEntryIds)) {
			entryIdSet.addAll(closeBillEntryIds);
		}
		logger.info("查询已存在的单据条件：{},{}.{}.{},{}",   orgQf, costObjectQf, bookDateQf, appnumQf, collconfigFilter);
		DataSet resultDs = QueryServiceHelper.queryDataSet("plannedoutputbill", "cad_plannedoutputbill",
				"id,sourcebillentry,srcbilltype", new QFilter[] { orgQf, costObjectQf, bookDateQf, collconfigFilter,appnumQf },
				null);
		// Close entries that already have a bill in the first result are removed, but only bills
		// of a non-log source type count as matches. The rest are queried in chunks of 100000 ids
		// without the time window or config filter, and the results are unioned.
		if (!CadEmptyUtils.isEmpty(entryIdSet)) {
			// 剔除原期间内的单据
			DataSet resultCopyDs = resultDs.copy();
			Set<Long> existIds = new HashSet<>(32);
			for (Row dyn : resultCopyDs) {
				String srcbilltype = dyn.getString("srcbilltype");
				if(!"pom_xmftorderlog".equals(srcbilltype) && !"pom_mftorder_splitlog".equals(srcbilltype)
						&& !"om_xmftorderlog".equals(srcbilltype)&& !"om_mftorder_splitog".equals(srcbilltype)) {
					existIds.add(dyn.getLong("sourcebillentry"));
				}
			}
			entryIdSet.removeAll(existIds);
			if (!CadEmptyUtils.isEmpty(entryIdSet)) {
				List<List<Long>> splitLists = Lists.partition(new ArrayList<>(entryIdSet),
						100000);
				for (List<Long> list : splitLists) {
					bookDateQf = new QFilter("sourcebillentry", "in", list);
					DataSet existIdDs = QueryServiceHelper.queryDataSet("plannedoutputbill",
							"cad_plannedoutputbill", "id,sourcebillentry,srcbilltype",
							new QFilter[] { orgQf, costObjectQf, bookDateQf, appnumQf }, null);
					resultDs = resultDs.union(existIdDs);
				}
			}
		}
		return resultDs;
	}

	protected List<Long> getExistsCompletBillId(Long org, Long costAccountId, List<Long> methodCostCenters,
			List<Long> manuOrgs, List<Long> mftOrderEntryIds, String srcBillType, String appNum,
			List<Long> srcBills, String timeField, Map<String, Object> collectParamMap, long configId,Set<Long> allCollconfigIds) {
		// Passes srcBills as the close-entry list of the twelve-argument overload and returns the
		// distinct bill ids found.
		DataSet resultDs = getExistsCompletBill(org, costAccountId, methodCostCenters, manuOrgs, mftOrderEntryIds,
				srcBillType, appNum, srcBills, timeField, collectParamMap, configId, allCollconfigIds);
		Set<Long> ids = new HashSet<>(128);
		if (resultDs != null) {
			for (Row row : resultDs) {
				ids.add(row.getLong("id"));
			}
		}
		return new ArrayList<>(ids);
	}
	
	/**
	 * 获取已生成的计划产量归集，可按工单分录或汇集期间过滤
	 */
	protected DataSet getExistsCompletBill(Long org, Long costAccountId, List<Long> methodCostCenters,
			List<Long> manuOrgs, List<Long> mftOrderEntryIds, String srcBillType, String appNum,
			List<Long> closeBillEntryIds, String timeField, Map<String, Object> collectParamMap, long configId,Set<Long> allCollconfigIds) {
		// When neither order entry ids nor a collect period is given, the ten-argument overload
		// does the work. Otherwise the bill set is narrowed by order entries, or else by the
		// collect period on bizdate, or else by the system-parameter window.
		if (timeField == null) {
			timeField = "treeentryentity.beginbookdate";
		}
		if(CadEmptyUtils.isEmpty(mftOrderEntryIds)&&CadEmptyUtils.isEmpty(collectParamMap)) {
			return getExistsCompletBill(org,costAccountId,methodCostCenters,manuOrgs,srcBillType,appNum, closeBillEntryIds,
					 timeField, configId, allCollconfigIds);
		}
		QFilter orgQf = new QFilter("accountorg", "in", org);
		orgQf.and("costaccount", "in", new Long[] { costAccountId, 0L });
		QFilter collconfigFilter = new QFilter("collconfig", "=", configId);
		if(allCollconfigIds != null) {
			collconfigFilter = new QFilter("collconfig", "not in", allCollconfigIds);
		}else {
			// Same config and source-type rules as the ten-argument overload, extended so that
			// prop_mftorder also matches its change log type.
			if("pom_mftorder".equals(srcBillType)) {
				orgQf.and(new QFilter("srcbilltype", "in", new String[] { srcBillType, "pom_xmftorderlog", "pom_mftorder_splitlog" }));
			}else if("om_mftorder".equals(srcBillType)) {
				orgQf.and(new QFilter("srcbilltype", "in", new String[] { srcBillType, "om_xmftorderlog", "om_mftorder_splitog" }));
			}else if("prop_mftorder".equals(srcBillType)) {
				orgQf.and(new QFilter("srcbilltype", "in", new String[] { srcBillType, "prop_xmftorderlog" }));
			}else {
				orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
			}
		}
		QFilter costCenterQf = new QFilter("costcenter", "in", methodCostCenters);
		QFilter appnumQf = new QFilter("appnum", "=", appNum);
		QFilter bookDateQf;
		Set<Long> entryIdSet = new HashSet<>(32);
		// Close entries are added to entryIdSet only in this branch, so the extra query below runs
		// only when order entry ids were given. For example, order entries {1,2,3} with close
		// entries {3,4} first query entries {1,2}, and entries {3,4} are then queried without the
		// config filter.
		if(!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
			if (!CadEmptyUtils.isEmpty(closeBillEntryIds)) {
				entryIdSet.addAll(closeBillEntryIds);
			}
			Set<Long> billIds = new HashSet<>(mftOrderEntryIds);
			
			billIds.removeAll(entryIdSet);
			bookDateQf = new QFilter("sourcebillentry", "in", billIds);
		}else if(!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null
				&& collectParamMap.get("endDate") != null) {
			// 已存在的计划产量归集抓取的范围为汇集期间
			bookDateQf = new QFilter("bizdate", ">=", collectParamMap.get("startDate"));
			bookDateQf.and(new QFilter("bizdate", "<=", collectParamMap.get("endDate")));
		} else {
			// 按采集参数设置的时间范围查询
			CollectReport collectReport = new CollectReport();
			collectReport.setCollectObjectEnum(CollectObjectEnum.PLAN_OUT);
			bookDateQf = SysParamHelper.getImportTimeScope(org, costAccountId, "bizdate",
					appNum, collectReport);
		}
		logger.info("查询已存在的单据条件：{},{}.{}.{},{}",   orgQf, costCenterQf, bookDateQf, appnumQf, collconfigFilter);
		DataSet resultDs = QueryServiceHelper.queryDataSet("plannedoutputbill", "cad_plannedoutputbill",
				"id,sourcebillentry", new QFilter[] { orgQf, costCenterQf, bookDateQf,collconfigFilter, appnumQf }, null);
		// Unlike the ten-argument overload, bills of every source type count as already found
		// here.
		if (!CadEmptyUtils.isEmpty(entryIdSet)) {
			// 剔除原期间内的单据
			DataSet resultCopyDs = resultDs.copy();
			Set<Long> existIds = new HashSet<>(32);
			for (Row dyn : resultCopyDs) {
				existIds.add(dyn.getLong("sourcebillentry"));
			}
			entryIdSet.removeAll(existIds);
			DataSet existIdDs = QueryServiceHelper.queryDataSet("plannedoutputbill", "cad_plannedoutputbill",
					"id,sourcebillentry", new QFilter[] { orgQf, costCenterQf,
							new QFilter("sourcebillentry", "in", entryIdSet), appnumQf },
					null);
			resultDs = resultDs.union(existIdDs);
		}
		return resultDs;
	}
	
	/**
	 * Loads the bills with the given ids in chunks of 100000. Each bill's number goes into
	 * existBillNos, and the bill is keyed by its source line so the import methods can match it.
	 */
	protected Map<String, DynamicObject> groupEntryIdCompleteMap(List<Long> sourceBillIds, Set<String> existBillNos,
			Set<String> srcFields, Map<String, List<String>> identryidMftLogMap) {
		Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(1024);
		if (CadEmptyUtils.isEmpty(sourceBillIds)) {
			return idEntryIdCompleteMap;
		}
		Set<String> selectFieldSet = new HashSet<>(10);
		if (srcFields != null) {
			selectFieldSet.addAll(srcFields);
		}
		// These fields are always selected, together with any caller fields, because later steps
		// read or copy them on the loaded bills.
		Set<String> fields = Sets.newHashSet("id", "billno",
				"costobject", "costcenter",
				"sourcebill", "sourcebillentry",
				"material", "accountorg", "qty",
				"sourcebiztime", "bizdate",
				"closestatu", "closestyle",
				"closeuser", "fromlogid",
				"appnum", "billstatus", "source",
				"totalinqty", "creator", "createtime",
				"wipqty", "modifier", "modifytime",
				"auditor", "auditdate",
				"srcbilltype", "collconfig",
				"ismodifybizdate");
		selectFieldSet.addAll(fields);
		String selectFields = String.join(",", selectFieldSet);
		List<List<Long>> splitLists = Lists.partition(sourceBillIds, 100000);
		for (List<Long> list : splitLists) {
			DynamicObject[] completionList = BusinessDataServiceHelper.load("cad_plannedoutputbill",
					selectFields, new QFilter[] { new QFilter("id", "in", list) });
			if (CadEmptyUtils.isEmpty(completionList)) {
				continue;
			}
			for (DynamicObject plan : completionList) {
				if (existBillNos != null) {
					existBillNos.add(plan.getString("billno"));
				}
				// Bills whose source bill id is zero get no key and are therefore never matched,
				// updated or deleted through the map.
				if (CadEmptyUtils.isEmpty(Long.valueOf(plan.getLong("sourcebill"))) == false) {
					String identryIdKey = plan.getLong("sourcebill") + "-"
							+ plan.get("sourcebillentry");
					// A bill made from a log has a fromlogid and is keyed "source-entry-log". For
					// example source 10, entry 20 and log 30 give "10-20-30", which is also listed
					// under "10-20" in identryidMftLogMap.
					if (CadEmptyUtils.isEmpty(plan.getString("fromlogid")) == false) {
						String identryIdLogKey = identryIdKey + "-" + plan.get("fromlogid");
						if (identryidMftLogMap != null) {
							identryidMftLogMap.computeIfAbsent(identryIdKey, t -> new ArrayList<>(10))
									.add(identryIdLogKey);
						}
						idEntryIdCompleteMap.put(identryIdLogKey, plan);
					} else {
						idEntryIdCompleteMap.put(identryIdKey, plan);
					}
				}
			}
		}
		return idEntryIdCompleteMap;
	}

	/**
	 * 已产生的归集单需要校验字段内容是否修改，修改过的记录到changePlannedMap，关闭状态变化的记录到changeStatusMap
	 */
	protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap,
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, DynamicObject> changePlannedMap,
			Map<String, DynamicObject> changeStatusMap, Set<String> selectFields, String appNum,Map<String, List<String>> statusChangeCants) {
		// Does nothing when either map is empty. Otherwise it only fills the given maps and, for
		// "sca", may trigger planCancelCloseDeal.
		if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap) || CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
			return;
		}
		Map<String, String> newManuInfo = new HashMap<>(16);
		Map<String, String> newManuInfoByStatus = new HashMap<String, String>(16);
		List<DynamicObject> manuBill = new ArrayList<>(srcAndTargetBillsMap.keySet());
		for (DynamicObject manu : manuBill) {
			DynamicObject targetBill = srcAndTargetBillsMap.get(manu);
			// The signature string is built from the selected fields of the new target bill, keyed
			// like the plain line keys of idEntryIdCompleteMap.
			newManuInfo.put(manu.getString("id") + "-" + manu.getString("entryId"),
					CommonCollConfigService.getBillInfoBySelectFields(targetBill, selectFields));
			newManuInfoByStatus.put(manu.getString("id") + "-" + manu.getString("entryId"),
					targetBill.getString("closestatu"));
		}
		Map<Long, List<String>> cbStatusChangeMaps = Maps.newHashMapWithExpectedSize(10);
		for (Map.Entry<String, DynamicObject> idEntryIdComplete : idEntryIdCompleteMap.entrySet()) {
			String key = idEntryIdComplete.getKey();
			DynamicObject planned = idEntryIdComplete.getValue();
			String newVal = newManuInfo.get(key);
			String newStatus = newManuInfoByStatus.get(key);
			String oldVal = CommonCollConfigService.getBillInfoBySelectFields(planned, selectFields);
			String oldStatus = planned.getString("closestatu");
			// Log-bill keys carry an extra "-logId" and never match a line key, so newVal is null
			// for them and they are never flagged here. Their updates instead follow the line's
			// flag in generateMftOrderLogs.
			if (newVal != null && !newVal.equals(oldVal)) {
				changePlannedMap.put(key, planned);
			}
			// The close status is compared on its own so that a close change alone is visible when
			// the caller passes a status map.
			if(changeStatusMap != null && newStatus != null && !newStatus.equals(oldStatus)) {
				changeStatusMap.put(key, planned);
			}
			// For "sca", a bill that goes from closed ("true") back to open ("false") is grouped
			// under its cost object as a candidate for cancelling the cost confirmation.
			if ("sca".equals(appNum) && "false".equals(newStatus) && "true".equals(oldStatus)) {
				Long costobjectId = planned.getLong("costobject.id");
				if (CadEmptyUtils.isEmpty(costobjectId) == false) {
					cbStatusChangeMaps.computeIfAbsent(costobjectId, t -> new ArrayList<>(2)).add(key);					
				}
			} 
		}
		if(statusChangeCants != null) {
			planCancelCloseDeal(cbStatusChangeMaps, statusChangeCants);
		}
	}
	
	/**
	 * 计划产量归集单反关闭时处理对应核算对象的成本确认，受参数控制
	 * @param cbStatusChangeMaps
	 */
	private void planCancelCloseDeal(Map<Long, List<String>> cbStatusChangeMaps,
			Map<String, List<String>> statusChangeCants) {
		// When the background parameter cancelCloseDeal is "true" (the default), it undoes the
		// cost confirmations of settled cost objects whose planned bills were reopened. Bills
		// whose cost objects cannot be cleared are recorded in statusChangeCants with the names of
		// the blocking cost accounts.
		if (cbStatusChangeMaps.isEmpty()) {
			return;
		}
		String bgParam = CadBgParamUtils.getCadBgParamForString("cancelCloseDeal", "true");
		if ("true".equals(bgParam) == false) {
			return;
		}
		Set<Long> settleCostobjectIds = Sets.newHashSetWithExpectedSize(10);
		if (cbStatusChangeMaps.isEmpty() == false) {
			// Settled here means a cost object account row with bizstatus "B". Cost objects
			// without one are dropped, and if none remain the method ends.
			QFilter costAccountFilter = new QFilter("costobject", "in", cbStatusChangeMaps.keySet());
			costAccountFilter.and("bizstatus", "=", "B");
			DataSet closeCostObjectDs = QueryServiceHelper.queryDataSet("costobjectaccount",
					"cad_costobjectaccount", "costobject", costAccountFilter.toArray(), null);
			for (Row row : closeCostObjectDs) {
				Long costobjectId = row.getLong("costobject");
				settleCostobjectIds.add(costobjectId);
			}
		}
		// 没关闭过核算对象，则不需要反关闭
		if (settleCostobjectIds.isEmpty()) {
			return;
		}
		// 移除未关闭的核算对象
		Set<Long> allocObjects = new HashSet<Long>(cbStatusChangeMaps.keySet());
		allocObjects.removeAll(settleCostobjectIds);
		for (Long costobjectId : allocObjects) {
			cbStatusChangeMaps.remove(costobjectId);
		}
		// 核算对象已确认的核算账本及期间<核算对象,<核算账本ID,期间ID>>
		Map<Long, String> costaccountNameMap = Maps.newHashMapWithExpectedSize(10);
		Map<Long, Map<Long, Long>> costobjectConfirmMap = Maps.newHashMapWithExpectedSize(10);
		Set<Long> costaccountIds = Sets.newHashSetWithExpectedSize(10);
		QFilter filter = new QFilter("costobject", "in", cbStatusChangeMaps.keySet());
		filter.and("bizstatus", "=", "B");
		DataSet dataSet = QueryServiceHelper.queryDataSet("costconfirm", "sca_costconfirm",
				"id,costobject,costaccount,costaccount.name costaccountName,period", new QFilter[] { filter }, null);
		for (Row row : dataSet) {
			Long costobject = row.getLong("costobject");
			Long costaccount = row.getLong("costaccount");
			Long period = row.getLong("period");
			costaccountIds.add(costaccount);
			// For each cost object and cost account, the smallest confirmed period id is kept.
			// Rows in periods 101 and 102 of one account keep 101.
			Map<Long, Long> costaccountPeriodMap = costobjectConfirmMap.computeIfAbsent(costobject, t -> {
				return Maps.newHashMapWithExpectedSize(2);
			});
			Long minPeriod = costaccountPeriodMap.get(costaccount);
			if (minPeriod == null || minPeriod > period) {
				minPeriod = period;
				costaccountPeriodMap.put(costaccount, minPeriod);
			}
			costaccountNameMap.put(costaccount, row.getString("costaccountName"));
		}
		// 核算账本当前期间
		Map<Long, Long> costaccountCurPeriodMap = PeriodHelper.getAccountCurrentPeriod(costaccountIds);
		Set<Long> clearCostobjectIds = Sets.newHashSetWithExpectedSize(10);
		for (Map.Entry<Long, List<String>> entry : cbStatusChangeMaps.entrySet()) {
			Long costobjectId = entry.getKey();
			Map<Long, Long> costaccountPeriodMap = costobjectConfirmMap.get(costobjectId);
			// A cost object with no confirmation rows, or a run where no cost account has a
			// current period, is left as a candidate for the unconfirm step.
			if (costaccountPeriodMap == null || costaccountCurPeriodMap.isEmpty()) {
				continue;
			}
			boolean isClear = false;
			for (Map.Entry<Long, Long> subentry : costaccountPeriodMap.entrySet()) {
				Long periodId = costaccountCurPeriodMap.get(subentry.getKey());
				// Any account whose earliest confirmed period is not its current period blocks the
				// cost object; an account without a current period also blocks, since equals(null)
				// is false. With earliest 101 and current 102, its bills get the account names and
				// the object is dropped.
				if (subentry.getValue().equals(periodId) == false) {
					isClear = true;
					break;
				}
			}
			if (isClear) {
				List<String> accountNames = new ArrayList<>(10);
				for (Long account : costaccountPeriodMap.keySet()) {
					String name = costaccountNameMap.get(account);
					if (CadEmptyUtils.isEmpty(name) == false) {
						accountNames.add(name);
					}
				}
				for (String key : entry.getValue()) {
					statusChangeCants.put(key, accountNames);
				}
				clearCostobjectIds.add(costobjectId);
			}
		}
		for (Long costobjectId : clearCostobjectIds) {
			cbStatusChangeMaps.remove(costobjectId);
		}

		if (cbStatusChangeMaps.isEmpty()) {
			return;
		}
		// For each account's current period, the confirmations of all remaining cost objects are
		// unconfirmed with the period check turned off, then read back.
		for (Map.Entry<Long, Long> entry : costaccountCurPeriodMap.entrySet()) {
			QFilter cffilter = new QFilter("costobject", "in", cbStatusChangeMaps.keySet());
			cffilter.and("costaccount", "=", entry.getKey());
			cffilter.and("period", "=", entry.getValue());
			DataSet costconfirmdataSet = QueryServiceHelper.queryDataSet("costconfirm", "sca_costconfirm",
					"id,costobject,costaccount,period", cffilter.toArray(), null);
			Set<Long> ids = Sets.newHashSetWithExpectedSize(10);
			for (Row row : costconfirmdataSet) {
				ids.add(row.getLong("id"));
			}
			OperateOption operate = OperateOption.create();
			operate.setVariableValue("periodCheck", "false");
			OperationServiceHelper.executeOperate("op_unconfirm", "sca_costconfirm", ids.toArray(), operate);
			// 反确认后仍为已确认的，记录无法反关闭的核算账本；其余删除
			cffilter = new QFilter("id", "in", ids);
			costconfirmdataSet = QueryServiceHelper.queryDataSet("costconfirm", "sca_costconfirm",
					"id,costobject,costaccount,costaccount.name costaccountname,bizstatus,period", cffilter.toArray(), null);
			ids = Sets.newHashSetWithExpectedSize(10);
			for (Row row: costconfirmdataSet) {
				Long costobejct = row.getLong("costobject");
				// A confirmation still at "B" after the unconfirm blocks its cost object, and the
				// account name is appended for each of its bill keys. The other confirmations are
				// deleted.
				if ("B".equals(row.getString("bizstatus"))) {
					List<String> keys = cbStatusChangeMaps.remove(costobejct);
					if (keys != null) {
						for (String key : keys) {
							statusChangeCants.computeIfAbsent(key, t -> new ArrayList<>(10))
									.add(row.getString("costaccountname"));
						}
					}
				} else {
					ids.add(row.getLong("id"));
				}
			}
			if (ids.isEmpty() == false) {
				Object[] pks = ids.toArray();
				MainEntityType dt = EntityMetadataCache.getDataEntityType("sca_costconfirm");
				DeleteServiceHelper.delete(dt, pks);
			}
		}
	}

	/**
	 * 根据工单变更、拆分日志生成对应的计划产量归集单
	 */
	protected void generateMftOrderLogs(Long acctOrg, Long costCenterId, DynamicObject costObject,
			Map<String, Set<MftOrderLog>> createPlanDataByLogMap, DynamicObject srcBill, DynamicObject targetBill,
			Set<String> existsIds, Map<String, DynamicObject> changePlannedMap, List<DynamicObject> plannedBill,
			Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap) {
		// Reads the logs collected for this source line and returns at once when there are none.
		// The plain line key "id-entryId" is the one setCreatePlanDataByLogMap used.
		String idAndEntryId = srcBill.getString("id") + "-"
				+ srcBill.getString("entryId");
		Set<MftOrderLog> mftOrderLogs = createPlanDataByLogMap.get(idAndEntryId);
		if (mftOrderLogs == null) {
			return;
		}
		int updNum = 0;
		int addNum = 0;
		for (MftOrderLog mftOrderLog : mftOrderLogs) {
			// The per-log key matches the "source-entry-log" key that groupEntryIdCompleteMap
			// gives to bills with a fromlogid.
			String logKey = idAndEntryId + "-" + mftOrderLog.getLogId();
			boolean existsLogKey = existsIds.contains(logKey);
			// Whether a log bill is updated depends on the change flag of its line, since
			// dealExitsData never flags log keys.
			boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
			// 已经存在的单据，且没有数据变更，则不归集
			if (existsLogKey && isNeedChangeData == false) {
				getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示",
						"BaseImportDataAction_3", "macc-cad-mservice", new Object[0]), String.format(
								ResManager.loadKDString(
										"源单“%1$s”行号“%2$s”日志id“%3$s”已存在计划产量归集差异单据，且没有数据变化，该单导入结束。",
										"BaseImportDataAction_71", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq"),
								mftOrderLog.getLogId()));
				// 已经存在且相同，从全局列表移除对应的单据
				idEntryIdCompleteMap.remove(logKey);
				logger.info("工单{}行号{}日志id{}已存在计划产量归集差异单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"),
						srcBill.getString("entryseq"), mftOrderLog.getLogId());
				continue;
			}
			// 新增时复制目标单据生成日志对应的单据
			CloneUtils cloneUtils = new CloneUtils(true, true);
			DynamicObject logPlan = null;
			if (existsLogKey == false) {
				// A new log bill is cloned from the line's target bill, and the id is reset to 0
				// so that save creates it instead of updating it.
				logPlan = (DynamicObject) cloneUtils.clone(targetBill);
				logPlan.set("id", 0L);
				logPlan.set("creator", RequestContext.get().getCurrUserId());
				logPlan.set("creator_id", RequestContext.get().getCurrUserId());
				logPlan.set("createtime", TimeServiceHelper.now());
				logPlan.set("auditor", RequestContext.get().getCurrUserId());
				logPlan.set("auditor_id", RequestContext.get().getCurrUserId());
				logPlan.set("auditdate", TimeServiceHelper.now());
				addNum++;
			} else {
				updNum++;
				// An existing log bill is taken out of the map, so it is not left over for
				// deletion, and it gets the mapped and close fields of the target bill.
				logPlan = idEntryIdCompleteMap.remove(logKey);
				// 数据发生变动，此处理复制行信息到已经生成单据
				for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
					String cost = configMapping.getKey();
					logPlan.set(cost, targetBill.get(cost));
				}
				logPlan.set("closestatu", targetBill.get("closestatu"));
				logPlan.set("closestyle", targetBill.get("closestyle"));
				logPlan.set("closeuser", targetBill.get("closeuser"));
				
			}
			// 成本对象设置给单据
			logPlan.set("accountorg_id", acctOrg);
			logPlan.set("costcenter_id", costCenterId);
			logPlan.set("costobject_id", costObject.getLong("id"));
			// 基础数据，单位，记账日期
			logPlan.set("auxpty_id", targetBill.getLong("auxpty"));
			logPlan.set("baseunit_id", targetBill.getLong("baseunit"));
			logPlan.set("bizdate", targetBill.getDate("bizdate"));
			// 单据编号
			String billNo = srcBill.getString("billno").concat("-").concat(srcBill.getString("entryseq"))
					.concat("-").concat(String.valueOf(mftOrderLog.getBillNo()));
			if (billNo.length() > 255) {
				billNo = billNo.substring(0, 255);
			}
			logPlan.set("billno", billNo);
			// 数量取日志的变化数量
			logPlan.set("qty", mftOrderLog.getChangeQty());
			BigDecimal totalinQty = logPlan.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO
					: logPlan.getBigDecimal("totalinqty");
			totalinQty = mftOrderLog.getChangeQty().subtract(totalinQty);
			totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
			logPlan.set("wipqty", totalinQty);
			logPlan.set("fromlogid", mftOrderLog.getLogId());
			String billtype = "";
			// Maps the source code set by the log readers back to the log entity number, and the
			// result is stored as srcbilltype. An unknown code leaves it empty.
			if ("6".equals(mftOrderLog.getSource())) {
				billtype = "pom_xmftorderlog";
			} else if ("7".equals(mftOrderLog.getSource())) {
				billtype = "pom_mftorder_splitlog";
			} else if ("8".equals(mftOrderLog.getSource())) {
				billtype = "om_xmftorderlog";
			} else if ("9".equals(mftOrderLog.getSource())) {
				billtype = "om_mftorder_splitog";
			} else if ("10".equals(mftOrderLog.getSource())) {
				billtype = "prop_xmftorderlog";
			} 
			logPlan.set("srcbilltype", billtype);
			logPlan.set("srcbilltype_id", billtype);
			logPlan.set("collconfig_id", targetBill.get("collconfig"));
			// The log's own business time replaces the target bill's booking date set a few steps
			// earlier.
			logPlan.set("bizdate", mftOrderLog.getBizTime());
			Object manuorg = targetBill.get("manuorg");
			if (manuorg != null) {
				logPlan.set("manuorg_id", manuorg);
			}
			// Log bills go to the caller's list only; unlike getPlannedBillBySrcBill, this method
			// does not add them to the context's queued bills.
			plannedBill.add(logPlan);
		}
		getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
		getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
	}

	// 关闭和工单状态联动
	protected boolean checkPlanStatus(DynamicObject srcBill, DynamicObject curCostObject, DynamicObject plan) {
		// 计划产量归集单已关闭且核算对象已结算时，不再引入
		if (plan.get("closestatu") != null
				&& plan.getBoolean("closestatu")
						&& "C".equals(srcBill.getString("bizstatus")) == false
						&& CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
					// Returns true, meaning the line is not imported, exactly when the planned
					// bill is closed and its cost object is settled. The branches differ only in
					// the message: here the order's bizstatus is not "C".
					getPlannedContext().logErrorMsg(
							srcBill.getString("billno").concat("@")
									.concat(srcBill.getString("entryseq")).concat("@")
									.concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”对应的计划产量归集单已关闭,但工单未关，核算对象已结算。",
								"BaseImportDataAction_72", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
							logger.info("工单{}行号{}的对应的计划产量归集单已关闭,但工单未关，核算对象已结算不再引入，该单引入结束！",
									srcBill.getString("billno"), srcBill.getString("entryseq"));
					return true;
		} else if (plan.get("closestatu") != null
				&& plan.getBoolean("closestatu")
						&& "C".equals(srcBill.getString("bizstatus"))
						&& CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
					// Same condition with the order's bizstatus "C", reported with the message for
					// a closed order.
					getPlannedContext().logErrorMsg(
							srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
									.concat(srcBill.getString("billtype")),
							String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”对应的计划产量归集单已关闭,工单关闭，核算对象已结算。",
									"BaseImportDataAction_73", "macc-cad-mservice", new Object[0]),
									srcBill.getString("billno"), srcBill.getString("entryseq")));
					logger.info("工单{}行号{}的对应的计划产量归集单已关闭,工单关闭，核算对象已结算不再引入，该单引入结束！", srcBill.getString("billno"),
							srcBill.getString("entryseq"));
					return true;
		}
		return false;
	}

	/**
	 * 删除已经存在的无源单汇集单
	 * @param idEntryIdCompleteMap
	 */
	protected int deletePlannedBillForNoSrource(Map<String, DynamicObject> idEntryIdCompleteMap) {
		// Deletes every bill left in the map and returns how many deletions succeeded; an empty
		// map returns 0 without any operation.
		if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)) {
			return 0;
		}
		Collection<DynamicObject> completeCollection = idEntryIdCompleteMap.values();
		List<Object> ids = new ArrayList<Object>(10);
		for (DynamicObject obj : completeCollection) {
			ids.add(obj.getPkValue());
		}
		int size = 0;
		// 不在当前事务中执行
		try (TXHandle handle = TX.notSupported()) {
			// Runs outside any surrounding transaction. Each bill is enabled, then unaudited, then
			// deleted, because the delete operation works on the bills in that prepared state.
			OperationServiceHelper.executeOperate("enable", "cad_plannedoutputbill", ids.toArray(),
					OperateOption.create());
			OperationServiceHelper.executeOperate("unaudit", "cad_plannedoutputbill", ids.toArray(),
					OperateOption.create());
			OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
					"cad_plannedoutputbill", ids.toArray(), OperateOption.create());
			if (operationResult.isSuccess() == false) {
				List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
				StringBuilder errorInfo = new StringBuilder();
				for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
					errorInfo.append(operateInfo.getMessage()).append(";");
				}
				logger.info("计划产量归集单删除失败:{}", SerializationUtils.toJsonString(allErrorOrValidateInfo));
				// Messages are joined with ";" and the trailing separator is removed before the
				// tip is logged.
				if (errorInfo.length() > 1) {
					getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("计划产量归集单删除失败。",
							"BaseImportDataAction_80", "macc-cad-mservice", new Object[0]),
							errorInfo.substring(0, errorInfo.length() - 1));
				}
			}
			size = operationResult.getSuccessPkIds().size();
			getPlannedContext().setDelNum(getPlannedContext().getDelNum() + size);
			// All bills in the map are added to the change records and have their cost change
			// records removed, whatever the delete result.
			getPlannedContext().getChangeRecords().addAll(completeCollection);
			Set<Long> deleteSrcData = new HashSet<Long>(10);
			completeCollection.forEach(p-> deleteSrcData.add(p.getLong("sourcebill")));
			delChangeRecord(deleteSrcData);
		}
		return size;
	}

	protected void removeExistMftOrderLog(String idAndEntryId, Map<String, DynamicObject> idEntryIdCompleteMap) {
		// Drops from the map every key whose text contains idAndEntryId, which covers the plain
		// line key and its "-logId" keys.
		if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)) {
			return;
		}
		Set<String> existMftOrderLogKeys = Sets.newHashSetWithExpectedSize(16);
		for (Map.Entry<String, DynamicObject> idEntryIdComplete : idEntryIdCompleteMap.entrySet()) {
			String key = idEntryIdComplete.getKey();
			if (key.contains(idAndEntryId)) {
				existMftOrderLogKeys.add(key);
			}
		}
		if (CadEmptyUtils.isEmpty(existMftOrderLogKeys)) {
			return;
		}
		for (String existMftOrderLogKey : existMftOrderLogKeys) {
			idEntryIdCompleteMap.remove(existMftOrderLogKey);
		}
	}

	/**
	 * 获取匹配业务需要的物料属性
	 */
	protected Map<Long, Boolean> getMaterialMap(Long acctOrg, Long costAccountId,
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, TreeMap<String, String> collConfigRuleMappingMap) {
		// Returns the material attributes from CostObjectHelper.getAssistMap for the materials of
		// source lines that still need a cost object; when no rule maps "material", an empty id
		// set is passed.
		Set<Long> materialIds = new HashSet<>(10);
		for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
			DynamicObject srcBillDyn = srcAndTargetBills.getKey();
			DynamicObject targetBillDyn = srcAndTargetBills.getValue();
			if (targetBillDyn.containsProperty("costobject") && targetBillDyn.getDynamicObject("costobject") != null) {
				continue;
			}
			if(collConfigRuleMappingMap == null) {
				continue;
			}
			if(!collConfigRuleMappingMap.containsKey("material") || CadEmptyUtils.isEmpty(collConfigRuleMappingMap.get("material")) ) {
				continue;
			}
			String material1Field = collConfigRuleMappingMap.get("material");
			// The material id is read from the source field that the rule maps to "material", and
			// its text form is parsed as a long.
			Long materialId = Long.parseLong(srcBillDyn.get(material1Field).toString());
			materialIds.add(materialId);
		}
		Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg, costAccountId);
		return materialMap;
	}

}
