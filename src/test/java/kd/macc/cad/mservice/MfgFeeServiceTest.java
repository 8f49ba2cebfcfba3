/*
 * Tests for the manufacturing fee import service, which is reached through DispatchServiceHelper
 * against an in-memory store. The store is cleared and reseeded from a JSON fixture before each
 * test. The importMfgBills helper fills the parameters the service reads for cost account 500
 * (period, currency, period object, report), runs the service for org 100, and keeps the report it
 * passed in. The other helpers then read the report's diffs or the cad_mfgfeebill table, split by
 * sourcetype: CONFIG for voucher bills, SYS for inner trade bills, and GROUP for group offsets.
 * Tests edit fixture rows through set() between runs to change what the next run reads.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.store.MemoryStore;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.MfgFeeImportReport;

/**
 * Manufacturing fees collected from voucher rows through the collection-config scheme, with
 * the inner trade fees between profit centers priced by the internal settlement app, and the
 * offset bills of a group book.
 */
class MfgFeeServiceTest {

    /**
     * Replaced by each importMfgBills call, so report and diff assertions always read the latest
     * run's report; it is null until a test has imported once.
     */
    private MfgFeeImportReport report;

    /**
     * Clearing before loading gives every test the same store, so rows changed through set() or
     * extra loads in one test never reach another.
     */
    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j8-mfgfee.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsVoucherRowsAndInnerTradeFeesThroughTheRegistry() {
        // An empty parameter map carries no group-book keys, so book 500 is collected as an
        // ordinary book; the helper adds the rest.
        Map<String, String> result = importMfgBills(Arrays.asList(301L, 302L), new HashMap<>());
        // Three voucher bills and two inner trade bills.
        assertEquals("5", result.get("successQty"));
        assertEquals("0", result.get("deleteQty"));
        assertEquals("confirm", result.get("type"));
        // One bill per voucher row, by cost center, expense item and profit center; the April
        // voucher and the unaudited one are out of the scheme's range.
        assertBill("40011", 301L, 701L, 150L, "1000", "A");
        assertBill("40012", 302L, 701L, 151L, "600", "C");
        assertBill("40013", 302L, 702L, 151L, "250.5", "C");
        // configBills keeps only CONFIG bills of org 100, so the three bills checked above are all
        // of them.
        assertEquals(3, configBills().size());
        // Rows not collected are the report's diffs: a zero amount, a profit center outside the book.
        assertEquals(Arrays.asList("GL-002@1:费用金额为零", "GL-002@2:源单“GL-002”行号“2”，利润中心不在成本账簿设置的利润中心范围内。"),
                diffs());
        // Inner trade: the report row is priced by the settlement app with tax (10 x 4.5 x 1.13); the
        // charge-off row at the price of the April row it charges off (-4 x 4.52). The row within
        // one profit center is no trade.
        assertEquals(new BigDecimal("50.85"), sysBill(32011L).getBigDecimal("totalamount"));
        assertEquals(703L, sysBill(32011L).getLong("expenseitem"));
        assertEquals(2001L, sysBill(32011L).getLong("costobject"));
        assertEquals(new BigDecimal("-18.08"), sysBill(32021L).getBigDecimal("totalamount"));
        // sysBill yields null when no SYS bill came from that report row.
        assertNull(sysBill(32031L));
        assertEquals(2, MemoryStore.table("ism_settlepricedetail").size());
    }

