/*
 * Splits the amount and base quantity of material cost-center allocation bills across beneficiary
 * cost centers in proportion to standard values. The entry point wraps doMatCostcenterAlloc, which
 * loads the bills, can swap in cost drivers passed in params, gathers maintained, non-maintained
 * and composite standard values, joins them to the bills, filters by profit center when the cost
 * account needs it, and records error messages for bills that cannot be split. Per-bill rounding
 * is done by MatCostcenterAllocFunction. allocResultSave then, inside a new transaction, deletes
 * each bill's old entries, updates its status and inserts the new entries. Messages are gathered
 * in the result's "errorMsg" list as a type code, a cost center id and text.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.mfgfee.alloc.function.ProfitCenterFilterFunction;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.mservice.api.MatCostcenterAllocService;

/**
 * 材料成本中心分配
 *
 */
public class MatCostcenterAllocServiceImpl implements MatCostcenterAllocService {

    /**
     * Columns taken from the standard-value side of every join: beneficiary cost center, standard
     * value and unit.
     */
    public static final String[] BENEF_COLUMNS = new String[] {"benefcostcenter", "value", "unit"};
    /**
     * Bill columns carried through allocation; billno and costdrivername fill error texts, while
     * baseqty and amount are the totals being split.
     */
    public static final String[] ALLOC_COLUMNS = new String[] {"id", "billno", "costdriver", "costdrivername",
        "costcenter", "costcentername", "profitcenter", "matprecision", "baseqty", "amount"};
    private static final Log logger = LogFactory.getLog(MatCostcenterAllocServiceImpl.class);
    /**
     * 按照Id集合更新单据分配状态
     */
    public static final String BILL_UPDATE_ALLOC_SQL =
        "update t_cad_costcenteralloc set fallocstatus=?,fbillstatus=?,falloctype='1',falloctor=?,fallocatedate=? where fid in ";
    /**
     * 插入单据分录表
     */
    public static final String INSERT_BILL_ALLOC_DETAIL =
        "insert into t_cad_ccallocentry(fid,fentryid,fbenefcostcenterid,fallocamount,fallocqty,fallocvalue,fseq)"
            + " values(?,?,?,?,?,?,?)";
    /**
     * 删除分录数据
     */
    public static final String DELETE_BILL_ALLOC_DETAIL = "delete from t_cad_ccallocentry  where fid in ";
    /**
     * Bound as cost driver id, then bill id, matching the arrays built in allocResultSave.
     */
    public static final String UPDATE_BILL_COSTDRIVER =
        "update t_cad_costcenteralloc set fcostdriverid=? where fid = ?";

