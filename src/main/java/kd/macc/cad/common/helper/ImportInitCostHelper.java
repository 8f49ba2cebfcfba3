/*
 * Fills a completion bill's entrycost rows in one of two ways. In the first, getCostRecordMap
 * fetches audited cost records for the bill's source rows, grouped by source entry id, and
 * createEntryCost rewrites the bill's cost rows from one group, dividing actual cost by completed
 * quantity. In the second, initEntryCost writes standard cost times quantity, replacing only the
 * rows of the cost accounts it is given. Both take caller-owned maps that cache currency lookups,
 * so a caller reusing one map queries cal_bd_costaccount once per org or cost account.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The cost rows (entrycost: costaccount, period, costtype, currency, element, subelement, stdprice,
 * amount, srcsyncdate, entrykeycol, entrykeycolid, matcostid) of the completion bills a collection
 * makes. They come from the calculation app's cost records of the source rows
 * (cal_costrecord_subentity: audited records not of data type 'A', of a cost account, calorg and
 * period, one entry per source row (bizbillentryid) with its material cost (matcostid), the calc
 * dimension it was calculated by (caldimension.caldimension), the fields not re-calculated
 * (noupdatecalfields) and its actual cost by element in subentrycostelement (costelement,
 * costsubelement, sub_actualcost)), or from the standard costs of the material costs the records
 * name (cad_matcostinfo).
 */
public class ImportInitCostHelper {

    /**
     * The aliases flatten the entry and its cost element sub-entry into one row per cost element,
     * so each result row carries both the source entry id and one element's actual cost.
     */
    private static final String COST_RECORD_FIELDS = "id,calorg,costaccount,period,entry.bizbillentryid bizbillentryid,"
            + "entry.matcostid matcostid,entry.caldimension.caldimension caldimension,entry.noupdatecalfields noupdatecalfields,"
            + "entry.subentrycostelement.costelement costelement,entry.subentrycostelement.costsubelement costsubelement,"
            + "entry.subentrycostelement.sub_actualcost actualcost";

    private ImportInitCostHelper() {
    }