    @Test
    void aVoucherIsCollectedAgainOnlyWhenAuditedAfterItsBill() {
        importMfgBills(Arrays.asList(301L, 302L), new HashMap<>());
        // The id is kept so the end of the test can check that this bill was deleted and made
        // anew, not updated in place.
        Long firstId = configBill("40012").getLong("id");
        DynamicObject voucher = MemoryStore.find("gl_voucher", 4001L);
        // Entry index 1 of voucher 4001 is the row behind bill 40012; its amount goes from 600 to
        // 650 while its audit date stays as it was.
        voucher.getDynamicObjectCollection("entries").get(1).set("debitlocal", new BigDecimal("650"));
        MemoryStore.save(new DynamicObject[]{voucher});

        Map<String, String> again = importMfgBills(Arrays.asList(301L, 302L), new HashMap<>());
        // Nothing is deleted and the bill keeps 600, so a changed amount alone does not trigger a
        // recollection.
        assertEquals("0", again.get("deleteQty"));
        assertEquals(new BigDecimal("600"), configBill("40012").getBigDecimal("totalamount"));
        // The inner trade fees are made anew each run.
        assertEquals(2, MemoryStore.table("cad_mfgfeebill").values().stream().filter(b -> "SYS".equals(b.getString("sourcetype"))).count());

        set("gl_voucher", 4001L, "auditdate", new Date(TimeServiceHelper.now().getTime() + 60000L));
        Map<String, String> third = importMfgBills(Arrays.asList(301L, 302L), new HashMap<>());
        // All three voucher bills of org 100 are deleted, not just the one whose row changed.
        assertEquals("3", third.get("deleteQty"));
        // The three voucher bills and the two inner trade bills made anew.
        assertEquals("5", third.get("successQty"));
        assertEquals(new BigDecimal("650"), configBill("40012").getBigDecimal("totalamount"));
        // The old id is gone, so the 650 bill is a new record.
        assertNull(MemoryStore.find("cad_mfgfeebill", firstId));
        assertEquals(3, configBills().size());
    }

    @Test
    void withoutCostCentersTheOrgsRowsAreReadAndOthersReported() {
        importMfgBills(new ArrayList<>(), new HashMap<>());
        // With an empty cost center list, the rows of the accounting org are read, and a row whose
        // cost center lies outside it becomes a diff.
        assertTrue(diffs().contains("GL-002@3:源单“GL-002”行号“3”，成本中心不属于当前核算组织。"));
    }

    @Test
    void aVoucherSchemeOfAnotherAccountBookIsSkipped() {
        set("cal_bd_costaccount", 500L, "accountbook", 77L);
        set("cad_collconfig", 951L, "accountbook", 78L);
        Map<String, String> result = importMfgBills(Arrays.asList(301L, 302L), new HashMap<>());
        // The run still answers "confirm"; the skip shows only as an error tip naming the scheme's
        // number.
        assertEquals("confirm", result.get("type"));
        assertEquals(0, configBills().size());
        assertTrue(report.isError());
        assertTrue(report.transfer2Dynamic(true).getDynamicObjectCollection("tipentry").get(0).getString("tipcontent").contains("CFG-FEE-GL"));
    }

    @Test
    void innerTradeFeesFollowThePriceCurrencyAndNeedAFixedExpenseItem() {
        // A price in another currency is turned into the book's at the rate of the book's table (x7).
        set("ism_settleprice", 3301L, "currency", 2L);
        importMfgBills(Arrays.asList(301L, 302L), new HashMap<>());
        assertEquals(new BigDecimal("355.95"), sysBill(32011L).getBigDecimal("totalamount"));

        // Without this import scheme the inner trade fee has no expense item, so no SYS bill is
        // made and the report is marked as an error.
        MemoryStore.delete("sca_mfgfeeimpsch", Collections.singletonList(3401L));
        importMfgBills(Arrays.asList(301L, 302L), new HashMap<>());
        assertNull(sysBill(32011L));
        assertTrue(report.isError());
    }