    /**
     * Success sets "status" to "1" even when only error messages were collected; any exception
     * replaces the map with one holding only status "0", so collected messages are dropped.
     */
    @Override
    public Map<String, Object> matCostcenterAlloc(Long orgId, Long costaccountId, Long periodId, List<Long> allocIds,
        Map<String, Object> params) {
        Map<String, Object> result = null;
        // 核算账簿类型
        Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costaccountId);
        try {
            logger.error("材料成本中心分配");
            result = doMatCostcenterAlloc(orgId, costaccountId, periodId, allocIds, groupCostaccountType, params);
            result.put("status", "1");
        } catch (Exception ex) {
            logger.error("材料成本中心分配发生异常", ex);
            result = new HashMap<>(0);
            result.put("status", "0");
        }
        return result;
    }

    /**
     * Always returns a map holding the "errorMsg" list; it returns early without writing anything
     * when composite values fail or no row is left to allocate.
     */
    public Map<String, Object> doMatCostcenterAlloc(Long orgId, Long costaccountId, Long periodId, List<Long> allocIds,
        Tuple2<Boolean, String> groupCostaccountType, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(10);
        List<Object[]> errorMsgs = new ArrayList<>(10);
        result.put("errorMsg", errorMsgs);
        // Falls back to two decimals when no amount precision is found for the cost account.
        Integer amtprecision = CurrencyHelper.getAmtprecision(costaccountId);
        if (amtprecision == null) {
            amtprecision = 2;
        }
        QFilter idfilter = new QFilter("id", "in", allocIds);
        DataSet allocBills = QueryServiceHelper.queryDataSet("cad_costcenteralloc", "cad_costcenteralloc",
            "id,billno,costcenter,costdriver,costdriver.name costdrivername,costcenter.name costcentername"
                + ",profitcenter,baseunit.precision matprecision,baseqty,amount",
            idfilter.toArray(), null);
        // From here on, costdriver and costdrivername may hold the override from params instead of
        // the stored driver.
        allocBills = dealCostdriver(allocBills, params);
        Set<Long> costDriverIds = new HashSet<>(10);
        // Iterates a copy so that allocBills stays usable for the later joins.
        allocBills.copy().forEach(s -> costDriverIds.add(s.getLong("costdriver")));

        // 1.获取分配标准值
        // 复合成本动因提示
        String complexDiyNestTips = null;
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        mfgfeeAllocHelper.setSaveCalcReport(false);
        // 非维护标准值方式
        DataSet stdValueNotDiy = mfgfeeAllocHelper.getStdValueNotDiy(orgId, costaccountId, periodId, "aca",
                costDriverIds, false, 0L, groupCostaccountType);
        // 维护标准值方式
        DataSet stdValueDiy = mfgfeeAllocHelper.getStdValueDiy(orgId, costaccountId, periodId, "aca",
                costDriverIds, false, 0L, groupCostaccountType);

        // 复合动因
        try {
            DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costaccountId, periodId,
                    "aca", new ArrayList<>(costDriverIds), "COSTCENTER", false, false, 0L, groupCostaccountType);
            // Adds a unit column set to 0 so the composite rows can be unioned with the maintained
            // standard values.
            if (complexDs != null) {
                complexDs = complexDs.addField("0", "unit");
                stdValueDiy = DataSetUtils.union(complexDs, stdValueDiy);
            }

            DataSet complexNotDiyDs = mfgfeeAllocHelper.getComplexValueNotDiy(orgId, costaccountId, periodId,
                    "aca", new ArrayList<>(costDriverIds), false, false, 0L, groupCostaccountType);
            if (complexNotDiyDs != null) {
                complexNotDiyDs = complexNotDiyDs.addField("0", "unit");
                stdValueNotDiy = DataSetUtils.union(complexNotDiyDs, stdValueNotDiy);
            }
        } catch (Exception e) {
            logger.error("复合成本动因无法获取分配标准值", e);
            complexDiyNestTips = ResManager.loadKDString("获取复合成本动因分配标准值失败。", "MatCostcenterAllocServiceImpl_0",
                "macc-cad-mservice", new Object[0]);
        }
        // A composite-driver failure stops the whole run with one type "6" message against cost
        // center 0, before any bill is touched.
        if (complexDiyNestTips != null) {
            errorMsgs.add(new Object[] {"6", 0L, complexDiyNestTips});
            return result;
        }

        // 2.分配标准值合并
        // 维护标准值按维度汇总
        stdValueDiy = stdValueDiy.executeSql(
            "select costdriver,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value " + "group by "
                + "costdriver,org,manuorg,costcenter,benefcostcenter,unit");
        // Fixes the column order so it matches the non-maintained set built below.
        stdValueDiy =
            stdValueDiy.select("costdriver,org,manuorg,costcenter,benefcostcenter,value,unit");
        // 非维护标准值方式受益成本中心取成本中心
        stdValueNotDiy = stdValueNotDiy.executeSql(
                "select costdriver,org,manuorg,costcenter,unit,sum(value) value " + "group by " + "costdriver,org,manuorg,costcenter,unit");
        // Non-maintained values have no beneficiary, so the cost center itself is used, in the
        // same column order as the maintained set.
        stdValueNotDiy = stdValueNotDiy.select("costdriver,org,manuorg,costcenter,value,unit,costcenter as benefcostcenter");
        // 3.分配标准值关联单据
        // 非维护标准值按动因关联
        DataSet billDs = allocBills.copy().select(new String[] {"id", "costdriver", "costcenter"});
        // Matched on cost driver only, so each bill with that driver receives every cost center
        // row of the driver.
        stdValueNotDiy = billDs.copy().join(stdValueNotDiy).on("costdriver", "costdriver")
                .select(new String[] {"id"}, BENEF_COLUMNS).finish();

        // 维护标准值按动因和成本中心关联
        DataSet diyResult = billDs.join(stdValueDiy, JoinType.INNER).on("costdriver", "costdriver")
                .on("costcenter", "costcenter").select(new String[] {"id"}, BENEF_COLUMNS).finish();
        // A bill can receive rows from both sources.
        DataSet allocResult = stdValueNotDiy.union(diyResult);
        // The left join keeps bills with no matching standard value; their benefcostcenter is
        // null, so the checks below can report them.
        allocResult = allocBills.leftJoin(allocResult).on("id", "id").select(ALLOC_COLUMNS, BENEF_COLUMNS).finish();

        // 4.筛选出利润中心
        boolean isProfitCenter = ProfitCenterHelper.isProfitCenterCostAccount(costaccountId);
        if (isProfitCenter) {
            // Runs before the totals are computed, so rows that the profit-center filter removes
            // do not count in totalvalue.
            allocResult = dealProfitCenterFilter(allocResult, orgId);
        }

        // 5.错误结果输出
        DataSet withoutStandard = allocResult.copy().filter("costdriver=0");
        getErrorMsgObj(withoutStandard, errorMsgs, "3",
            ResManager.loadKDString("单据编号%s未维护分配标准。", "MatCostcenterAllocServiceImpl_3", "macc-cad-mservice", new Object[0]),
            false);
        // Bills with a driver but no matched beneficiary are reported with the driver name.
        DataSet withqtyStandard = allocResult.copy().filter("costdriver>0 and benefcostcenter is null");
        getErrorMsgObj(withqtyStandard, errorMsgs, "3",
            ResManager.loadKDString("单据编号%1$s，分配标准“%2$s”未匹配到分配标准值。", "MatCostcenterAllocServiceImpl_4",
                "macc-cad-mservice", new Object[0]),
            true);
        // Sums value per bill; the inner join then puts that total on every row of the bill.
        DataSet totalnotprod = allocResult.copy().groupBy(new String[] {"id"}).sum("value", "totalvalue").finish();
        allocResult =
            allocResult.join(totalnotprod, JoinType.INNER).on("id", "id")
                .select(allocResult.getRowMeta().getFieldNames(), new String[] {"totalvalue"})
                .finish();
        // Bills whose values add up to zero would divide by zero below, so they are reported as
        // type "4".
        DataSet totalValueEuqalsZero = allocResult.copy().filter("totalvalue=0");
        getErrorMsgObj(totalValueEuqalsZero, errorMsgs, "4",
            ResManager.loadKDString("单据编号%1$s，分配标准“%2$s”分配标准值合计值等于0。", "MatCostcenterAllocServiceImpl_5",
                "macc-cad-mservice", new Object[0]),
            true);

        // Only rows with a nonzero total, a nonzero value and a beneficiary are kept; bills
        // already reported drop out here and are not saved.
        allocResult = allocResult.filter("totalvalue!=0 and value!=0 and benefcostcenter>0");
        if (allocResult.isEmpty()) {
            return result;
        }

        // 6.保存
        allocResult =
            allocResult.addField("amount*value/totalvalue", "allocamount").addField("baseqty*value/totalvalue",
                "allocqty").addField("0", "seq");
        // Example: amount 1000 and baseqty 50 with values 3 and 7 (total 10) give allocamounts 300
        // and 700 and allocqtys 15 and 35 before rounding; seq starts at 0 and is set by the
        // function.
        allocResult = allocResult.groupBy(new String[] {"id"}).reduceGroup(
            new MatCostcenterAllocFunction(allocResult.getRowMeta(), amtprecision));
        // Every delete, update and insert below runs in a transaction of its own, separate from
        // any caller's.
        try (TXHandle handler = TX.requiresNew()) {
            allocResultSave(allocResult, params);
        }

        return result;
    }

    /**
     * 更新结果到单据
     * 
     * @param allocResult
     * @param params
     */
    private void allocResultSave(DataSet allocResult, Map<String, Object> params) {
        // 更新单据,插入关联的分配结果数据
        Set<Long> sucIds = new HashSet<>(10);
        // 更新分配结果

        List<Object[]> entrys = new ArrayList<Object[]>();
        // Each row becomes one entry with a newly generated entry id; sucIds records which bills
        // received entries.
        for (Row row : allocResult) {
            entrys.add(new Object[] {row.getLong("id"), ID.genLongId(), row.getLong("benefcostcenter"),
                row.getBigDecimal("allocamount"), row.getDouble("allocqty"), row.getDouble("value"),
                row.getDouble("seq")});
            sucIds.add(row.getLong("id"));
        }
        if (sucIds.isEmpty()) {
            return;
        }
        // Defaults are status "2" with bill status "C"; a "status" in params overrides the first,
        // and any value other than "2" sets the bill status to "A".
        String status = "2";
        String billstatus = "C";
        if (params != null && params.get("status") != null) {
            status = params.get("status").toString();
        }

        if (!"2".equals(status)) {
            // 暂存为保存状态，提交为提交状态
            billstatus = "A";
        }

        Object[] date = new Object[] {status, billstatus, RequestContext.get().getCurrUserId(), new Date()};
        // Works in chunks of 1000 ids so each literal IN list stays bounded.
        List<List<Long>> splitIds = Lists.partition(new ArrayList<Long>(sucIds), 1000);
        for (List<Long> splitId : splitIds) {
            // Old entries are deleted before new ones are inserted, so a rerun replaces a bill's
            // entries instead of adding to them.
            String ids = setToSql(splitId);
            // 删除明细数据
            DB.execute(DBRoute.of("cal"), MatCostcenterAllocServiceImpl.DELETE_BILL_ALLOC_DETAIL + ids);
            // 更新单据状态
            DB.execute(DBRoute.of("cal"), MatCostcenterAllocServiceImpl.BILL_UPDATE_ALLOC_SQL + ids, date);
        }
        // 插入明细
        // 每组插入1000条数据
        if (!entrys.isEmpty()) {
            // Inserts in batches of 1000 rows.
            List<List<Object[]>> splitLists = Lists.partition(entrys, 1000);
            for (List<Object[]> splitList : splitLists) {
                DB.executeBatch(DBRoute.of("cal"), MatCostcenterAllocServiceImpl.INSERT_BILL_ALLOC_DETAIL, splitList);
            }
        }

        // 传入成本动因时更新单据的成本动因
        if (params != null && params.get("costdriver") != null) {
            // Reuses the entry list as parameters; only bills that received entries and have an id
            // in the map get their cost driver written.
            Map<Long, Long> costdriverMap = (Map<Long, Long>)params.get("costdriver");
            entrys.clear();
            for (Long id: sucIds) {
                Long costdriverId = costdriverMap.get(id);
                if (costdriverId != null) {
                    entrys.add(new Object[]{costdriverId, id});
                }
            }
            if (!entrys.isEmpty()) {
                // 每组更新1000条数据
                List<List<Object[]>> splitLists = Lists.partition(entrys, 1000);
                for (List<Object[]> splitList : splitLists) {
                    DB.executeBatch(DBRoute.of("cal"), MatCostcenterAllocServiceImpl.UPDATE_BILL_COSTDRIVER, splitList);
                }
            }
        }
    }

    /**
     * 如果为利润中心，需要首先筛选利润中心
     * 
     * @param billDs
     * @param billOrgId
     * @return
     */
    private DataSet dealProfitCenterFilter(DataSet billDs, long billOrgId) {
        // 查询核算组织下带利润中心的成本中心
        QFilter orgQf = new QFilter("accountorg", "=", billOrgId);
        // Only cost centers of the bill's accounting org that have a profit center are loaded.
        orgQf.and("profitcenter", ">", 0L);
        DataSet costcenterDs = QueryServiceHelper.queryDataSet("costcenter", "bos_costcenter",
            "id csid,profitcenter pfid", orgQf.toArray(), null);
        // Left join, so beneficiaries outside that set keep a null pfid for
        // ProfitCenterFilterFunction to judge per bill; pfid is removed afterwards.
        billDs = billDs.leftJoin(costcenterDs).on("benefcostcenter", "csid")
            .select(billDs.getRowMeta().getFieldNames(), new String[] {"pfid"}).finish();
        return billDs.groupBy(new String[] {"id"})
            .reduceGroup(new ProfitCenterFilterFunction(billDs.getRowMeta(),
                new String[] {"costdriver", "unit", "benefcostcenter", "value"}))
            .removeFields(new String[] {"pfid"});
    }

    /**
     * Adds one message per row as type, cost center id and formatted text; containDriver decides
     * whether the driver name fills the second placeholder.
     */
    private void getErrorMsgObj(DataSet result, List<Object[]> errorMsgs, String type, String errorMsg,
        boolean containDriver) {
        for (Row row : result) {
            if (containDriver) {
                errorMsgs
                    .add(new Object[] {type, row.getLong("costcenter"),
                        String.format(errorMsg, row.getString("billno"), row.get("costdrivername"))});
            } else {
                errorMsgs.add(
                    new Object[] {type, row.getLong("costcenter"), String.format(errorMsg, row.getString("billno"))});
            }
        }
    }

    /**
     * params "costdriver" maps bill id to cost driver id; bills listed there get that driver and
     * its name in place of their own.
     */
    private DataSet dealCostdriver(DataSet allocBills, Map<String, Object> params) {
        // Without that key the bills are returned unchanged.
        if (params == null || !params.containsKey("costdriver")) {
            return allocBills;
        }
        Map<Long, Long> costdriverMap = (Map<Long, Long>)params.get("costdriver");
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("bid", DataType.LongType),
                new Field("bcostdriver", DataType.LongType)});
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Long> entry : costdriverMap.entrySet()) {
            builder.append(new Object[]{entry.getKey(), entry.getValue()});
        }
        DataSet cbResult = builder.build();

        // Loads the names of the override drivers so error texts show the driver that was used.
        QFilter filter = new QFilter("id", "in", costdriverMap.values());
        DataSet costdriverDs = QueryServiceHelper.queryDataSet("costdriver", "cad_costdriver",
                "id,name as bcostdrivername", filter.toArray(), null);

        cbResult = cbResult.leftJoin(costdriverDs).on("bcostdriver", "id").select(cbResult.getRowMeta().getFieldNames(),
                new String[]{"bcostdrivername"}).finish();

        // Left join, so bills not in the map get null override columns and keep their own driver
        // below.
        allocBills = allocBills.leftJoin(cbResult).on("id", "bid").select(allocBills.getRowMeta().getFieldNames(),
                new String[]{"bcostdriver", "bcostdrivername"}).finish();

        List<String> fields = new ArrayList<>(Arrays.asList(allocBills.getRowMeta().getFieldNames()));
        fields.remove("bcostdriver");
        fields.remove("bcostdrivername");
        fields.remove("costdriver");
        fields.remove("costdrivername");
        // The chosen driver columns are added at the end, so costdriver and costdrivername move to
        // the last positions.
        fields.add("case when bcostdriver is not null then bcostdriver else costdriver end costdriver");
        fields.add("case when bcostdrivername is not null then bcostdrivername else costdrivername end" +
                " costdrivername");
        allocBills = allocBills.select(fields.toArray(new String[0]));
        return allocBills;
    }

    /**
     * Example: ids [5, 9] give "(5,9)"; an empty list gives "(-1)" so the IN clause is still
     * complete.
     */
    public static String setToSql(List<Long> ids) {
        if (CadEmptyUtils.isEmpty(ids)) {
            return "(-1)";
        }
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for (Long id : ids) {
            sql.append(id).append(',');
        }
        // Removes the trailing comma left by the loop.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        return sql.toString();
    }
}
