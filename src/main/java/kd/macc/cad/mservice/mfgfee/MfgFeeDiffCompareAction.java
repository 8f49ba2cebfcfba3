/*
 * Derives offsetting fee bills for cost accounts listed for elimination in the context. It first
 * tags in-memory bills with their group or corporate cost account, then pools them with the
 * zero-amount bills and the stored SYS and CONFIG bills of the same org, app, accounts, periods
 * and cost centres. For each eliminated account it sums the stored bills of other accounts that
 * point at it through the group or corporate account field. Each summed amount is negated into a
 * new GROUP bill, modelled on the pooled bill with the same key, and appended to the context's
 * bill list for later steps.
 */
package kd.macc.cad.mservice.mfgfee;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <p>Title: 差异金额核减差异金额生成处理</p>
 */
public class MfgFeeDiffCompareAction extends AbstractMfgFeeAction {

	private static final Log logger = LogFactory.getLog(MfgFeeDiffCompareAction.class);

	/**
	 * Stored bills are loaded with only these properties, and saveBillList copies fields such as
	 * manuorg, bookdate and srcsys from the pooled bill that represents a key, so a field copied
	 * there but absent here would not be loaded for stored bills.
	 */
	private static String SELECT_FIELDS = "grpcostacccount,cropcostaccount,org,costaccount,manuorg,allocmold,period,costcenter,"
			+ "expenseitem,totalamount,currency,productgroup,costobject,bookdate"
			+ ",outsourcetype,srcbilltype,srcbillid,srcbillentryid,voucherentry,createtime,sourcetype,appnum,projectnumber,"
			+ "tracknumber,lot,srcsys,mulsrcsys,srcbilltype";

