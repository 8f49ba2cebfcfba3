/*
 * Each test calls ResourceUseService.importResourceUse through DispatchServiceHelper against an
 * in-memory store, then reads the resulting resource use bills, absorb bills, cost change records
 * and collect report back from MemoryStore tables. Every test starts from the JSON fixture loaded
 * by seed. Some tests layer extra rows on top with MemoryStore.load, and others change seeded
 * reports in place before running the import again. The private helpers find a bill by its source
 * entry id, format the amounts of its absorb bill, and flatten the collect report's difference and
 * detail rows into strings that the assertions compare or search.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;
import kd.macc.cad.common.helper.SimpleMutexHelper;

/**
 * Resources reported on process reports become resource use bills of the cost objects of
 * their orders (or of the product, by variety), with absorb bills at the resources' standard
 * prices, incrementally, under the org's resource import lock, with a collect report.
 */
class ResourceUseServiceTest {

    /**
     * Runs before every test. Clearing before loading keeps rows a previous test added or changed,
     * such as extra bills, a changed audit date or a locked status, out of the next test.
     */
    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j7-resourceuse.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsReportedResourcesThroughTheRegistry() {
        // The returned map holds strings only: counts such as successQty and changed, a type of
        // confirm, tip or error, a msg, and colReportId.
        Map<String, String> result = importResourceUse(100L, "sca");
        // This is the same four-bill count the rerun test later finds in sca_resourceuse.
        assertEquals("4", result.get("successQty"));
        assertEquals("confirm", result.get("type"));
        // resourceUse also fails if a source row produced more than one bill, so every lookup
        // doubles as a duplicate check.
        DynamicObject lathe = resourceUse(600111L);
        assertEquals(61L, lathe.getLong("resource"));
        assertEquals(301L, lathe.getLong("costcenter"));
        assertEquals("RPT-001-1-1", lathe.getString("billno"));
        DynamicObject row = lathe.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(2001L, row.getLong("costobject"));
        // compareTo is used instead of equals, so a stored scale such as 2.00 against 2 does not
        // fail the check.
        assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("facthour")));
        assertEquals(2002L, resourceUse(600211L).getDynamicObjectCollection("entryentity").get(0).getLong("costobject"));
        // The unaudited report and the one booked before the current period are not collected.
        assertNull(resourceUse(600311L));
        assertNull(resourceUse(600511L));
        // Absorb bills at the standard price: per hour with the attached element, per use, and the
        // work center's own price before the general one.
        assertEquals("60.00,10.00", amounts(600111L));
        assertEquals("12.00", amounts(600112L));
        assertEquals("60.00", amounts(600211L));
        // The resource without a price and the order without a cost object are reported.
        List<String> reasons = diffReasons(result);
        // The order matters here, because the two reasons are checked by index.
        assertEquals(2, reasons.size());
        // Each item is formatted as billno@entryseq|reason, so the prefix pins both the report and
        // its row, and the text check pins the cause.
        assertTrue(reasons.get(0).startsWith("RPT-001@3|") && reasons.get(0).contains("未维护自制/外协资源标准价目表"));
        assertTrue(reasons.get(1).startsWith("RPT-004@1|") && reasons.get(1).contains("成本核算对象"));
    }

    @Test
    void rerunsKeepUnchangedReportsAndReplaceChangedOnes() {
        importResourceUse(100L, "sca");
        // A second run with nothing changed creates nothing: successQty is 0, and the table sizes
        // stay at 4 and 3.
        assertEquals("0", importResourceUse(100L, "sca").get("successQty"));
        assertEquals(4, MemoryStore.table("sca_resourceuse").size());
        assertEquals(3, MemoryStore.table("sca_resourceabsorb").size());

        // RPT-002 audited again with more hours: its bill and absorb bill are made anew.
        DynamicObject report = MemoryStore.table("sfc_processreport").get(6002L);
        // The new audit date is what marks report 6002 as changed. The hours on the first sub-row
        // of its first entry are also set to 2.5.
        report.set("auditdate", new java.util.Date(1736900000000L));
        report.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(0)
                .set("facthour", new BigDecimal("2.5"));
        Map<String, String> changed = importResourceUse(100L, "sca");
        assertEquals("1", changed.get("successQty"));
        assertTrue(details(changed).contains("归集数据1条。"));
        // The table sizes are unchanged, so the old bill and its absorb bill were replaced rather
        // than kept beside the new ones; the amount moves from 60.00 to 100.00.
        assertEquals(4, MemoryStore.table("sca_resourceuse").size());
        assertEquals("100.00", amounts(600211L));
        assertEquals(3, MemoryStore.table("sca_resourceabsorb").size());
    }

    @Test
    void billsOfVanishedSourcesAndOldSchemesAreDeleted() {
        // Bill 7001 belongs to org 100 and cost account 500 but points at collconfig 999; the run
        // is expected to delete it.
        MemoryStore.load("{\"sca_resourceuse\": [{\"id\": 7001, \"billno\": \"OLD-1\", \"org\": 100, \"costaccount\": 500, \"collconfig\": 999,"
                + " \"costcenter\": 301, \"bookdate\": \"2025-01-05\", \"appnum\": \"sca\", \"vouchertype\": \" \", \"srcbilltype\": \"x\"}]}");
        importResourceUse(100L, "sca");
        assertNull(MemoryStore.find("sca_resourceuse", 7001L));

        // Billstatus "A" takes report 6001 out of the collected set, so the next run drops the
        // bills made from its rows.
        MemoryStore.table("sfc_processreport").get(6001L).set("billstatus", "A");
        Map<String, String> result = importResourceUse(100L, "sca");
        assertEquals("0", result.get("successQty"));
        // A run made up only of deletions still reports changed as 1, even though successQty is 0.
        assertEquals("1", result.get("changed"));
        assertNull(resourceUse(600111L));
        // The four bills minus the three from report 6001 leave one, the bill of report 6002.
        assertEquals(1, MemoryStore.table("sca_resourceuse").size());
        // Their absorb bills go with them.
        assertEquals(1, MemoryStore.table("sca_resourceabsorb").size());
        // The three deleted bills are those collected from report 6001.
        assertTrue(details(result).contains("删除单据3条"));
    }

    @Test
    void settledCostObjectsGetCostChangeRecords() {
        // Cost object account 1701 gives cost object 2001 a bizstatus of "B".
        MemoryStore.load("{\"cad_costobjectaccount\": [{\"id\": 1701, \"costobject\": 2001, \"bizstatus\": \"B\"}]}");
        importResourceUse(100L, "sca");
        List<DynamicObject> records = new ArrayList<>(MemoryStore.table("sca_costchangerecord").values());
        // There is one record for each of the three bills collected from report 6001, which is the
        // only report collected onto cost object 2001.
        assertEquals(3, records.size());
        assertTrue(records.stream().allMatch(record -> record.getLong("costobject") == 2001L && record.getLong("sourcebill") == 6001L
                && "sca_resourceuse".equals(record.getString("businessbill"))));
    }

    @Test
    void otherAppCollectsByVarietyWithoutAbsorbBills() {
        // Under app "aca", only the row of report 6002 is collected, and it goes to cost object
        // 2005 instead of the 2002 used under "sca".
        Map<String, String> result = importResourceUse(100L, "aca");
        assertEquals("1", result.get("successQty"));
        DynamicObject bill = resourceUse(600211L);
        assertEquals("aca", bill.getString("appnum"));
        assertEquals(2005L, bill.getDynamicObjectCollection("entryentity").get(0).getLong("costobject"));
        // Workshop one has no variety rule for this app: its reports are not collected.
        assertNull(resourceUse(600111L));
        // The aca run writes no absorb bills at all, so the table stays empty.
        assertTrue(MemoryStore.table("sca_resourceabsorb").isEmpty());
    }

    @Test
    void processPlanRowWithoutCostCenterStopsTheOrderScheme() {
        // These rows switch on processcost for org 100 and add an enabled "sca" scheme that reads
        // process plans (sfc_manftech). Its field map takes the cost center from the work center
        // of the operation row. The plan's single operation row points at work center 813.
        MemoryStore.load("{\"cad_sysparam\": [{\"id\": 1601, \"org\": 100, \"processcost\": true}],"
                + " \"mpdm_workcentre\": [{\"id\": 813, \"number\": \"WC-PNT\"}],"
                + " \"cad_collconfig\": [{\"id\": 931, \"number\": \"CFG-PS\", \"appnum\": \"sca\", \"enable\": true, \"org\": 100,"
                + "  \"sourcebill\": \"sfc_manftech\", \"costbill\": \"cad_processstructure\", \"calmethod\": \"RO\", \"costcalcdimension\": 701,"
                + "  \"fieldmapentity\": [{\"id\": 9311, \"costfield\": \"id\", \"selectvalue\": \"1\", \"srcfield\": \"oprentryentity.id\"},"
                + "   {\"id\": 9312, \"costfield\": \"mftorderentryid\", \"selectvalue\": \"1\", \"srcfield\": \"mftentryseq\"},"
                + "   {\"id\": 9313, \"costfield\": \"costcenter\", \"selectvalue\": \"1\", \"srcfield\": \"oprentryentity.workcenter\"}]}],"
                + " \"sfc_manftech\": [{\"id\": 5001, \"billno\": \"OP-001\", \"billstatus\": \"C\", \"auditdate\": \"2025-01-05 10:00:00\","
                + "  \"mftentryseq\": 1101, \"org\": {\"$ref\": \"bos_org\", \"id\": 200},"
                + "  \"oprentryentity\": [{\"id\": 50011, \"seq\": 1, \"workcenter\": {\"$ref\": \"mpdm_workcentre\", \"id\": 813}}]}]}");
        Map<String, String> result = importResourceUse(100L, "sca");
        assertEquals("0", result.get("successQty"));
        assertTrue(MemoryStore.table("sca_resourceuse").isEmpty());
        // The difference sits on OP-001-1 at entry seq 0. The scheme stops as a whole, so not even
        // the reports that other tests collect become bills.
        assertEquals(Collections.singletonList("OP-001-1@0|工序计划单对应行未正确匹配上成本中心，请确认成本中心映射配置。"), diffReasons(result));
    }

    @Test
    void answersWithoutCostCentersAndWhileLocked() {
        // Org 101 is answered with a tip before anything is collected.
        Map<String, String> noCostCenter = importResourceUse(101L, "sca");
        assertEquals("tip", noCostCenter.get("type"));
        assertEquals("没有在成本参数中配置需要内部系统引入的成本中心。", noCostCenter.get("msg"));

        // The test expects null when it takes the org's "resource-import" lock, so holding the
        // lock here makes the service's own attempt fail.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("resource-import", "100"));
        try {
            Map<String, String> locked = importResourceUse(100L, "sca");
            assertEquals("error", locked.get("type"));
            // The error message names the busy lock, and no bill was written.
            assertTrue(locked.get("msg").contains("resource-import"));
            assertTrue(MemoryStore.table("sca_resourceuse").isEmpty());
        } finally {
            // The lock is released in finally, so a failed assertion cannot leave it held for the
            // rest of this test.
            SimpleMutexHelper.releaseXMutex("resource-import", "100");
        }
        // Once the lock is free, the same import collects all four bills.
        assertEquals("4", importResourceUse(100L, "sca").get("successQty"));
        // Taking the lock again succeeds, which shows that a successful import released it.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("resource-import", "100"));
        SimpleMutexHelper.releaseXMutex("resource-import", "100");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> importResourceUse(Long orgId, String appNum) {
        // The positional arguments are an empty map, an empty id list, the org, cost account 500,
        // two more empty lists, the app number and a progress key. Only the org and the app number
        // vary between tests.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "ResourceUseService", "importResourceUse",
                Collections.emptyMap(), new ArrayList<Long>(), orgId, 500L, new ArrayList<Long>(), new ArrayList<Long>(), appNum, "progress-resourceuse");
    }

    /** The resource use bill of the reported resource row, or null. */
    private static DynamicObject resourceUse(long srcEntryId) {
        // Every bill in the table is scanned and matched on srcentryid.
        List<DynamicObject> found = MemoryStore.table("sca_resourceuse").values().stream()
                .filter(bill -> bill.getLong("srcentryid") == srcEntryId).collect(Collectors.toList());
        assertFalse(found.size() > 1, "resource use doubled for " + srcEntryId);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The amounts of the absorb bill made from the row's resource use bill, comma-separated. */
    private static String amounts(long srcEntryId) {
        // This expects the row to have been collected, since resourceUse returns null otherwise.
        long billId = resourceUse(srcEntryId).getLong("id");
        List<DynamicObject> absorbs = MemoryStore.table("sca_resourceabsorb").values().stream()
                .filter(absorb -> absorb.getLong("sourcebill") == billId).collect(Collectors.toList());
        // Each resource use bill must have exactly one absorb bill whose sourcebill is its id.
        assertEquals(1, absorbs.size());
        return absorbs.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getBigDecimal("amount").setScale(2).toPlainString()).collect(Collectors.joining(","));
    }

    private static DynamicObject report(Map<String, String> result) {
        // The collect report is found by the colReportId string in the result map.
        return MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")));
    }

    /** The report's differences as "billno@seq|reason". */
    private static List<String> diffReasons(Map<String, String> result) {
        return report(result).getDynamicObjectCollection("diffentry").stream()
                .map(diff -> diff.getString("billno") + "@" + diff.getInt("entryseq") + "|" + diff.getString("reason"))
                .collect(Collectors.toList());
    }

    private static String details(Map<String, String> result) {
        // Each detail is joined with its checkdesc, one per line, and the tests search the result
        // with contains.
        return report(result).getDynamicObjectCollection("detailentry").stream()
                .map(detail -> detail.getString("detail") + "|" + detail.getString("checkdesc")).collect(Collectors.joining("\n"));
    }

    @Test
    void reportOfAnUnauditedCostObjectIsADifference() throws IOException {
        // Cost object 2002 of order entry 1201 is saved but not audited: report RPT-002 is not collected.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j7-resourceuse-unaudited.json")), StandardCharsets.UTF_8));
        // Only the unaudited fixture differs from the other runs, and the difference sits on row 1
        // of RPT-002.
        Map<String, String> result = importResourceUse(100L, "sca");
        assertNull(resourceUse(600211L));
        assertTrue(diffReasons(result).stream().anyMatch(reason -> reason.startsWith("RPT-002@1|") && reason.contains("已审核")));
    }

    @Test
    void reportsEveryBillDeleted() throws IOException {
        // One bill of an old scheme and one whose source row vanished: both go, and both are counted.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j7-resourceuse-deleted.json")), StandardCharsets.UTF_8));
        // The whole message is compared, so both deletions must be counted in it, next to the one
        // new bill.
        assertEquals("引入成功。新增1条。删除2条。", importResourceUse(100L, "sca").get("msg"));
        assertNull(MemoryStore.find("sca_resourceuse", 7001L));
        assertNull(MemoryStore.find("sca_resourceuse", 7002L));
    }
}