    /**
     * The cost record rows of the source rows (their "entryId"), by source entry id: one row per
     * cost element of a record, of the cost account when one is given.
     */
    public static Map<Long, List<DynamicObject>> getCostRecordMap(Long costAccountId, DynamicObject[] srcBills) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject srcBill : srcBills) {
            // Source bills without an entryId property, or with an empty one, are skipped; if none
            // remain, no query runs and the map is empty.
            if (srcBill.containsProperty("entryId") && !CadEmptyUtils.isEmpty(srcBill.getLong("entryId"))) {
                entryIds.add(srcBill.getLong("entryId"));
            }
        }
        if (entryIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("entry.bizbillentryid", "in", entryIds);
        filter.and("billstatus", "=", "C");
        // Only audited records are read, and records of data type A are left out; a cost account
        // narrows the records only when one is given.
        filter.and("datatype", "!=", "A");
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            filter.and("costaccount", "=", costAccountId);
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", COST_RECORD_FIELDS, filter.toArray())) {
            // A source entry with several cost elements, or several records, collects all their
            // rows in one list.
            result.computeIfAbsent(row.getLong("bizbillentryid"), id -> new ArrayList<>(4)).add(row);
        }
        return result;
    }

    /**
     * Rebuilds the bill's cost rows from its cost record rows: one row per cost element, its actual
     * cost as amount and that over the bill's completed quantity as unit price, in the currency of
     * its cost account (the accounting policy's, looked up once per org through orgCostaccountMap,
     * the org's cost accounts). The cost records already hold the cost of outsourced materials
     * (outSourceMaterialMap), so their rows are made alike; rows without an element are left out.
     */
    public static void createEntryCost(DynamicObject targetBill, List<DynamicObject> costSyncInfos, Map<Long, String> outSourcePrice,
                                       Map<Long, Boolean> outSourceMaterialMap, Map<Long, List<DynamicObject>> orgCostaccountMap) {
        DynamicObjectCollection entryCost = targetBill.getDynamicObjectCollection("entrycost");
        // Cleared before the empty check, so an empty or null list leaves the bill with no cost
        // rows at all.
        entryCost.clear();
        if (CadEmptyUtils.isEmpty(costSyncInfos)) {
            return;
        }
        BigDecimal qty = targetBill.getBigDecimal("completeqty");
        for (DynamicObject record : costSyncInfos) {
            // A record row with no cost element makes no cost row.
            if (CadEmptyUtils.isEmpty(record.getLong("costelement"))) {
                continue;
            }
            BigDecimal amount = record.getBigDecimal("actualcost") == null ? BigDecimal.ZERO : record.getBigDecimal("actualcost");
            DynamicObject row = entryCost.addNew();
            row.set("costaccount", record.getLong("costaccount"));
            row.set("period", record.getLong("period"));
            row.set("currency", getCurrency(record.getLong("calorg"), record.getLong("costaccount"), orgCostaccountMap));
            row.set("element", record.getLong("costelement"));
            row.set("subelement", record.getLong("costsubelement"));
            row.set("amount", amount);
            // Example: actual cost 100 over a completed quantity of 3 gives a unit price of
            // 33.3333333333 (ten places, rounded half up). A null or zero quantity gives 0 instead
            // of dividing.
            row.set("stdprice", qty == null || qty.signum() == 0 ? BigDecimal.ZERO : amount.divide(qty, 10, RoundingMode.HALF_UP));
            row.set("matcostid", record.getLong("matcostid"));
            row.set("srcsyncdate", TimeServiceHelper.now());
        }
    }

    /**
     * Puts the standard costs of the material costs (each cost info: costaccount, period and
     * "matcostinfo", its rows of costtype, keycol, keycolid, element, subelement and standardcost)
     * on the bill as its cost rows, replacing the rows of those cost accounts: the standard cost
     * as unit price, times the completed quantity as amount, rounded to the amount precision of
     * the cost account's currency (accountCurrencyMap, cost account to (currency, precision),
     * filled as met).
     */
    public static void initEntryCost(DynamicObject targetBill, List<Map<String, Object>> costInfos,
                                     Map<Long, Tuple2<Long, Integer>> accountCurrencyMap) {
        DynamicObjectCollection entryCost = targetBill.getDynamicObjectCollection("entrycost");
        Set<Long> costAccounts = new HashSet<>(4);
        for (Map<String, Object> costInfo : costInfos) {
            costAccounts.add((Long) costInfo.get("costaccount"));
        }
        for (Iterator<DynamicObject> iterator = entryCost.iterator(); iterator.hasNext(); ) {
            // The row's costaccount may be a loaded object or a bare id, and getId reads both.
            // Rows of other cost accounts are kept.
            if (costAccounts.contains(getId(iterator.next().get("costaccount")))) {
                iterator.remove();
            }
        }
        // A null completed quantity counts as 0, so amounts come out as 0 while unit prices are
        // still set.
        BigDecimal qty = targetBill.getBigDecimal("completeqty") == null ? BigDecimal.ZERO : targetBill.getBigDecimal("completeqty");
        for (Map<String, Object> costInfo : costInfos) {
            Long costAccount = (Long) costInfo.get("costaccount");
            // computeIfAbsent fills the caller's map, so later cost infos, and later calls with
            // the same map, reuse the lookup.
            Tuple2<Long, Integer> currency = accountCurrencyMap.computeIfAbsent(costAccount, ImportInitCostHelper::getAccountCurrency);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> elements = (List<Map<String, Object>>) costInfo.get("matcostinfo");
            // A cost info without element rows has already had its cost account's old rows removed
            // above, so it ends with none.
            if (elements == null) {
                continue;
            }
            for (Map<String, Object> element : elements) {
                BigDecimal price = element.get("standardcost") == null ? BigDecimal.ZERO : (BigDecimal) element.get("standardcost");
                DynamicObject row = entryCost.addNew();
                row.set("costaccount", costAccount);
                row.set("period", costInfo.get("period"));
                row.set("costtype", element.get("costtype"));
                row.set("currency", currency.t1);
                row.set("element", element.get("element"));
                row.set("subelement", element.get("subelement"));
                row.set("stdprice", price);
                // Example: a standard cost of 12.345 times a quantity of 3 is 37.035, which at
                // precision 2 rounds half up to 37.04.
                row.set("amount", price.multiply(qty).setScale(currency.t2, RoundingMode.HALF_UP));
                row.set("entrykeycol", element.get("keycol"));
                row.set("entrykeycolid", element.get("keycolid"));
                row.set("matcostid", costInfo.get("matcostinfoid"));
                row.set("srcsyncdate", TimeServiceHelper.now());
            }
        }
    }

    /** The currency of the cost account's accounting policy, the org's cost accounts read once into the cache. */
    private static Long getCurrency(Long orgId, Long costAccountId, Map<Long, List<DynamicObject>> orgCostaccountMap) {
        // One query per org loads all its cost accounts with their policy currency; the list is
        // kept in the caller's map for later rows.
        List<DynamicObject> costAccounts = orgCostaccountMap.computeIfAbsent(orgId, org -> new ArrayList<>(
                QueryServiceHelper.query("cal_bd_costaccount", "id,calpolicy.currency currency", new QFilter("calorg", "=", org).toArray())));
        for (DynamicObject costAccount : costAccounts) {
            if (costAccount.getLong("id") == costAccountId) {
                return costAccount.getLong("currency");
            }
        }
        // 0 when the org's cost accounts do not include this one.
        return 0L;
    }

    /** The cost account's currency and its amount precision (2 when the currency sets none). */
    private static Tuple2<Long, Integer> getAccountCurrency(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.currency currency,calpolicy.currency.amtprecision amtprecision", new QFilter("id", "=", costAccountId).toArray());
        if (row == null) {
            // An unknown cost account gives currency 0 with the default precision 2, so amounts
            // are still rounded.
            return new Tuple2<>(0L, 2);
        }
        return new Tuple2<>(row.getLong("currency"), row.get("amtprecision") == null ? 2 : row.getInt("amtprecision"));
    }

    private static Long getId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // Anything that is neither an object nor a Long, such as null, maps to 0. That matches a
        // cost info only if its cost account is 0.
        return value instanceof Long ? (Long) value : 0L;
    }
}
