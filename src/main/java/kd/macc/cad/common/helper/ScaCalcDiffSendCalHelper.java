/*
 * Computes, for each completion bill, the actual cost from cost records minus the bill's own cost
 * rows for one cost account, element by element, and turns any non-zero differences into new
 * difference bills. createFactOffsetDiff loads all the records in one query through
 * getActualCosts, keyed by the bill's sourcebillentry, subtracts the cost rows and hands what
 * remains to buildDiffBill. finishDiffSendCal is a later, separate step that only sets the period
 * and the sent flag. Neither method saves anything, so the caller must persist the bills and any
 * ids given here.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Completion differences of the standard cost app under process cost (sca_finishdiffbill): the
 * difference, by cost element, between what the calculation app's cost record booked for a
 * completion's source row (cal_costrecord_subentity, actual cost by element) and the cost rows the
 * completion bill carries for the cost account, and sending those difference bills to the cost
 * calculation of their period.
 */
public class ScaCalcDiffSendCalHelper {

    private static final String FINISH_DIFF = "sca_finishdiffbill";

    private ScaCalcDiffSendCalHelper() {
    }

    /**
     * One difference bill per completion bill whose cost rows of the cost account differ from its
     * source row's cost record by some element (sourcebill the completion bill, diffamount the
     * total, one entry row per element); the completion bills that got one go into
     * factHasDiffDyns (given an id first when still new), and those without a cost record give a
     * tip.
     */
    public static List<DynamicObject> createFactOffsetDiff(Long costAccountId, List<DynamicObject> factnedBills,
                                                           List<DynamicObject> factHasDiffDyns, List<String> tipMsgs) {
        List<DynamicObject> diffBills = new ArrayList<>(8);
        if (CadEmptyUtils.isEmpty(factnedBills)) {
            return diffBills;
        }
        // One query for all bills, keyed by source row id, so bills sharing a source row are
        // compared against the same actual cost.
        Map<Long, Map<String, BigDecimal>> actualCosts = getActualCosts(costAccountId, factnedBills);
        for (DynamicObject bill : factnedBills) {
            Map<String, BigDecimal> actual = actualCosts.get(bill.getLong("sourcebillentry"));
            // Without a cost record there is no baseline, so the bill is reported and skipped
            // instead of treating actual cost as zero.
            if (actual == null) {
                tipMsgs.add(String.format(ResManager.loadKDString("完工产量归集单“%s”没有核算成本记录，不生成完工差异。",
                        "ScaCalcDiffSendCalHelper_0", "macc-cad-common"), bill.getString("billno")));
                continue;
            }
            // Starts from a copy, so the map held in actualCosts is not changed.
            Map<String, BigDecimal> diffs = new LinkedHashMap<>(actual);
            for (DynamicObject costRow : bill.getDynamicObjectCollection("entrycost")) {
                // Only cost rows of the given cost account are subtracted; getId accepts either a
                // loaded reference or a raw id.
                if (costAccountId.equals(getId(costRow.get("costaccount")))) {
                    // Keys match getActualCosts' element@subelement form. For example, an actual
                    // 100 for 1@2 against a bill amount of 80 leaves 20, and a bill-only 3@0 of 5
                    // leaves -5.
                    diffs.merge(getId(costRow.get("element")) + "@" + getId(costRow.get("subelement")),
                            costRow.getBigDecimal("amount").negate(), BigDecimal::add);
                }
            }
            // Elements that cancel exactly are dropped, so a bill matching on every element gets
            // no difference bill.
            diffs.values().removeIf(amount -> amount.signum() == 0);
            if (diffs.isEmpty()) {
                continue;
            }
            // A new bill gets its id here so that the difference bill's sourcebill can point at it
            // before either is saved.
            if (CadEmptyUtils.isEmpty(bill.getLong("id"))) {
                bill.set("id", ID.genLongId());
            }
            diffBills.add(buildDiffBill(costAccountId, bill, diffs));
            factHasDiffDyns.add(bill);
        }
        return diffBills;
    }

