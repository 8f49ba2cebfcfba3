/*
 * Supports building resource absorption. It gathers per-cost-account context into a
 * ResourceAbsorbParam, finds the cost type of an org, and loads the standard price lists of a set
 * of cost types and resources into a map keyed by cost type and resource. It then picks one price
 * per bill from that map, so getResourceMap must be loaded first, covering the cost types and
 * resources the bills use. It also filters out resource use bills that were already absorbed.
 * Collected bills are taken away by deleting those in an open period and reversing those in a
 * closed one.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Resource absorption (sca_resourceabsorb: the cost a cost center absorbs for the resources a
 * collected bill used, at the resource's standard price). Prices come from the resource standard
 * price lists of cost types: self-made resources in cad_resourcerate, outsourced resources in
 * cad_resourceout (costtype, resource, optional workcenter, effectdate to expdate, calcbasis
 * "001" per work hour at price qty in unit resourceunit, "002" per use and others per batch at
 * price amount, element and subelement, and attached elements in entryentity). The cost type of
 * a production org comes from the cost accounting app's links of cost types to orgs
 * (cal_bd_costtypeorg).
 */
public class ResourceAbsorbHelper {

    /**
     * Each absorb bill links back to the collected bill it was made from through its sourcebill
     * field.
     */
    private static final String ABSORB = "sca_resourceabsorb";

    private static final String SELF_PRICE = "cad_resourcerate";

    private static final String OUT_PRICE = "cad_resourceout";

    /**
     * Suffix that separates outsourced price keys from self-made ones in the price map, e.g.
     * 1001@2002@WX versus 1001@2002.
     */
    private static final String WX = "@WX";

    /** Marks a collected bill taken back by a reversal, and the reversal itself. */
    private static final String REVERSED = "R";

    private ResourceAbsorbHelper() {
    }