    @Test
    void chargeOffsOfTwoReportTypesMakeOneBillEach() {
        // Profit center 151 and counter profit center 150 differ, so this row is a trade between
        // profit centers.
        String entry = "\"manufactureentryid\": 1102, \"material\": {\"$ref\": \"bd_material\", \"id\": 601}, \"profitcenter\": {\"$ref\": \"bos_org\", \"id\": 151},"
                + " \"cprofitcenter\": {\"$ref\": \"bos_org\", \"id\": 150}";
        // Adds a charge-off report 3402 with quantity -2, whose row is linked through
        // botp_billlink to row 33911 of report 3391, priced at 5.65 with tax: -2 x 5.65 = -11.30.
        MemoryStore.load("{\"om_processreport\": [{\"id\": 3402, \"billno\": \"OM-002\", \"org\": {\"$ref\": \"bos_org\", \"id\": 200}, \"bookdate\": \"2024-05-24\","
                + " \"ischargeoff\": true, \"sumentry\": [{\"id\": 34021, \"seq\": 1, " + entry + ", \"completqty\": -2}]}],"
                + " \"botp_billlink\": [{\"id\": 3602, \"targetentity\": \"om_processreport\", \"targetentry\": \"sumentry\", \"targetbillid\": 3402,"
                + " \"targetentryid\": 34021, \"sourceentity\": \"om_processreport\", \"sourcebillid\": 3391, \"sourceentryid\": 33911}],"
                + " \"ism_settlepricedetail\": [{\"id\": 3502, \"sourcetype\": \"om_processreport\", \"srcid\": 3391, \"srcentryid\": 33911,"
                + " \"currency\": {\"$ref\": \"bd_currency\", \"id\": 1}, \"price\": 5, \"taxandprice\": 5.65}]}");
        importMfgBills(Arrays.asList(301L, 302L), new HashMap<>());
        // Each charge-off row is priced once from its own report type's upstream row.
        List<Long> sysEntries = MemoryStore.table("cad_mfgfeebill").values().stream()
                .filter(b -> "SYS".equals(b.getString("sourcetype"))).map(b -> b.getLong("srcbillentryid")).sorted().collect(Collectors.toList());
        // The sorted ids show exactly three SYS bills, one per charge-off or report row, none
        // duplicated.
        assertEquals(Arrays.asList(32011L, 32021L, 34021L), sysEntries);
        assertEquals(new BigDecimal("-11.30"), sysBill(34021L).getBigDecimal("totalamount"));
    }

    @Test
    void aGroupBookOffsetsWhatItsSubsidiaryBooksCollected() {
        // The map marks 500 as a group book, the list enables its offsets, and the mapper names
        // 501 as its subsidiary book.
        Map<String, Object> params = new HashMap<>();
        params.put("groupOrCropCostAccountMap", Collections.singletonMap(500L, "group"));
        params.put("eliminPriceList", Collections.singletonList(500L));
        params.put("groupCorpMapperMap", Collections.singletonMap(500L, Collections.singletonList(501L)));
        importMfgBills(Arrays.asList(301L, 302L), params);
        // The book's own bills are marked as the group's.
        assertEquals(500L, configBill("40011").getLong("grpcostacccount"));
        assertEquals(100L, configBill("40011").getLong("grporg"));
        // The subsidiary book's 300 on cost center 301, electricity, mode A is taken back once; the
        // offset bill of the run before is replaced.
        List<DynamicObject> offsets = MemoryStore.table("cad_mfgfeebill").values().stream()
                .filter(b -> "GROUP".equals(b.getString("sourcetype"))).collect(Collectors.toList());
        assertEquals(1, offsets.size());
        assertEquals(new BigDecimal("-300"), offsets.get(0).getBigDecimal("totalamount"));
        assertEquals(301L, offsets.get(0).getLong("costcenter"));
        assertEquals(701L, offsets.get(0).getLong("expenseitem"));
        assertEquals(500L, offsets.get(0).getLong("grpcostacccount"));
        // Bill 6002 is the offset from the run before in the fixture; it is deleted rather than
        // kept beside the new one.
        assertNull(MemoryStore.find("cad_mfgfeebill", 6002L));
    }

