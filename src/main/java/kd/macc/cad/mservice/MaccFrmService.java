/*
 * Answers a reconciliation request by linking general-ledger vouchers to cost bills, and returns
 * the cache id of a DataSet with the columns entity, voucherid and sourcebillid. getRelation
 * checks the parameter map and then runs up to two independent paths. Voucher ids are looked up in
 * ai_daptracker directly. Bill ids follow a chain chosen by bill type, in which each step keeps a
 * map from the intermediate id back to the original bill ids so the final rows can be labelled
 * with those bills. Every path builds rows on ROW_META, and buildAndCacheResult unions them,
 * removes duplicates and caches the result for 7200 seconds.
 */
package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class MaccFrmService {

	private static final Log logger = LogFactory.getLog(MaccFrmService.class);
	private static final String AI_DAPTRACKER = "ai_daptracker";
	private static final String GL_VOUCHER = "gl_voucher";
	/**
	 * Cache lifetime in seconds (7200 is two hours), used both for real results and for the empty
	 * result.
	 */
	private static final int DEFAULT_CACHE_TIMEOUT = 7200;

	/**
	 * Shared column layout for every builder in the class; each appended Object[] must follow this
	 * order, and the union in buildAndCacheResult depends on all parts having the same columns.
	 */
	private static final RowMeta ROW_META = new RowMeta(new Field[] {
			new Field("entity", DataType.StringType),
			new Field("voucherid", DataType.LongType),
			new Field("sourcebillid", DataType.LongType)
	});

	/**
	 * Expected keys are org and period (Long), billType (String), and billIds and vchIds
	 * (Set<Long>); either set may be missing. Success returns a one-element set holding a cache
	 * id, even when nothing matches.
	 */
	public Set<String> getRelation(Map<String, Object> paramMap) {
		logger.info("MaccFrmService.getRelation called, paramMap: " + paramMap);

		// 入参校验
		if (paramMap == null || paramMap.isEmpty()) {
			logger.error("对账接口传入数据为空，传入数据为：" + paramMap);
			String msg = ResManager
					.loadKDString(
							"对账接口传入数据为空，传入数据为：【%1$s】",
							"MaccFrmService_0",
							"macc-cad-mservice",
							new Object[0]);
			// The %1$s placeholder is filled with the map's toString, which is "null" when no map
			// was passed.
			msg = String.format(msg, paramMap);
			throw new KDBizException(msg);
		}

		// These are plain casts, so a value of another type, such as an Integer org, fails with
		// ClassCastException before the null checks below run.
		Long orgId = (Long) paramMap.get("org");
		Long periodId = (Long) paramMap.get("period");
		String billType = (String) paramMap.get("billType");
		@SuppressWarnings("unchecked")
		Set<Long> billIds = (Set<Long>) paramMap.get("billIds");
		@SuppressWarnings("unchecked")
		Set<Long> vchIds = (Set<Long>) paramMap.get("vchIds");

		// 参数校验
		if (orgId == null || periodId == null || billType == null) {
			logger.error("对账接口传入数据有误，传入数据为：" + paramMap);
			String msg = ResManager
					.loadKDString(
							"对账接口传入数据有误，传入数据为：【%1$s】",
							"MaccFrmService_1",
							"macc-cad-mservice",
							new Object[0]);
			msg = String.format(msg, paramMap);
			throw new KDBizException(msg);
		}

		// 如果 billIds 和 vchIds 都为空，直接返回空结果
		boolean billIdsEmpty = (billIds == null || billIds.isEmpty());
		boolean vchIdsEmpty = (vchIds == null || vchIds.isEmpty());
		// Returns a cached empty DataSet rather than an empty set, so the caller still gets an id
		// it can read with the normal columns.
		if (billIdsEmpty && vchIdsEmpty) {
			logger.info("billIds and vchIds are both empty, returning empty dataset");
			return getEmptyDataSetCacheId();
		}

		logger.info("billType:" + billType + ";orgId:" + orgId + ";periodId:" + periodId
				+ ";billIds.size:" + (billIds == null ? 0 : billIds.size())
				+ ";vchIds.size:" + (vchIds == null ? 0 : vchIds.size()));
		// The timeout is fixed here; this call does not read it from the parameters.
		int cacheTimeout = DEFAULT_CACHE_TIMEOUT;
		List<DataSet> resultSets = new ArrayList<>(4);

		// 处理 vchIds 参数
		if (!vchIdsEmpty) {
			DataSet vchResult = processVchIdsReverse(orgId, periodId, billType, vchIds);
			if (vchResult != null) {
				resultSets.add(vchResult);
			}
		}

		// 处理 billIds 参数
		if (!billIdsEmpty) {
			// billType chooses the chain only for billIds; on the voucher path it is just a filter
			// value. An unsupported type adds nothing, and if no voucher rows exist either, the
			// empty cache id is returned.
			if ("cad_mfgfeebill".equals(billType)) {
				collectDataSets(resultSets, processMfgFeeBill(orgId, periodId, billType, billIds));
			} else if ("aca_matalloc".equals(billType)) {
				collectDataSets(resultSets, processAcaMatAlloc(orgId, periodId, billType, billIds));
			} else if ("sca_matalloc".equals(billType)) {
				collectDataSets(resultSets, processScaMatAlloc(orgId, periodId, billType, billIds));
			} else {
				logger.warn("unsupported billType for billIds: " + billType);
			}
		}

		return buildAndCacheResult(resultSets, cacheTimeout);
	}

	// region mfgfeebill
	private List<DataSet> processMfgFeeBill(Long orgId,
			Long periodId,
			String billType,
			Set<Long> billIds) {
		// Sorts each fee bill by srcbilltype into voucher-entry ids, ap_finapbill ids or
		// ap_busbill ids, and keeps reverse maps back to the fee bill ids. Bills with any other
		// source type are dropped, and each non-empty bucket then becomes its own voucher query.
		logger.info("processMfgFeeBill billIds.size:" + billIds.size());

		// 用于存放凭证分录ID及其对应的单据ID
		Set<Long> voucherEntryIds = new HashSet<>(16);
		// Values are sets because several fee bills can point at the same voucher entry.
		Map<Long, Set<Long>> voucherEntry2BillIdsMap = new HashMap<>(16);

		// 用于存放 ap_finapbill 来源单据ID及其对应的单据ID
		Set<Long> apFiSrcBillIds = new HashSet<>(16);
		Map<Long, Set<Long>> apFiSrcBill2BillIdsMap = new HashMap<>(16);

		// 用于存放 ap_busbill 来源单据ID及其对应的单据ID
		Set<Long> apBusSrcBillIds = new HashSet<>(16);
		Map<Long, Set<Long>> apBusSrcBill2BillIdsMap = new HashMap<>(16);

		// 查询制造费用单，按来源单据类型取出凭证分录或来源单据ID
		String selectFields = "id,srcbilltype,voucherentry,srcbillid";
		QFilter filter = new QFilter("id", "in", billIds);
		try (DataSet ds = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(), "cad_mfgfeebill",
				selectFields, new QFilter[] { filter }, null)) {
			// 遍历查询结果并分类
			for (Row row : ds) {
				Long id = row.getLong("id");
				String srcbilltype = row.getString("srcbilltype");
				String voucherentryStr = row.getString("voucherentry");
				String srcbillidStr = row.getString("srcbillid");

				// Each source type is accepted under both spellings, a short code or the entity
				// name.
				if ("VOUCHER".equals(srcbilltype) || "gl_voucher".equals(srcbilltype)) {
					// The voucher-entry field can hold several ids joined by "@", which the parser
					// splits.
					List<Long> parsedEntryIds = parseSrcBillIds(voucherentryStr);
					if ( parsedEntryIds.isEmpty()) {
						continue;
					}
					for (Long voucherentry : parsedEntryIds) {
						voucherEntryIds.add(voucherentry);
						voucherEntry2BillIdsMap.computeIfAbsent(voucherentry, k -> new HashSet<>(4)).add(id);
					}
				} else if ("ap_finapbill".equals(srcbilltype) || "AP_FI".equals(srcbilltype)) {
					List<Long> parsedIds = parseSrcBillIds(srcbillidStr);
					if (parsedIds.isEmpty()) {
						continue;
					}
					for (Long srcbillid : parsedIds) {
						apFiSrcBillIds.add(srcbillid);
						apFiSrcBill2BillIdsMap.computeIfAbsent(srcbillid, k -> new HashSet<>(4)).add(id);
					}
				} else if ("ap_busbill".equals(srcbilltype) || "AP_BUS".equals(srcbilltype)) {
					List<Long> parsedIds = parseSrcBillIds(srcbillidStr);
					if (parsedIds.isEmpty()) {
						continue;
					}
					for (Long srcbillid : parsedIds) {
						apBusSrcBillIds.add(srcbillid);
						apBusSrcBill2BillIdsMap.computeIfAbsent(srcbillid, k -> new HashSet<>(4)).add(id);
					}
				}
			}
		}

		// Each bucket's query adds its own DataSets to this list; the caller merges the list into
		// the overall result.
		List<DataSet> results = new ArrayList<>(4);

		// 查询凭证分录
		if (!voucherEntryIds.isEmpty()) {
			logger.info("gl_voucherEntryIds.size:" + voucherEntryIds.size());
			DataSet glDS = queryVoucherByEntryIds(billType, voucherEntryIds, voucherEntry2BillIdsMap);
			if (glDS != null) {
				results.add(glDS);
			}
		}

		// 查询 ap_finapbill 来源单据关联的凭证
		if (!apFiSrcBillIds.isEmpty()) {
			logger.info("apFi_srcBillIds.size:" + apFiSrcBillIds.size());
			// The finance and business payables are queried in separate calls, each with its own
			// reverse map, so an id value that appears in both buckets is not mixed between the
			// two entity types.
			Map<String, Set<Long>> entity2BillIdsMap = new HashMap<>(2);
			entity2BillIdsMap.put("ap_finapbill", apFiSrcBillIds);

			collectDataSets(results,
					queryOtherBillVoucher(billType, orgId, periodId, entity2BillIdsMap, apFiSrcBill2BillIdsMap));
		}

		// 查询 ap_busbill 来源单据关联的凭证
		if (!apBusSrcBillIds.isEmpty()) {
			logger.info("apBus_srcBillIds.size:" + apBusSrcBillIds.size());
			Map<String, Set<Long>> entity2BillIdsMap = new HashMap<>(2);
			entity2BillIdsMap.put("ap_busbill", apBusSrcBillIds);

			collectDataSets(results,
					queryOtherBillVoucher(billType, orgId, periodId, entity2BillIdsMap, apBusSrcBill2BillIdsMap));
		}

		return results;
	}

	/**
	 * 解析源单据ID字符串，去除空格及无效数据
	 * 
	 * @param srcbillidStr 源单据ID字符串
	 * @return 解析后的源单据ID列表
	 */
	private List<Long> parseSrcBillIds(String srcbillidStr) {
		// Example: " 101@0@abc@202 " splits into " 101", "0", "abc", "202 ". "0" is skipped, "abc"
		// fails to parse and is logged, and the result is [101, 202]. An empty or null input gives
		// an empty list.
		List<Long> result = new ArrayList<>(4);
		if (StringUtils.isEmpty(srcbillidStr)) {
			return result;
		}

		String[] parts = srcbillidStr.split("@");
		for (String part : parts) {
			String trimmed = part.trim();
			// Blank parts come from repeated "@" separators, as in "5@@6".
			if (!StringUtils.isEmpty(trimmed) && !"0".equals(trimmed)) {
				try {
					Long val = Long.valueOf(trimmed);
					// This catches spellings of zero that are not literally "0", such as "00" or
					// "-0", which still parse to 0.
					if (val != 0L) {
						result.add(val);
					}
				} catch (NumberFormatException e) {
					logger.warn("Invalid srcbillid segment: " + trimmed);
				}
			}
		}
		return result;
	}

	/**
	 * 通过凭证分录ID查询凭证数据
	 * 
	 * @param billType 对账单类型
	 * @param voucherEntryIds 凭证分录ID集合
	 * @param voucherEntry2BillIdsMap 凭证分录与业务单据ID映射
	 * @return 凭证数据集
	 */
	private DataSet queryVoucherByEntryIds(String billType,
			Set<Long> voucherEntryIds,
			Map<Long, Set<Long>> voucherEntry2BillIdsMap) {
		// Filtering on entries.id returns one row per matching entry, so a voucher with two
		// requested entries yields two rows. The duplicates that can follow are removed later by
		// distinct in buildAndCacheResult.
		QFilter filter = new QFilter("entries.id", "in", voucherEntryIds);

		// The entity column gets billType, the requested bill type, not gl_voucher.
		DataSetBuilder builder = Algo.create(MaccFrmService.class.getName()).createDataSetBuilder(ROW_META);

		try (DataSet ds = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(), GL_VOUCHER,
				"id,entries.id as entryid", new QFilter[] { filter }, null)) {
			for (Row row : ds) {
				Long voucherId = row.getLong("id");
				Long entryId = row.getLong("entryid");
				// Each entry fans out to every fee bill that referenced it; for example, entry 7
				// mapped to {1, 2} under voucher 50 gives rows (billType, 50, 1) and (billType,
				// 50, 2).
				Set<Long> sourceBillIds = voucherEntry2BillIdsMap.get(entryId);
				if (sourceBillIds != null && !sourceBillIds.isEmpty()) {
					for (Long sourceBillId : sourceBillIds) {
						builder.append(new Object[] { billType, voucherId, sourceBillId });
					}
				}
			}
		}

		return builder.build();
	}

	// endregion mfgfeebill

	/**
	 * 处理 sca_matalloc 单据的凭证关联关系
	 * 
	 * @param orgId 组织ID
	 * @param periodId 期间ID
	 * @param billType 业务单据类型
	 * @param billIds 业务单据ID集合
	 * @return 关联关系
	 */
	// region scaMatAllocProcess
	private List<DataSet> processScaMatAlloc(Long orgId, Long periodId, String billType, Set<Long> billIds) {
		// Runs in two stages. Bills that already carry a voucher number are matched directly on
		// gl_voucher.billno. The others go from the material-use source entry to cost-record
		// subentities in the same org and period, and then through ai_daptracker to their
		// vouchers.
		logger.info("processScaMatAlloc billIds.size:" + billIds.size());

		List<DataSet> results = new ArrayList<>(4);

		// 复制billIds，避免修改原始集合
		Set<Long> remainBillIds = new HashSet<>(billIds);

		// 先找出已有凭证编号的单据
		Set<String> voucherNums = new HashSet<>(16);
		// Maps each voucher number to every alloc bill that carries it, so one voucher can link to
		// several bills.
		Map<String, Set<Long>> voucherNum2MatAllocIdsMap = new HashMap<>(16);
		QFilter filter = new QFilter("id", "in", billIds);
		try (DataSet vchDS = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(), "sca_matalloc",
				"id,vouchernum", new QFilter[] { filter }, null)) {
			for (Row row : vchDS) {
				Long id = row.getLong("id");
				String vouchernum = row.getString("vouchernum");
				if (StringUtils.isNotEmpty(vouchernum)) {
					voucherNums.add(vouchernum);
					voucherNum2MatAllocIdsMap.computeIfAbsent(vouchernum, k -> new HashSet<>(4)).add(id);
					// 从剩余集合中移除已处理的ID
					remainBillIds.remove(id);
				}
			}
		}

		// 查询凭证
		if (!voucherNums.isEmpty()) {
			DataSet vchResult = queryVoucherByBillNo(billType, voucherNums, voucherNum2MatAllocIdsMap);

			if (vchResult != null) {
				results.add(vchResult);
			}
		}

		// If every bill carried a voucher number, the cost-record queries are skipped.
		if (remainBillIds.isEmpty()) {
			return results;
		}

		// 查询成本记录
		Set<Long> allEntryIds = new HashSet<>(16);
		Map<Long, Set<Long>> entryId2MatAllocIdsMap = new HashMap<>(16);
		QFilter remainFilter = new QFilter("id", "in", remainBillIds);

		try (DataSet ds = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(), "sca_matalloc",
				"id,matusesrcbillentryid", new QFilter[] { remainFilter }, null)) {

			for (Row row : ds) {
				Long id = row.getLong("id");
				Long matusesrcbillentryid = row.getLong("matusesrcbillentryid");
				// A null or zero entry id means the bill has no source entry, so it cannot reach a
				// cost record.
				if (matusesrcbillentryid != null && matusesrcbillentryid != 0L) {
					allEntryIds.add(matusesrcbillentryid);
					entryId2MatAllocIdsMap.computeIfAbsent(matusesrcbillentryid, k -> new HashSet<>(4)).add(id);
				}
			}
		}

		if (allEntryIds.isEmpty()) {
			return results;
		}

		Set<Long> costRecordIds = new HashSet<>(16);
		Map<Long, Set<Long>> costRecord2MatAllocIdsMap = new HashMap<>(16);
		// Cost records are restricted to the requested costing org and period.
		QFilter costFilter = new QFilter("entry.bizbillentryid", "in", allEntryIds);
		costFilter.and("calorg", "=", orgId);
		costFilter.and("period", "=", periodId);

		try (DataSet costDS = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(),
				"cal_costrecord_subentity", "id,entry.bizbillentryid as bizbillentryid", new QFilter[] { costFilter },
				null)) {

			for (Row row : costDS) {
				Long costRecordId = row.getLong("id");
				Long bizbillentryid = row.getLong("bizbillentryid");
				// A cost record can hold several entries linked to different alloc bills, so the
				// bill ids are merged with addAll rather than replaced.
				Set<Long> matAllocIds = entryId2MatAllocIdsMap.get(bizbillentryid);
				if (matAllocIds != null && !matAllocIds.isEmpty()) {
					costRecordIds.add(costRecordId);
					costRecord2MatAllocIdsMap.computeIfAbsent(costRecordId, k -> new HashSet<>(4)).addAll(matAllocIds);
				}
			}
		}

		// Without matching cost records, only the voucher-number rows, if any, are returned.
		if (costRecordIds.isEmpty()) {
			return results;
		}

		logger.info("sca_costRecordIds.size:" + costRecordIds.size());

		// 查询成本记录的相关凭证
		Map<String, Set<Long>> entity2BillIdsMap = new HashMap<>(2);
		// Cost records are looked up in ai_daptracker under the entity name
		// cal_costrecord_subentity.
		entity2BillIdsMap.put("cal_costrecord_subentity", costRecordIds);

		collectDataSets(results,
				queryOtherBillVoucher(billType, orgId, periodId, entity2BillIdsMap, costRecord2MatAllocIdsMap));

		return results;
	}

	// endregion scaMatAllocProcess

	// region acaMatAllocProcess
	/**
	 * 处理 aca_matalloc 单据的凭证关联关系
	 * 
	 * @param orgId 组织ID
	 * @param periodId 期间ID
	 * @param billType 业务单据类型
	 * @param billIds 业务单据ID集合
	 * @return 关联关系
	 */
	private List<DataSet> processAcaMatAlloc(Long orgId, Long periodId, String billType, Set<Long> billIds) {
		// Follows the same two stages as processScaMatAlloc, but the second stage splits the
		// remaining bills by their merge flag to find the entry ids that cost records reference.
		logger.info("processAcaMatAlloc billIds.size:" + billIds.size());

		List<DataSet> results = new ArrayList<>(4);

		// 复制billIds，避免修改原始集合
		Set<Long> remainBillIds = new HashSet<>(billIds);

		// 先找出已有凭证编号的单据
		Set<String> voucherNums = new HashSet<>(16);
		Map<String, Set<Long>> voucherNum2MatAllocIdsMap = new HashMap<>(16);
		// Queries all requested bills, not only remaining ones; remainBillIds is then reduced for
		// the later stages.
		QFilter vchFilter = new QFilter("id", "in", billIds);
		try (DataSet vchDS = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(), "aca_matalloc",
				"id,vouchernum", new QFilter[] { vchFilter }, null)) {
			for (Row row : vchDS) {
				Long id = row.getLong("id");
				String vouchernum = row.getString("vouchernum");
				if (StringUtils.isNotEmpty(vouchernum)) {
					voucherNums.add(vouchernum);
					voucherNum2MatAllocIdsMap.computeIfAbsent(vouchernum, k -> new HashSet<>(4)).add(id);
					// 从剩余集合中移除已处理的ID
					remainBillIds.remove(id);
				}
			}
		}

		// 查询凭证
		if (!voucherNums.isEmpty()) {
			DataSet vchResult = queryVoucherByBillNo(billType, voucherNums, voucherNum2MatAllocIdsMap);

			if (vchResult != null) {
				results.add(vchResult);
			}
		}

		if (remainBillIds.isEmpty()) {
			// 如果没有剩余的billIds，直接返回已构建的结果
			return results;
		}

		// 分别取出非合并与合并单据对应的分录ID
		Set<Long> allEntryIds = new HashSet<>(16);
		Map<Long, Set<Long>> entryId2MatAllocIdsMap = new HashMap<>(16);
		QFilter nonMergeFilter = new QFilter("id", "in", remainBillIds);
		// Non-merged bills refer to their source through matusesrcbillentryid.
		nonMergeFilter.and("merge", "=", false);
		try (DataSet nonMergeDS = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(), "aca_matalloc",
				"id,matusesrcbillentryid", new QFilter[] { nonMergeFilter }, null)) {
			for (Row row : nonMergeDS) {
				Long id = row.getLong("id");
				Long matusesrcbillentryid = row.getLong("matusesrcbillentryid");
				if (matusesrcbillentryid != null && matusesrcbillentryid != 0L) {
					allEntryIds.add(matusesrcbillentryid);
					entryId2MatAllocIdsMap.computeIfAbsent(matusesrcbillentryid, k -> new HashSet<>(4)).add(id);
				}
			}
		}

		QFilter mergeFilter = new QFilter("id", "in", remainBillIds);
		// Merged bills refer to sources through the srcmergeentry collection, so one bill may
		// return several rows, each adding one more id under the same bill.
		mergeFilter.and("merge", "=", true);
		try (DataSet mergeDS = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(), "aca_matalloc",
				"id,srcmergeentry.srcmermatcollid as srcmermatcollid", new QFilter[] { mergeFilter }, null)) {
			for (Row row : mergeDS) {
				Long id = row.getLong("id");
				Long srcmermatcollid = row.getLong("srcmermatcollid");
				if (srcmermatcollid != null && srcmermatcollid != 0L) {
					// Both kinds of id go into one set and are matched against the same
					// cost-record entry field below.
					allEntryIds.add(srcmermatcollid);
					entryId2MatAllocIdsMap.computeIfAbsent(srcmermatcollid, k -> new HashSet<>(4)).add(id);
				}
			}
		}

		if (allEntryIds.isEmpty()) {
			return results;
		}

		Set<Long> costRecordIds = new HashSet<>(16);
		Map<Long, Set<Long>> costRecord2MatAllocIdsMap = new HashMap<>(16);
		// Both merged and non-merged ids are matched against entry.bizbillentryid, within the
		// requested org and period.
		QFilter costFilter = new QFilter("entry.bizbillentryid", "in", allEntryIds);
		costFilter.and("calorg", "=", orgId);
		costFilter.and("period", "=", periodId);

		try (DataSet costDS = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(),
				"cal_costrecord_subentity", "id,entry.bizbillentryid as bizbillentryid", new QFilter[] { costFilter },
				null)) {

			for (Row row : costDS) {
				Long costRecordId = row.getLong("id");
				Long bizbillentryid = row.getLong("bizbillentryid");
				// As in the sca path, one cost record may gather bill ids from several of its
				// entries.
				Set<Long> matAllocIds = entryId2MatAllocIdsMap.get(bizbillentryid);
				if (matAllocIds != null && !matAllocIds.isEmpty()) {
					costRecordIds.add(costRecordId);
					costRecord2MatAllocIdsMap.computeIfAbsent(costRecordId, k -> new HashSet<>(4)).addAll(matAllocIds);
				}
			}
		}

		if (costRecordIds.isEmpty()) {
			return results;
		}

		logger.info("aca_costRecordIds.size:" + costRecordIds.size());

		// 查询成本记录的相关凭证
		Map<String, Set<Long>> entity2BillIdsMap = new HashMap<>(2);
		entity2BillIdsMap.put("cal_costrecord_subentity", costRecordIds);
		collectDataSets(results,
				queryOtherBillVoucher(billType, orgId, periodId, entity2BillIdsMap, costRecord2MatAllocIdsMap));

		return results;
	}

	// endregion acaMatAllocProcess

	// region vch
	/**
	 * 通过凭证ID反查关联的业务单据
	 * 
	 * @param orgId 组织ID
	 * @param periodId 期间ID
	 * @param billType 业务单据类型
	 * @param vchIds 凭证ID
	 * @return 关联关系
	 */
	private DataSet processVchIdsReverse(Long orgId, Long periodId, String billType, Set<Long> vchIds) {
		// Reads the tracker rows for the given vouchers, restricted to org, period and billtype.
		// The tracker's billtype becomes the entity column, and sourcebillid is copied as is, with
		// no reverse map involved.
		logger.info("processVchIdsReverse billType:" + billType + ", vchIds.size:" + vchIds.size());

		QFilter filter = new QFilter("voucherid", "in", vchIds);
		// 根据传入的组织、期间、单据类型过滤凭证与业务单据的关联关系
		filter.and("org", "=", orgId);
		filter.and("period", "=", periodId);
		filter.and("billtype", "=", billType);
		DataSetBuilder builder = Algo.create(MaccFrmService.class.getName()).createDataSetBuilder(ROW_META);
		try (DataSet ds = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(), AI_DAPTRACKER,
				"billtype as entity,sourcebillid,voucherid", new QFilter[] { filter }, null)) {
			for (Row row : ds) {
				builder.append(new Object[] { row.getString("entity"), row.getLong("voucherid"),
						row.getLong("sourcebillid") });
			}
		}

		return builder.build();
	}
	// endregion vch

	// region querys
	/**
	 * 通过凭证单据编号查询凭证记录
	 * 
	 * @param billType 对账单据类型
	 * @param voucherNums 凭证单据编号集合
	 * @param voucherNum2MatAllocIdsMap 凭证编号与业务单据ID映射
	 * @return 凭证记录
	 */
	private DataSet queryVoucherByBillNo(String billType,
			Set<String> voucherNums,
			Map<String, Set<Long>> voucherNum2MatAllocIdsMap) {
		// Matches vouchers on billno only. Each voucher row fans out to every alloc bill that
		// recorded that number, with billType as the entity.
		QFilter filter = new QFilter("billno", "in", voucherNums);

		DataSetBuilder builder = Algo.create(MaccFrmService.class.getName()).createDataSetBuilder(ROW_META);

		try (DataSet ds = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(), GL_VOUCHER, "id,billno",
				new QFilter[] { filter }, null)) {
			for (Row row : ds) {
				Long voucherId = row.getLong("id");
				String billno = row.getString("billno");
				// A voucher number not present in the map adds no rows.
				Set<Long> matAllocIds = voucherNum2MatAllocIdsMap.get(billno);
				if (matAllocIds != null && !matAllocIds.isEmpty()) {
					for (Long matAllocId : matAllocIds) {
						builder.append(new Object[] { billType, voucherId, matAllocId });
					}
				}
			}
		}

		return builder.build();
	}

	/**
	 * 通过其他业务数据集合ID集合查询对账单关联的凭证
	 * 
	 * @param billType 对账单据类型
	 * @param orgId 组织ID
	 * @param periodId 期间
	 * @param entity2BillIdsMap 其他业务数据集合实体与ID映射
	 * @param otherBill2calBillIdsMap 其他业务数据集合ID与成本计算单据映射
	 * @return 凭证记录
	 */
	private List<DataSet> queryOtherBillVoucher(String billType,
			Long orgId,
			Long periodId,
			Map<String, Set<Long>> entity2BillIdsMap,
			Map<Long, Set<Long>> otherBill2calBillIdsMap) {
		// Builds one DataSet per entity key. Tracker rows are filtered by sourcebillid, billtype
		// equal to that key, org and period, then mapped back through otherBill2calBillIdsMap.
		// Example: cost record 900 mapped to {11, 12} with tracker row (900, 55) gives (billType,
		// 55, 11) and (billType, 55, 12).
		logger.info("queryOtherBillVoucher entity2BillIdsMap.keys:" + entity2BillIdsMap.keySet());
		List<DataSet> results = new ArrayList<>(4);

		for (Map.Entry<String, Set<Long>> entry : entity2BillIdsMap.entrySet()) {
			String entityType = entry.getKey();
			Set<Long> entityBillIds = entry.getValue();

			// An entity with no ids adds no DataSet at all.
			if (entityBillIds == null || entityBillIds.isEmpty()) {
				continue;
			}

			QFilter filter = new QFilter("sourcebillid", "in", entityBillIds);
			// 根据传入的组织、期间、单据类型过滤凭证与业务单据的关联关系
			filter.and("billtype", "=", entityType);
			filter.and("org", "=", orgId);
			filter.and("period", "=", periodId);
			DataSetBuilder builder = Algo.create(MaccFrmService.class.getName()).createDataSetBuilder(ROW_META);
			try (DataSet ds = QueryServiceHelper.queryDataSet(MaccFrmService.class.getName(), AI_DAPTRACKER,
					"sourcebillid,voucherid", new QFilter[] { filter }, null)) {
				for (Row row : ds) {
					Long sourcebillid = row.getLong("sourcebillid");
					Long voucherid = row.getLong("voucherid");
					// The reverse map is keyed by id only, not by entity, which is why callers
					// pass one entity per call.
					Set<Long> calBillIds = otherBill2calBillIdsMap.get(sourcebillid);
					if (calBillIds != null && !calBillIds.isEmpty()) {
						for (Long calBillId : calBillIds) {
							builder.append(new Object[] { billType, voucherid, calBillId });
						}
					}
				}
			}
			// A DataSet is added even when no rows were appended, giving an empty part in the
			// union.
			results.add(builder.build());
		}

		return results;
	}
	// endregion querys

	/**
	 * 构建查询并缓存
	 * 
	 * @param resultSets 查询结果
	 * @param cacheTimeout 缓存过期时间（秒）
	 * @return 缓存id
	 */
	private Set<String> buildAndCacheResult(List<DataSet> resultSets, int cacheTimeout) {
		// This happens when there were no voucher ids and the bill type was unsupported.
		if (resultSets.isEmpty()) {
			return getEmptyDataSetCacheId();
		}

		// Unions the parts in list order; this relies on every part having been built from
		// ROW_META.
		DataSet result = resultSets.get(0);
		for (int i = 1; i < resultSets.size(); i++) {
			result = result.union(resultSets.get(i));
		}
		// The select keeps the three output columns, and distinct removes duplicates created by
		// fan-out, such as one voucher with two matched entries linking to the same bill.
		result = result.select(new String[] { "entity as entity", "voucherid as voucherid",
				"sourcebillid as sourcebillid" }).distinct();
		CacheHint cacheHint = new CacheHint();
		cacheHint.setTimeout(cacheTimeout, TimeUnit.SECONDS);
		// Caching stores the data under an id for the timeout; the caller reads the rows through
		// that id.
		CachedDataSet cached = result.cache(cacheHint);

		// Collections.singleton returns an immutable one-element set.
		return Collections.singleton(cached.getCacheId());
	}

	/**
	 * 获取空数据集的缓存ID
	 */
	private Set<String> getEmptyDataSetCacheId() {
		// Builds a zero-row DataSet through the same select and distinct as the normal path, so an
		// empty reply has the same columns as a filled one.
		DataSetBuilder emptyBuilder = Algo.create(MaccFrmService.class.getName()).createDataSetBuilder(ROW_META);
		DataSet emptyDS = emptyBuilder.build()
				.select(new String[] { "entity as entity", "voucherid as voucherid", "sourcebillid as sourcebillid" })
				.distinct();
		CacheHint cacheHint = new CacheHint();
		cacheHint.setTimeout(DEFAULT_CACHE_TIMEOUT, TimeUnit.SECONDS);
		CachedDataSet cached = emptyDS.cache(cacheHint);
		return Collections.singleton(cached.getCacheId());
	}

	/**
	 * 收集非空的数据集到结果列表中
	 * 
	 * @param target 结果列表
	 * @param source 要收集的数据集列表
	 */
	private void collectDataSets(List<DataSet> target, List<DataSet> source) {
		// A null or empty source is ignored, so callers can pass query results without checking
		// them first.
		if (source != null && !source.isEmpty()) {
			target.addAll(source);
		}
	}

}
