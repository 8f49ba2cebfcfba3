/*
 * Reads cost driver standard values from the value bills and returns them as kd.bos.algo data sets
 * for the allocation. The two plain public readers share queryValues for the filter and builder
 * for the column layout. The compound readers first resolve compound drivers and their component
 * rates with getComplexDrivers, read the components' values through the plain readers, and then
 * combine them in weigh. Every result passes through report, which logs a row count when
 * saveCalcReport is on. That flag is the only state, so one instance can serve several calls.
 */
package kd.macc.cad.algox.mfgfee.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分配标准值：the standard values of cost drivers (cad_costdriver) an allocation splits amounts by,
 * per driver and cost center, for an accounting org, cost account, period and app.
 * <ul>
 * <li>maintained (Diy): the custom cost driver bills (sca_diycostdriver), each entry a value
 * (entryqty) of a benefiting cost center (benefcostcenter) for the bill's cost center;</li>
 * <li>not maintained (NotDiy): the collected work quantities (sca_workqtycollec), each entry a
 * quantity (qty) of the bill's own cost center;</li>
 * <li>compound drivers: a driver with component rows (complexentry: subcostdriver, rate) takes,
 * per cost center, the rate-weighted shares of its components' values (each component's values
 * divided by their total), so the components weigh by their rates whatever their units. A
 * component that is itself compound cannot be resolved: it fails the call, or is left out when
 * nesting is ignored.</li>
 * </ul>
 * Only bills dated in the period count (bookdate, bizdate), of the app (appnum), audited unless
 * unaudited ones are asked for, of the manufacturing org when one is given (0 for all), and of the
 * cost account: for a group cost account the bills its collection stamped (grporg and
 * grpcostacccount, cropcostaccount for a corporate group one), else the org's bills of the cost
 * account. The unit of a value is its driver's (costdriver.unit).
 */