	@Override
	protected void doExecute() {
		// The background parameter defaults to "true"; any other value turns the whole step off
		// and leaves the context bills untouched.
		String bgParam = CadBgParamUtils.getCadBgParamForString("mfgFeeDiffCompare", "true");
		if (!"true".equals(bgParam)) {
			return;
		}
		logger.info("实际费用归集-差量生成实际费用归集开始");
		// 补组织或集团科目
		Map<Long, String> groupOrCropCostAccountMap = getMfgFeeContext().getGroupOrCropCostAccountMap();
		List<DynamicObject> mfgFeeBills = getMfgFeeContext().getMfgFeeBills();
		if (!CadEmptyUtils.isEmpty(mfgFeeBills) && !CadEmptyUtils.isEmpty(groupOrCropCostAccountMap)) {
			for (DynamicObject mfgFeeBill : mfgFeeBills) {
				// A cost account mapped to "group" fills the group account and group org; every
				// other account, including one absent from the map, is recorded as the corporate
				// account.
				if ("group".equals(groupOrCropCostAccountMap.get(mfgFeeBill.getLong("costaccount")))) {
					mfgFeeBill.set("grpcostacccount_id", mfgFeeBill.getLong("costaccount"));
					mfgFeeBill.set("grporg_id", mfgFeeBill.get("org.id"));
				} else {
					mfgFeeBill.set("cropcostaccount_id", mfgFeeBill.getLong("costaccount"));
				}
			}
		}

		List<DynamicObject> mfgFeeZeroBills = getMfgFeeContext().getMfgFeeZeroBills();
		List<DynamicObject> groupMfgFeeBills = new ArrayList<>();
		List<DynamicObject> saveBillList = new ArrayList<>();
		// groupMfgFeeBills is a separate list, so bills appended to the context later in this step
		// do not join the pool scanned for each eliminated account.
		groupMfgFeeBills.addAll(mfgFeeBills);
		groupMfgFeeBills.addAll(mfgFeeZeroBills);
		MfgFeeArgs mfgFeeArgs = getMfgFeeContext().getMfgFeeArgs();
		long orgId = mfgFeeArgs.getAccountOrgId();
		Set<Long> costAccountIds = mfgFeeArgs.getCostAccountIds();
		List<Long> costCenterIds = mfgFeeArgs.getCostCenterIds();
		String appNum = mfgFeeArgs.getAppNum();
		Map<Long, Long> costAccountPeriodMap = mfgFeeArgs.getCostAccountPeriodMap();
		Map<Long, List<Long>> groupCorpMapperMap = getMfgFeeContext().getGroupCorpMapperMap();
		List<Long> eliminPriceList = getMfgFeeContext().getEliminPriceList();
		// 查询现存的费用单
		QFilter qf = new QFilter("org", "=", orgId);
		qf.and("appnum", "=", appNum);
		// Only SYS and CONFIG bills are loaded, so earlier GROUP results never feed back into the
		// pool.
		qf.and("sourcetype", "in", new String[] { "SYS", "CONFIG" });
		qf.and("costaccount", "in", costAccountIds);
		qf.and("period", "in", costAccountPeriodMap.values());
		qf.and("costcenter", "in", costCenterIds);
		DynamicObject[] existMfgFeeBills = BusinessDataServiceHelper.load("cad_mfgfeebill", SELECT_FIELDS,
				new QFilter[] { qf });

		if (!CadEmptyUtils.isEmpty(existMfgFeeBills)) {
			groupMfgFeeBills.addAll(Arrays.asList(existMfgFeeBills));
		}
		// With nothing pooled there is no bill to model new bills on, so the step ends early.
		if (CadEmptyUtils.isEmpty(groupMfgFeeBills)) {
			return;
		}
		// 获取要核减的成本账户的汇总数据
		if (!CadEmptyUtils.isEmpty(eliminPriceList) && !CadEmptyUtils.isEmpty(groupCorpMapperMap)) {
			// 删除已生成的差异金额生成单据
			QFilter filter5 = new QFilter("costaccount", "in", eliminPriceList);
			filter5.and("sourcetype", "=", "GROUP");
			filter5.and("org", "=", orgId);
			filter5.and("appnum", "=", appNum);
			filter5.and("period", "in", costAccountPeriodMap.values());
			// Prior GROUP bills of the eliminated accounts for these periods are removed before
			// new offsets are derived, so old offsets do not stay stored beside the ones built
			// now.
			DeleteServiceHelper.delete("cad_mfgfeebill", new QFilter[] { filter5 });
			// 查询分配标准的分配维度
			DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("sca_mfgfeeallocstdnew",
					"allocdim", new QFilter[] { new QFilter("org", "=", Long.valueOf(orgId)) });
			Set<String> allocDims = new HashSet<>();
			// Each allocation standard stores its dimensions as one comma-separated string; when
			// the org has no standard the set stays empty and keys hold only expense item, cost
			// centre and allocation mode.
			if (!dynamicObjectCollection.isEmpty()) {
				Set<String> allocDimStrs = dynamicObjectCollection.stream()
						.map(x -> x.getString("allocdim")).collect(Collectors.toSet());
				allocDims = getAllocDims(allocDimStrs);
			}
			for (Long costAccountId : eliminPriceList) {
				List<DynamicObject> costaccountList = groupMfgFeeBills.stream()
						.filter(x -> costAccountId.equals(x.getLong("costaccount.id"))).collect(Collectors.toList());
				if (CadEmptyUtils.isEmpty(costaccountList)) {
					continue;
				}
				Map<String, DynamicObject> costAccountHashMap = Maps.newHashMapWithExpectedSize(10);
				// 按费用项目、成本中心、分配方式和分配维度组成键
				for (DynamicObject dynamicObject : costaccountList) {
					String allocDimKey = getAllocDimKey(dynamicObject, allocDims, ".id");
					// Bills sharing a key overwrite each other, so the last one in pool order
					// (context bills, zero bills, then stored bills) becomes the template for that
					// key.
					costAccountHashMap
							.put(dynamicObject.getString("expenseitem.id") + "_" + dynamicObject.getString("costcenter.id")
									+ "_" + dynamicObject.getString("allocmold") + allocDimKey, dynamicObject);
				}
				// 获取要核减的附属账户的汇总数据
				QFilter ft = new QFilter("period", "in", costAccountPeriodMap.values());
				ft.and("appnum", "=", appNum);
				ft.and("costcenter", "in", costCenterIds);
				// Excluding the account itself while matching it as group or corporate account
				// selects the bills of linked accounts booked into it; the two filters are joined
				// with AND, so the OR applies only between the two account fields.
				ft.and("costaccount", "!=", costAccountId);
				// 集团账本维度，附属账本维度
				QFilter qFilter = new QFilter("grpcostacccount", "in", costAccountId);
				qFilter.or(new QFilter("cropcostaccount", "in", costAccountId));
				DynamicObjectCollection corpDynamicObjectCollection = QueryServiceHelper.query("cad_mfgfeebill",
						"id,grpcostacccount,cropcostaccount,allocmold,costcenter,expenseitem,totalamount,projectnumber,tracknumber,lot",
						new QFilter[] { ft, qFilter });
				List<DynamicObject> corpDynList = new ArrayList<>();
				if (!CadEmptyUtils.isEmpty(corpDynamicObjectCollection)) {
					for (DynamicObject dynamicObject : corpDynamicObjectCollection) {
						corpDynList.add(dynamicObject);
					}
				}
				// The lambda below needs an effectively final copy of the dimensions.
				Set<String> finalAllocDims = allocDims;
				// Amounts are summed per key in the same shape as costAccountHashMap, e.g. rows of
				// 100 and 50 under the same item, centre, mode and dimensions give 150 for that
				// key.
				Map<String, BigDecimal> corpDynMap = corpDynList.stream()
						.collect(Collectors.groupingBy(
								x -> x.getString("expenseitem") + "_" + x.getString("costcenter") + "_"
										+ x.getString("allocmold") + getAllocDimKey(x, finalAllocDims, ""),
								Collectors.reducing(BigDecimal.ZERO, x -> x.getBigDecimal("totalamount"),
										BigDecimal::add)));
				// saveBillList is shared across eliminated accounts, so it accumulates the bills
				// of every account.
				saveBillList(costAccountHashMap, corpDynMap, groupOrCropCostAccountMap, saveBillList);
			}
		}
		logger.info("实际费用归集-差量生成实际费用归集结束");
	}