    /**
     * Fills the org, cost account, its current period and that period's first day, the cost
     * account's currency (its accounting policy's) and the currency's precisions into the param.
     * A cost account without a current period gets no period, so no absorb bill is made for it.
     */
    public static void buildCostAndPeriod(Long orgId, Long costAccountId, ResourceAbsorbParam param) {
        // The org is set even when no cost account is given.
        param.setAccountOrg(orgId);
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return;
        }
        // Added before any look-up, so the cost account is in the set even when it has no period
        // or currency.
        param.getCostAccountSet().add(costAccountId);
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        if (period != null) {
            // The two maps chain, so a caller can go from cost account to period id to that
            // period's begin date.
            param.getCostAccountPeriodMap().put(costAccountId, period.getLong("id"));
            param.getPeriodTimeMap().put(period.getLong("id"), period.getDate("begindate"));
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calpolicy.currency currency",
                new QFilter("id", "=", costAccountId).toArray());
        // Without a currency, no currency or precision is recorded for the cost account.
        if (costAccount == null || CadEmptyUtils.isEmpty(costAccount.getLong("currency"))) {
            return;
        }
        long currency = costAccount.getLong("currency");
        param.getCostActCurrMap().put(costAccountId, currency);
        DynamicObject currencyObj = QueryServiceHelper.queryOne("bd_currency", "id,priceprecision,amtprecision",
                new QFilter("id", "=", currency).toArray());
        if (currencyObj != null) {
            param.getCurreyMap().put(currency, currencyObj);
        }
    }

    /**
     * The cost type the accounting org uses for the production org: its active link to that org,
     * else its active link made for the whole org (no production org). The row carries "costType"
     * and the cost type's "name"; null when there is none.
     */
    public static DynamicObject getCostTypeByOrg(Long orgId, Long manuOrg) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        // Only links with bizstatus 1 count.
        filter.and("bizstatus", "=", "1");
        DynamicObject orgWide = null;
        for (DynamicObject link : QueryServiceHelper.query("cal_bd_costtypeorg",
                "storageorgunit,costtype costType,costtype.name name", filter.toArray(), "id asc")) {
            long linkedOrg = link.getLong("storageorgunit");
            // A link for the exact production org returns at once and wins over any org-wide link,
            // even one met earlier.
            if (manuOrg != null && linkedOrg == manuOrg) {
                return link;
            }
            // storageorgunit 0 marks an org-wide link and only the first is kept; with a null
            // manuOrg, only an org-wide link can be returned.
            if (linkedOrg == 0L && orgWide == null) {
                orgWide = link;
            }
        }
        return orgWide;
    }

    /**
     * The price rule plan each cost type prices by (cad_costtype ruleplan), the default plan for
     * a cost type that names none.
     */
    public static Map<Long, Long> getRulePlanByCostTypes(Set<Long> costTypes) {
        Map<Long, Long> plans = new HashMap<>(8);
        if (CadEmptyUtils.isEmpty(costTypes)) {
            return plans;
        }
        for (Long costType : costTypes) {
            // Every cost type is seeded with the default plan first, so one missing from
            // cad_costtype or naming no plan still gets an entry.
            plans.put(costType, PriceRuleConstants.DELRULEPLAN_ID);
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "id,ruleplan",
                new QFilter("id", "in", costTypes).toArray())) {
            // An empty ruleplan leaves the default in place.
            if (!CadEmptyUtils.isEmpty(row.getLong("ruleplan"))) {
                plans.put(row.getLong("id"), row.getLong("ruleplan"));
            }
        }
        return plans;
    }

    /**
     * The price lists of the resources under the cost types, keyed "costType@resource" for
     * self-made prices and "costType@resource@WX" for outsourced ones; only those of the work
     * centers (or of none) when work centers are given.
     */
    public static Map<String, List<DynamicObject>> getResourceMap(Set<Long> costTypes, Set<Long> resources, Set<Long> workCenters) {
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costTypes) || CadEmptyUtils.isEmpty(resources)) {
            return result;
        }
        // Both price entities use the same filter; their keys differ by the suffix, so self-made
        // and outsourced prices never share a list.
        for (String entity : new String[]{SELF_PRICE, OUT_PRICE}) {
            QFilter filter = new QFilter("costtype", "in", costTypes);
            filter.and("resource", "in", resources);
            // A null set means no work-center restriction, while an empty set narrows to prices
            // made for no work center.
            if (workCenters != null) {
                Set<Long> allowed = new HashSet<>(workCenters);
                // Both 0 and null are let through because matchPrice treats a price with work
                // center 0 as one made for no work center.
                allowed.add(0L);
                filter.and(new QFilter("workcenter", "in", allowed).or("workcenter", "is null", null));
            }
            String suffix = OUT_PRICE.equals(entity) ? WX : "";
            // Ordered by id, so each list is in ascending id order, and that order decides ties in
            // later.
            for (DynamicObject price : DynamicObjectHelper.loadFull(entity, filter, "id asc")) {
                String key = price.getLong("costtype") + "@" + price.getLong("resource") + suffix;
                // Several prices of one cost type and resource, e.g. for different work centers or
                // validity spans, share one list.
                result.computeIfAbsent(key, k -> new ArrayList<>(4)).add(price);
            }
        }
        return result;
    }

    /**
     * The self-made price of the bill's resource under the cost type: among the prices valid on
     * the bill's price date (else its book date), the one of the bill's work center, else one
     * made for no work center, the latest effective first. Null when none applies. The param,
     * when given, carries the run's price rule plans.
     */
    public static DynamicObject getResourceByPriceRule(Long costType, DynamicObject bill, Map<String, List<DynamicObject>> resourceMap,
                                                       ResourceAbsorbParam param) {
        // A key absent from the map gives a null list, for which matchPrice returns null.
        return matchPrice(resourceMap.get(costType + "@" + bill.getLong("resource")), bill);
    }

    /** The outsourced price of the bill's resource under the cost type, matched as the self-made one. */
    public static DynamicObject getWxResourceByPriceRule(Long costType, DynamicObject bill, Map<String, List<DynamicObject>> resourceMap) {
        return matchPrice(resourceMap.get(costType + "@" + bill.getLong("resource") + WX), bill);
    }

    private static DynamicObject matchPrice(List<DynamicObject> prices, DynamicObject bill) {
        if (CadEmptyUtils.isEmpty(prices)) {
            return null;
        }
        // containsProperty guards bill types without a pricedate field; a null price date also
        // falls back to bookdate, and when both are null every price counts as valid.
        Date date = bill.containsProperty("pricedate") && bill.getDate("pricedate") != null ? bill.getDate("pricedate")
                : bill.getDate("bookdate");
        // A bill type without a workcenter field behaves like a bill without a work center, so
        // only prices made for no work center can match.
        long workCenter = bill.containsProperty("workcenter") ? bill.getLong("workcenter") : 0L;
        DynamicObject ownWorkCenter = null;
        DynamicObject noWorkCenter = null;
        for (DynamicObject price : prices) {
            if (!validOn(price, date)) {
                continue;
            }
            long priceWorkCenter = price.getLong("workcenter");
            // Prices made for some other work center are ignored entirely.
            if (workCenter != 0L && priceWorkCenter == workCenter) {
                ownWorkCenter = later(ownWorkCenter, price);
            } else if (priceWorkCenter == 0L) {
                noWorkCenter = later(noWorkCenter, price);
            }
        }
        // A price for the bill's own work center wins regardless of dates, even over a
        // later-effective price made for no work center.
        return ownWorkCenter != null ? ownWorkCenter : noWorkCenter;
    }

    private static boolean validOn(DynamicObject price, Date date) {
        if (date == null) {
            return true;
        }
        Date effect = price.getDate("effectdate");
        Date expire = price.getDate("expdate");
        // Both bounds are inclusive: a price that takes effect or expires on the date itself is
        // valid, and a missing bound is open.
        return (effect == null || !effect.after(date)) && (expire == null || !expire.before(date));
    }

    private static DynamicObject later(DynamicObject chosen, DynamicObject price) {
        if (chosen == null) {
            return price;
        }
        Date chosenDate = chosen.getDate("effectdate");
        Date priceDate = price.getDate("effectdate");
        // Only a strictly later effectdate replaces the chosen price, so equal dates keep the
        // first met, the lower id. A price without an effectdate never displaces one, but a dated
        // price displaces an undated one.
        return priceDate != null && (chosenDate == null || priceDate.after(chosenDate)) ? price : chosen;
    }

    /** The resource use bills among the ids that no absorb bill was made from yet. */
    public static Set<Long> getUnAbsorbResource(List<Long> resourceUseIds) {
        // LinkedHashSet keeps the input order and drops duplicate ids.
        Set<Long> unAbsorbed = new LinkedHashSet<>(resourceUseIds);
        if (unAbsorbed.isEmpty()) {
            return unAbsorbed;
        }
        for (DynamicObject row : QueryServiceHelper.query(ABSORB, "sourcebill",
                new QFilter("sourcebill", "in", resourceUseIds).toArray())) {
            // Any absorb bill with that source counts as absorbed, whatever its other fields.
            unAbsorbed.remove(row.getLong("sourcebill"));
        }
        return unAbsorbed;
    }

    /**
     * Takes collected bills of the entity away: a bill booked in its cost account's current
     * period or later (or of no cost account) is deleted with the absorb bills made from it; a bill
     * booked before, whose period is closed, stays and is reversed by a copy booked on the first
     * day of the current period with the header fields and entry fields named negated, both
     * marked (vouchertype "R") so later collections leave them alone. Returns the ids taken away.
     */
    public static Set<Long> delOrRevertEntity(Set<Long> billIds, String entity, String appNum, Set<String> headQtyFields,
                                              Set<String> entryQtyFields) {
        Set<Long> handled = new LinkedHashSet<>(16);
        if (CadEmptyUtils.isEmpty(billIds)) {
            return handled;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
        // Caches each cost account's period start, so the period is looked up once per cost
        // account.
        Map<Long, Date> periodStarts = new HashMap<>(4);
        Set<Long> delIds = new LinkedHashSet<>(bills.length);
        List<DynamicObject> reverted = new ArrayList<>(4);
        for (DynamicObject bill : bills) {
            long costAccount = bill.getLong("costaccount");
            Date periodStart = null;
            if (costAccount != 0L) {
                // HashMap.computeIfAbsent stores nothing when the function returns null, so a cost
                // account without a current period is looked up again for each of its bills.
                periodStart = periodStarts.computeIfAbsent(costAccount, ResourceAbsorbHelper::currentPeriodStart);
            }
            Date bookDate = bill.getDate("bookdate");
            // The bill is deleted when booked on or after the period start, or when the start or
            // book date is unknown; only a bill booked in an earlier period falls through to
            // reversal.
            if (periodStart == null || bookDate == null || !bookDate.before(periodStart)) {
                delIds.add(bill.getLong("id"));
                continue;
            }
            // Only the clone's fields are negated; the original bill keeps its quantities and only
            // its vouchertype changes.
            DynamicObject reversal = (DynamicObject) OrmUtils.clone(bill, bill.getDynamicObjectType(), true, true);
            for (String field : headQtyFields) {
                reversal.set(field, bill.getBigDecimal(field).negate());
            }
            // Entry names are read from the original bill and then looked up on the clone; an
            // entry field is negated only in rows that have it.
            for (String entryName : entryNames(bill)) {
                for (DynamicObject row : reversal.getDynamicObjectCollection(entryName)) {
                    for (String field : entryQtyFields) {
                        if (row.containsProperty(field)) {
                            row.set(field, row.getBigDecimal(field).negate());
                        }
                    }
                }
            }
            reversal.set("bookdate", periodStart);
            // A bill numbered B1 yields the reversal B1-R.
            reversal.set("billno", bill.getString("billno") + "-" + REVERSED);
            reversal.set("vouchertype", REVERSED);
            // The original is marked as well and is saved together with its reversal, so both
            // carry R.
            bill.set("vouchertype", REVERSED);
            reverted.add(bill);
            reverted.add(reversal);
            // Reversed ids are added as they are met and deleted ids after the loop, so the
            // returned set lists reversed bills first.
            handled.add(bill.getLong("id"));
        }
        if (!delIds.isEmpty()) {
            // Absorb bills are deleted by sourcebill before their source bills are deleted.
            DeleteServiceHelper.delete(ABSORB, new QFilter[]{new QFilter("sourcebill", "in", delIds)});
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", delIds)});
            handled.addAll(delIds);
        }
        if (!reverted.isEmpty()) {
            // Originals and their reversals are saved in one call, in pairs.
            SaveServiceHelper.save(reverted.toArray(new DynamicObject[0]));
        }
        return handled;
    }

    private static Date currentPeriodStart(Long costAccount) {
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
        return period == null ? null : period.getDate("begindate");
    }

    private static List<String> entryNames(DynamicObject bill) {
        List<String> names = new ArrayList<>(2);
        // Every collection-valued property counts as an entry, so the named fields are negated in
        // all entries of the bill.
        for (Map.Entry<String, Object> value : bill.values().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                names.add(value.getKey());
            }
        }
        return names;
    }
}