public class MfgfeeAllocHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);

    /**
     * Cost driver master data, read twice by getComplexDrivers.
     */
    private static final String COSTDRIVER = "cad_costdriver";

    /**
     * Whether the values found are written to the log as the calculation's report; on by default.
     */
    private boolean saveCalcReport = true;

    public void setSaveCalcReport(boolean saveCalcReport) {
        this.saveCalcReport = saveCalcReport;
    }

    /**
     * Maintained standard values: costdriver, org, manuorg, costcenter, benefcostcenter, unit,
     * value, one row per entry with a benefiting cost center.
     */
    public DataSet getStdValueDiy(Long orgId, Long costAccountId, Long periodId, String appNum, Set<Long> costDriverIds,
                                  boolean containUnaudited, long manuOrgId, Tuple2<Boolean, String> groupCostaccountType) {
        // The columns are costdriver, org, manuorg, costcenter, benefcostcenter, unit, value. Each
        // appended array below must list its values in exactly this order and count.
        DataSetBuilder builder = builder("benefcostcenter", "unit");
        for (DynamicObject row : queryValues("sca_diycostdriver", "bookdate", "entryentity.benefcostcenter benefcostcenter,"
                + "entryentity.entryqty value", orgId, costAccountId, periodId, appNum, costDriverIds, containUnaudited, manuOrgId,
                groupCostaccountType)) {
            // Entries whose benefcostcenter CadEmptyUtils reports as empty are dropped here, so
            // they never reach the allocation.
            if (!CadEmptyUtils.isEmpty(row.getLong("benefcostcenter"))) {
                builder.append(new Object[]{row.getLong("costdriver"), row.getLong("org"), row.getLong("manuorg"),
                        row.getLong("costcenter"), row.getLong("benefcostcenter"), row.getLong("unit"), row.getBigDecimal("value")});
            }
        }
        return report("maintained", builder.build());
    }

    /**
     * Standard values not maintained: costdriver, org, manuorg, costcenter, unit, value, one row
     * per work quantity entry.
     */
    public DataSet getStdValueNotDiy(Long orgId, Long costAccountId, Long periodId, String appNum, Set<Long> costDriverIds,
                                     boolean containUnaudited, long manuOrgId, Tuple2<Boolean, String> groupCostaccountType) {
        // There is no benefcostcenter column, because a work quantity belongs to the bill's own
        // cost center; the layout ends costcenter, unit, value.
        DataSetBuilder builder = builder("unit");
        for (DynamicObject row : queryValues("sca_workqtycollec", "bizdate", "entryentity.qty value", orgId, costAccountId, periodId,
                appNum, costDriverIds, containUnaudited, manuOrgId, groupCostaccountType)) {
            // Every entry is kept, including one with a null qty, whose value stays null.
            builder.append(new Object[]{row.getLong("costdriver"), row.getLong("org"), row.getLong("manuorg"),
                    row.getLong("costcenter"), row.getLong("unit"), row.getBigDecimal("value")});
        }
        return report("not maintained", builder.build());
    }

    /**
     * Maintained values of the compound drivers among those given whose allocation class
     * (allocclass) is the one given (any when empty): costdriver, org, manuorg (0), costcenter,
     * benefcostcenter, value; null when none of the drivers is compound. The shares are taken per
     * cost center over its benefiting cost centers.
     */
    public DataSet getComplexValueDiy(Long orgId, Long costAccountId, Long periodId, String appNum, List<Long> costDriverIds,
                                      String allocClass, boolean containUnaudited, boolean ignoreNest, long manuOrgId,
                                      Tuple2<Boolean, String> groupCostaccountType) {
        Map<Long, Map<Long, BigDecimal>> complexDrivers = getComplexDrivers(costDriverIds, allocClass, ignoreNest);
        // Null, not an empty data set, signals that no driver is compound, so callers must check
        // for it before use.
        if (complexDrivers.isEmpty()) {
            return null;
        }
        // The plain reader is called with the component ids, so it also logs its own maintained
        // report before the compound one.
        DataSet values = getStdValueDiy(orgId, costAccountId, periodId, appNum, componentIds(complexDrivers), containUnaudited,
                manuOrgId, groupCostaccountType);
        // There is no unit column: the components may have different units, and the weighed shares
        // carry none.
        DataSetBuilder builder = builder("benefcostcenter");
        // manuorg is 0 because weigh keys ignore it, so shares from different manufacturing orgs
        // are summed. org is the org asked for.
        weigh(complexDrivers, values, "benefcostcenter").forEach((key, value) ->
                builder.append(new Object[]{key[0], orgId, 0L, key[1], key[2], value}));
        return report("compound maintained", builder.build());
    }

    /**
     * Values not maintained of the compound drivers among those given: costdriver, org, manuorg
     * (0), costcenter, value; null when none of the drivers is compound. The shares are taken over
     * all cost centers.
     */
    public DataSet getComplexValueNotDiy(Long orgId, Long costAccountId, Long periodId, String appNum, List<Long> costDriverIds,
                                         boolean containUnaudited, boolean ignoreNest, long manuOrgId,
                                         Tuple2<Boolean, String> groupCostaccountType) {
        // allocClass is null here, so compound drivers of any allocation class are taken.
        Map<Long, Map<Long, BigDecimal>> complexDrivers = getComplexDrivers(costDriverIds, null, ignoreNest);
        if (complexDrivers.isEmpty()) {
            return null;
        }
        DataSet values = getStdValueNotDiy(orgId, costAccountId, periodId, appNum, componentIds(complexDrivers), containUnaudited,
                manuOrgId, groupCostaccountType);
        DataSetBuilder builder = builder();
        // key[2] is null for this call and is not written, so each row is costdriver, org, 0,
        // costcenter, value.
        weigh(complexDrivers, values, null).forEach((key, value) ->
                builder.append(new Object[]{key[0], orgId, 0L, key[1], value}));
        return report("compound not maintained", builder.build());
    }

    /**
     * The rows of the value bills: costdriver, org, manuorg, costcenter, unit and the value fields
     * given.
     */
    private DynamicObjectCollection queryValues(String entity, String dateField, String valueFields, Long orgId, Long costAccountId,
                                                Long periodId, String appNum, Collection<Long> costDriverIds, boolean containUnaudited,
                                                long manuOrgId, Tuple2<Boolean, String> groupCostaccountType) {
        QFilter filter = new QFilter("costdriver", "in", costDriverIds);
        // A group cost account is recognised only when t1 is TRUE. A null tuple, or a false t1,
        // falls through to the org's own bills.
        if (groupCostaccountType != null && Boolean.TRUE.equals(groupCostaccountType.t1)) {
            if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(groupCostaccountType.t2)) {
                filter.and("org", "=", orgId);
                filter.and("cropcostaccount", "=", costAccountId);
            } else {
                filter.and("grporg", "=", orgId);
                filter.and("grpcostacccount", "=", costAccountId);
            }
        } else {
            filter.and("org", "=", orgId);
            filter.and("costaccount", "=", costAccountId);
        }
        DynamicObject period = periodId == null ? null
                : QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        // Without a period id, or with one that no longer exists, no bills are read and an empty
        // collection comes back, which the readers turn into an empty data set.
        if (period == null) {
            return new DynamicObjectCollection();
        }
        // Both ends are inclusive, so a bill dated on the period's last day counts.
        filter.and(dateField, ">=", period.getDate("begindate"));
        filter.and(dateField, "<=", period.getDate("enddate"));
        if (!CadEmptyUtils.isEmpty(appNum)) {
            filter.and("appnum", "=", appNum);
        }
        if (!containUnaudited) {
            filter.and("billstatus", "=", "C");
        }
        if (manuOrgId != 0L) {
            filter.and("manuorg", "=", manuOrgId);
        }
        // The unit comes from the driver, not from the bill, so all values of one driver share one
        // unit.
        return QueryServiceHelper.query(entity, "costdriver,org,manuorg,costcenter,costdriver.unit unit," + valueFields,
                filter.toArray());
    }

    /**
     * The compound drivers among those given, each with its components' rates; a nested component
     * fails, or is left out when nesting is ignored.
     */
    private Map<Long, Map<Long, BigDecimal>> getComplexDrivers(List<Long> costDriverIds, String allocClass, boolean ignoreNest) {
        Map<Long, Map<Long, BigDecimal>> complexDrivers = new LinkedHashMap<>(8);
        // No ids means no query and an empty map, which the compound readers turn into null.
        if (CadEmptyUtils.isEmpty(costDriverIds)) {
            return complexDrivers;
        }
        QFilter filter = new QFilter("id", "in", costDriverIds);
        if (!CadEmptyUtils.isEmpty(allocClass)) {
            filter.and("allocclass", "=", allocClass);
        }
        // Rows are ordered by id, so the LinkedHashMap keeps compound drivers in ascending id
        // order. Rows with no subcostdriver are skipped, so only drivers with at least one
        // component become keys.
        for (DynamicObject row : QueryServiceHelper.query(COSTDRIVER,
                "id,complexentry.subcostdriver subcostdriver,complexentry.rate rate", filter.toArray(), "id asc")) {
            if (!CadEmptyUtils.isEmpty(row.getLong("subcostdriver"))) {
                // A component listed twice under one driver keeps the last rate read.
                complexDrivers.computeIfAbsent(row.getLong("id"), k -> new LinkedHashMap<>(4))
                        .put(row.getLong("subcostdriver"), row.getBigDecimal("rate"));
            }
        }
        if (complexDrivers.isEmpty()) {
            return complexDrivers;
        }
        Set<Long> nested = new HashSet<>(4);
        // A second pass reads the components alone; any component that has components of its own
        // counts as nested.
        for (DynamicObject row : QueryServiceHelper.query(COSTDRIVER, "id,complexentry.subcostdriver subcostdriver",
                new QFilter("id", "in", componentIds(complexDrivers)).toArray())) {
            if (!CadEmptyUtils.isEmpty(row.getLong("subcostdriver"))) {
                nested.add(row.getLong("id"));
            }
        }
        if (!nested.isEmpty()) {
            if (!ignoreNest) {
                throw new KDBizException(String.format(ResManager.loadKDString("复合成本动因不能嵌套复合成本动因：%s。",
                        "MfgfeeAllocHelper_0", "macc-cad-algox"), nested));
            }
            // Nested components are dropped from every compound driver. A driver left with no
            // components stays in the map and adds no values.
            complexDrivers.values().forEach(components -> components.keySet().removeAll(nested));
        }
        return complexDrivers;
    }

    private static Set<Long> componentIds(Map<Long, Map<Long, BigDecimal>> complexDrivers) {
        Set<Long> ids = new HashSet<>(8);
        complexDrivers.values().forEach(components -> ids.addAll(components.keySet()));
        return ids;
    }

    /**
     * The compound values keyed {driver, costcenter, benefcostcenter (or null)}: per compound
     * driver, the sum over its components of rate × component value / component total, the total
     * taken per cost center when a beneficiary field is given, else over all cost centers. A
     * component whose total is 0 adds nothing.
     */
    private static Map<Long[], BigDecimal> weigh(Map<Long, Map<Long, BigDecimal>> complexDrivers, DataSet values, String benefField) {
        // 成分动因 -> (成本中心@受益成本中心 -> 值)
        Map<Long, Map<List<Long>, BigDecimal>> componentValues = new HashMap<>(8);
        // Component values are summed per driver and per key {costcenter, benefcostcenter}. The
        // beneficiary slot is null when none is used, so all rows of a cost center collapse
        // together. A List is the key because it compares by content, unlike an array.
        values.forEach(row -> {
            List<Long> key = new ArrayList<>(2);
            key.add(row.getLong("costcenter"));
            key.add(benefField == null ? null : row.getLong(benefField));
            componentValues.computeIfAbsent(row.getLong("costdriver"), k -> new LinkedHashMap<>(8))
                    .merge(key, nvl(row.getBigDecimal("value")), BigDecimal::add);
        });
        Map<List<Long>, BigDecimal> result = new LinkedHashMap<>(16);
        for (Map.Entry<Long, Map<Long, BigDecimal>> complexDriver : complexDrivers.entrySet()) {
            for (Map.Entry<Long, BigDecimal> component : complexDriver.getValue().entrySet()) {
                // A component without values contributes nothing.
                Map<List<Long>, BigDecimal> valueMap = componentValues.getOrDefault(component.getKey(), new HashMap<>(0));
                Map<Long, BigDecimal> totals = new HashMap<>(8);
                // Worked example with a beneficiary field. Component A has rate 0.6, and cost
                // center 1 has beneficiary 10 → 30 and 11 → 10, total 40, giving shares 0.45 and
                // 0.15. Component B has rate 0.4 and 10 → 5, total 5, giving 0.4. The compound
                // driver then holds 0.85 for beneficiary 10 and 0.15 for 11.
                valueMap.forEach((key, value) -> totals.merge(benefField == null ? 0L : key.get(0), value, BigDecimal::add));
                valueMap.forEach((key, value) -> {
                    BigDecimal total = totals.get(benefField == null ? 0L : key.get(0));
                    // The total is never missing, since every key fed into it. The check skips a
                    // zero total, for example +5 and -5, which would otherwise divide by zero.
                    if (total.signum() == 0) {
                        return;
                    }
                    // Each share is rounded to ten decimals, half up, before the shares are
                    // summed. A null rate counts as 0.
                    BigDecimal share = nvl(component.getValue()).multiply(value).divide(total, 10, RoundingMode.HALF_UP);
                    List<Long> resultKey = new ArrayList<>(3);
                    resultKey.add(complexDriver.getKey());
                    resultKey.addAll(key);
                    result.merge(resultKey, share, BigDecimal::add);
                });
            }
        }
        Map<Long[], BigDecimal> weighed = new LinkedHashMap<>(result.size());
        // The keys are converted to arrays only once all merging is done, since arrays would not
        // match as map keys.
        result.forEach((key, value) -> weighed.put(key.toArray(new Long[0]), value));
        return weighed;
    }

    /** A builder of costdriver, org, manuorg, costcenter, the fields given (ids), value. */
    private DataSetBuilder builder(String... idFields) {
        // The four leading id columns always come first, then the given id fields in the order
        // passed, then value last. Appended rows must follow this order.
        List<Field> fields = new ArrayList<>(8);
        for (String name : new String[]{"costdriver", "org", "manuorg", "costcenter"}) {
            fields.add(new Field(name, DataType.LongType));
        }
        for (String name : idFields) {
            fields.add(new Field(name, DataType.LongType));
        }
        fields.add(new Field("value", DataType.BigDecimalType));
        // The algo context is named after this class.
        return Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
    }

    private DataSet report(String kind, DataSet values) {
        if (saveCalcReport) {
            // The count is taken on a copy, which leaves the returned data set itself for the
            // caller to read.
            logger.info("分配标准值（{}）：{}", kind, values.copy().count("value", false));
        }
        return values;
    }

    private static BigDecimal nvl(BigDecimal value) {
        // Null values and null rates count as zero in the sums.
        return value == null ? BigDecimal.ZERO : value;
    }
}