    /**
     * Sends the difference bills to the cost calculation: each is put in the cost account's period
     * of its book date and marked as sent (issendcal).
     */
    public static void finishDiffSendCal(Long costAccountId, List<DynamicObject> finishDiffBills) {
        if (CadEmptyUtils.isEmpty(finishDiffBills)) {
            return;
        }
        for (DynamicObject diffBill : finishDiffBills) {
            // The period comes from the difference bill's book date, which is the completion
            // bill's; when no period matches, 0 is stored.
            DynamicObject period = PeriodHelper.getPeriodByDate(diffBill.getDate("bookdate"), costAccountId);
            diffBill.set("period", period == null ? 0L : period.getLong("id"));
            diffBill.set("issendcal", Boolean.TRUE);
        }
    }

    /** The actual cost of each source row by "element@subelement", summed over its cost records. */
    private static Map<Long, Map<String, BigDecimal>> getActualCosts(Long costAccountId, List<DynamicObject> factnedBills) {
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        // Records are matched through entry.bizbillentryid against the bills' sourcebillentry ids.
        factnedBills.forEach(bill -> entryIds.add(bill.getLong("sourcebillentry")));
        QFilter filter = new QFilter("entry.bizbillentryid", "in", entryIds);
        filter.and("costaccount", "=", costAccountId);
        // Only records with billstatus C and a datatype other than A are summed.
        filter.and("billstatus", "=", "C");
        filter.and("datatype", "!=", "A");
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", "entry.bizbillentryid bizbillentryid,"
                + "entry.subentrycostelement.costelement element,entry.subentrycostelement.costsubelement subelement,"
                + "entry.subentrycostelement.sub_actualcost actualcost", filter.toArray())) {
            // The source row gets a map even when none of its rows has an element, so its bills
            // are compared against zero rather than reported as lacking a record.
            Map<String, BigDecimal> costs = result.computeIfAbsent(row.getLong("bizbillentryid"), id -> new LinkedHashMap<>(8));
            if (!CadEmptyUtils.isEmpty(row.getLong("element"))) {
                // A null actual cost counts as zero.
                BigDecimal amount = row.getBigDecimal("actualcost") == null ? BigDecimal.ZERO : row.getBigDecimal("actualcost");
                costs.merge(row.getLong("element") + "@" + row.getLong("subelement"), amount, BigDecimal::add);
            }
        }
        return result;
    }

    private static DynamicObject buildDiffBill(Long costAccountId, DynamicObject bill, Map<String, BigDecimal> diffs) {
        DynamicObject diffBill = BusinessDataServiceHelper.newDynamicObject(FINISH_DIFF);
        // The completion bill's number with -CY appended, e.g. W001 becomes W001-CY.
        diffBill.set("billno", bill.getString("billno") + "-CY");
        diffBill.set("org", getId(bill.get("org")));
        diffBill.set("costaccount", costAccountId);
        diffBill.set("costcenter", getId(bill.get("costcenter")));
        diffBill.set("material", getId(bill.get("material")));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // The cost object is taken from the first completion entry row only, and is 0 when there
        // are no rows.
        diffBill.set("costobject", entries.isEmpty() ? 0L : getId(entries.get(0).get("costobject")));
        diffBill.set("bookdate", bill.getDate("bookdate"));
        diffBill.set("sourcebill", bill.getLong("id"));
        diffBill.set("vouchernum", " ");
        diffBill.set("billstatus", "C");
        diffBill.set("creator", RequestContext.get().getCurrUserId());
        diffBill.set("createtime", TimeServiceHelper.now());
        BigDecimal total = BigDecimal.ZERO;
        DynamicObjectCollection diffEntries = diffBill.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, BigDecimal> diff : diffs.entrySet()) {
            // Keys are only ever built from two numeric ids joined by @, so the split always
            // yields exactly element and subelement.
            String[] element = diff.getKey().split("@");
            DynamicObject row = diffEntries.addNew();
            row.set("element", Long.valueOf(element[0]));
            row.set("subelement", Long.valueOf(element[1]));
            row.set("amount", diff.getValue());
            // diffamount is the sum of the entry amounts, e.g. 20 and -5 give 15.
            total = total.add(diff.getValue());
        }
        diffBill.set("diffamount", total);
        return diffBill;
    }

    private static Long getId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // Anything other than a reference or a Long, null included, maps to 0.
        return value instanceof Long ? (Long) value : 0L;
    }
}