    @Test
    void aGroupBookKeepsTheOffsetsOfOtherPeriods() {
        // Adds an April offset, period 802, for book 500 beside the fixture's May one.
        MemoryStore.load("{\"cad_mfgfeebill\": [{\"id\": 6003, \"billno\": \"GRP-APR\", \"billstatus\": \"C\", \"org\": {\"$ref\": \"bos_org\", \"id\": 100},"
                + " \"costaccount\": {\"$ref\": \"cal_bd_costaccount\", \"id\": 500}, \"period\": {\"$ref\": \"bd_period\", \"id\": 802},"
                + " \"appnum\": \"sca\", \"sourcetype\": \"GROUP\", \"totalamount\": -90}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("groupOrCropCostAccountMap", Collections.singletonMap(500L, "group"));
        params.put("eliminPriceList", Collections.singletonList(500L));
        params.put("groupCorpMapperMap", Collections.singletonMap(500L, Collections.singletonList(501L)));
        importMfgBills(Arrays.asList(301L, 302L), params);
        // The April offset is not this run's to make again; only the May one is replaced.
        assertNotNull(MemoryStore.find("cad_mfgfeebill", 6003L));
        assertNull(MemoryStore.find("cad_mfgfeebill", 6002L));
    }

    @Test
    void aGroupBookOffsetsPerAllocationDimension() {
        // Template arguments: id (reused by %1$d for the bill number), org, cost account, an
        // optional group-book field, project, and amount.
        String bill = "{\"id\": %d, \"billno\": \"B%1$d\", \"org\": {\"$ref\": \"bos_org\", \"id\": %d}, \"costaccount\": {\"$ref\": \"cal_bd_costaccount\", \"id\": %d},"
                + " %s \"period\": {\"$ref\": \"bd_period\", \"id\": 801}, \"appnum\": \"sca\", \"sourcetype\": \"CONFIG\", \"allocmold\": \"A\","
                + " \"projectnumber\": {\"$ref\": \"bd_project\", \"id\": %d}, \"costcenter\": {\"$ref\": \"bos_costcenter\", \"id\": 301},"
                + " \"expenseitem\": {\"$ref\": \"bd_expenseitem\", \"id\": 702}, \"totalamount\": %d}";
        // Only the subsidiary bills carry this field, tying them to group book 500.
        String grp = "\"grpcostacccount\": {\"$ref\": \"cal_bd_costaccount\", \"id\": 500},";
        // Allocation standard 9901 for org 100 makes projectnumber the allocation dimension. The
        // group book's bills hold 500 per project, and subsidiary book 501's bills hold 100 and
        // 40.
        MemoryStore.load("{\"bd_project\": [{\"id\": 1501}, {\"id\": 1502}], \"sca_mfgfeeallocstdnew\": [{\"id\": 9901,"
                + " \"org\": {\"$ref\": \"bos_org\", \"id\": 100}, \"allocdim\": \"projectnumber\"}], \"cad_mfgfeebill\": ["
                + String.format(bill, 7001, 100, 500, "", 1501, 500) + "," + String.format(bill, 7002, 100, 500, "", 1502, 500) + ","
                + String.format(bill, 7101, 101, 501, grp, 1501, 100) + "," + String.format(bill, 7102, 101, 501, grp, 1502, 40) + "]}");
        Map<String, Object> params = new HashMap<>();
        params.put("groupOrCropCostAccountMap", Collections.singletonMap(500L, "group"));
        params.put("eliminPriceList", Collections.singletonList(500L));
        params.put("groupCorpMapperMap", Collections.singletonMap(500L, Collections.singletonList(501L)));
        importMfgBills(Arrays.asList(301L, 302L), params);
        // Each project's subsidiary amount is taken back once; the rows without a project (the
        // 300 on electricity) still meet.
        List<BigDecimal> offsets = MemoryStore.table("cad_mfgfeebill").values().stream()
                .filter(b -> "GROUP".equals(b.getString("sourcetype"))).map(b -> b.getBigDecimal("totalamount")).sorted().collect(Collectors.toList());
        // Offsets are taken back per project (-100 and -40), with the project-less -300 still
        // offset. The natural sort of BigDecimal puts -300 first.
        assertEquals(Arrays.asList(new BigDecimal("-300"), new BigDecimal("-100"), new BigDecimal("-40")), offsets);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> importMfgBills(List<Long> costCenters, Map<String, Object> params) {
        report = new MfgFeeImportReport();
        params.put("appnum", "sca");
        // Keys are built from the cost account id: "500" gives the period id, "currency500" the
        // book currency and "500dyn" the loaded period.
        params.put("500", 801L);
        params.put("currency500", 1L);
        params.put("500dyn", BusinessDataServiceHelper.loadSingle(801L, "bd_period"));
        params.put("collectReport", report);
        // The arguments are org 100, the set of cost accounts {500}, the cost centers to read and
        // the bill entity; the unchecked cast is needed because the dispatcher returns an untyped
        // result.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MfgfeeService", "importMfgBills",
                100L, new HashSet<>(Collections.singletonList(500L)), costCenters, "cad_mfgfeebill", params);
    }

    /**
     * Edits one stored row and saves it back, so the next service run reads the new value.
     */
    private static void set(String entity, Long id, String field, Object value) {
        DynamicObject object = MemoryStore.find(entity, id);
        object.set(field, value);
        MemoryStore.save(new DynamicObject[]{object});
    }

    private List<String> diffs() {
        List<String> diffs = new ArrayList<>();
        for (CollectDiff diff : report.getCollectDiffs()) {
            // Formats each diff as billNo@seq:reason, the form the expected lists are written in.
            diffs.add(diff.getBillNo() + "@" + diff.getSeq() + ":" + diff.getReason());
        }
        return diffs;
    }

    private List<DynamicObject> configBills() {
        return MemoryStore.table("cad_mfgfeebill").values().stream()
                .filter(b -> "CONFIG".equals(b.getString("sourcetype")) && b.getLong("org") == 100L).collect(Collectors.toList());
    }

    private DynamicObject configBill(String voucherEntry) {
        // Returns null when no bill carries that voucher entry, which assertBill reports through
        // assertNotNull.
        return configBills().stream().filter(b -> voucherEntry.equals(b.getString("voucherentry"))).findFirst().orElse(null);
    }

    private DynamicObject sysBill(Long srcEntryId) {
        return MemoryStore.table("cad_mfgfeebill").values().stream()
                .filter(b -> "SYS".equals(b.getString("sourcetype")) && b.getLong("srcbillentryid") == srcEntryId).findFirst().orElse(null);
    }

    private void assertBill(String voucherEntry, long costCenter, long expenseItem, long profitCenter, String amount, String allocMold) {
        DynamicObject bill = configBill(voucherEntry);
        assertNotNull(bill, voucherEntry);
        assertEquals(costCenter, bill.getLong("costcenter"));
        assertEquals(expenseItem, bill.getLong("expenseitem"));
        assertEquals(profitCenter, bill.getLong("profitcenter"));
        // compareTo ignores scale, so "250.5" matches a stored 250.50.
        assertEquals(0, new BigDecimal(amount).compareTo(bill.getBigDecimal("totalamount")));
        assertEquals(allocMold, bill.getString("allocmold"));
        assertEquals(801L, bill.getLong("period"));
        assertEquals("gl_voucher", bill.getString("srcbilltype"));
    }

    @Test
    void collectingTwiceInOnePeriodLeavesTheSameBills() throws IOException {
        // The charge-off row is linked to a row of a report priced in the same run.
        MemoryStore.clear();
        // A different fixture for org 10 and cost account 40, whose period 803 goes under the keys
        // "40", "currency40" and "40dyn".
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j8-mfgfee-again.json")), StandardCharsets.UTF_8));
        Map<String, Object> params = new HashMap<>();
        params.put("appnum", "sca");
        params.put("40", 803L);
        params.put("currency40", 1L);
        params.put("40dyn", BusinessDataServiceHelper.loadSingle(803L, "bd_period"));
        List<String> answers = new ArrayList<>();
        for (int run = 0; run < 2; run++) {
            // Each run gets its own copy of params, so nothing the service adds to the map carries
            // into the second run.
            answers.add(((Map<?, ?>) DispatchServiceHelper.invokeBizService("macc", "cad", "MfgfeeService", "importMfgBills",
                    10L, new HashSet<>(Collections.singletonList(40L)), new ArrayList<Long>(), "cad_mfgfeebill", new HashMap<>(params))).get("successQty").toString());
            List<String> amounts = MemoryStore.table("cad_mfgfeebill").values().stream()
                    .map(b -> b.getBigDecimal("totalamount").toPlainString()).sorted().collect(Collectors.toList());
            // The amounts are compared as sorted strings, which is why "-18.08" and "100.00" come
            // before "46.86". The same list after both runs shows the second run replaced the
            // first run's bills instead of adding to them.
            assertEquals(Arrays.asList("-18.08", "100.00", "46.86", "90.40"), amounts);
        }
        // Both runs must also report the same success count.
        assertEquals(answers.get(0), answers.get(1));
    }
}