	/**
	 * Splits each comma-separated string and unions the non-empty parts, so "a,,b" and "b"
	 * together give {a, b}; empty input yields an empty set.
	 */
	private static Set<String> getAllocDims(Set<String> allocDimStrs) {
		Set<String> allocDims = Sets.newHashSetWithExpectedSize(10);
		if (CadEmptyUtils.isEmpty(allocDimStrs)) {
			return allocDims;
		}
		for (String allocDimStr : allocDimStrs) {
			String[] allocDimArr = allocDimStr.split(",");
			for (String dim : allocDimArr) {
				if (!StringUtils.isEmpty(dim)) {
					allocDims.add(dim);
				}
			}
		}
		return allocDims;
	}

	/**
	 * "_" plus the value of each allocation dimension. "lot" is read as a plain field; the other
	 * dimensions are base data, so their id is read: through idSuffix ".id" on a loaded bill, as
	 * the field itself on a query row. An empty one gives 0 either way, so both keys meet.
	 */
	private static String getAllocDimKey(DynamicObject row, Set<String> allocDims, String idSuffix) {
		StringBuilder key = new StringBuilder();
		for (String allocDim : allocDims) {
			key.append("_").append("lot".equals(allocDim) ? row.getString(allocDim) : String.valueOf(row.getLong(allocDim + idSuffix)));
		}
		return key.toString();
	}

	// 生成差异金额生成单据
	private void saveBillList(Map<String, DynamicObject> costAccountHashMap, Map<String, BigDecimal> corpDynMap,
			Map<Long, String> groupOrCropCostAccountMap, List<DynamicObject> saveBillList) {
		if (!CadEmptyUtils.isEmpty(costAccountHashMap)) {
			// startIndex marks where this call's bills begin, so only they are added to the
			// context list; bills from earlier accounts were already added by earlier calls.
			int startIndex = saveBillList.size();
			for (Map.Entry<String, DynamicObject> entry : costAccountHashMap.entrySet()) {
				// Keys present only in the pool, with no linked-account amount, produce no bill.
				if (!corpDynMap.containsKey(entry.getKey())) {
					continue;
				}
				// 生成单据需要把附属账本的汇总金额取反
				BigDecimal subtract = BigDecimal.ZERO.subtract(corpDynMap.get(entry.getKey()));
				// BigDecimal.equals compares scale, so a zero with scale 10 fails the first test
				// and is caught by its string form "0E-10"; a zero offset makes no bill.
				if (BigDecimal.ZERO.equals(subtract) || subtract == null
						|| "0E-10".equals(subtract.toString())) {
					continue;
				}
				DynamicObject finishCostData = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
				finishCostData.set("org_id", entry.getValue().get("org.id"));
				finishCostData.set("costaccount_id", entry.getValue().getLong("costaccount.id"));
				finishCostData.set("manuorg_id", entry.getValue().get("manuorg.id"));
				finishCostData.set("period", entry.getValue().get("period"));
				finishCostData.set("bookdate", entry.getValue().get("bookdate"));
				finishCostData.set("allocmold", entry.getValue().get("allocmold"));
				finishCostData.set("costcenter", entry.getValue().get("costcenter"));
				finishCostData.set("expenseitem", entry.getValue().get("expenseitem"));
				finishCostData.set("costobject", entry.getValue().get("costobject"));
				finishCostData.set("currency", entry.getValue().get("currency"));
				finishCostData.set("totalamount", subtract);
				finishCostData.set("productgroup", entry.getValue().get("productgroup"));
				finishCostData.set("appnum", entry.getValue().get("appnum"));
				finishCostData.set("outsourcetype", entry.getValue().get("outsourcetype"));
				// GROUP marks generated bills and matches the delete filter in doExecute, so the
				// next run removes them.
				finishCostData.set("sourcetype", "GROUP");
				finishCostData.set("billstatus", "C");
				finishCostData.set("srcbilltype", entry.getValue().get("srcbilltype"));

				// The template's source system becomes the single entry of the multi-select
				// source-system collection.
				DynamicObjectCollection mulSrcSys = finishCostData.getDynamicObjectCollection("mulsrcsys");
				DynamicObject srcSys = mulSrcSys.addNew();
				srcSys.set("fbasedataid", entry.getValue().getString("srcsys.id"));

				// Same group or corporate rule as applied to the context bills in doExecute.
				if ("group".equals(groupOrCropCostAccountMap.get(entry.getValue().getLong("costaccount.id")))) {
					finishCostData.set("grpcostacccount_id", entry.getValue().getLong("costaccount.id"));
					finishCostData.set("grporg_id", entry.getValue().get("org.id"));
				} else {
					finishCostData.set("cropcostaccount_id", entry.getValue().getLong("costaccount.id"));
				}
				saveBillList.add(finishCostData);
			}
			getMfgFeeContext().getMfgFeeBills().addAll(saveBillList.subList(startIndex, saveBillList.size()));

		}

	}

}
