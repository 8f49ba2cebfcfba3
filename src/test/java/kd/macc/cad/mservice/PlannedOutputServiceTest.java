/*
 * Drives importPlannedOut through the dispatch registry on a fixture of manufacturing orders
 * (pom_mftorder), cost objects, collection configs and parameters, then reads
 * cad_plannedoutputbill, cad_costobject and the cad_colreport difference lines straight from
 * MemoryStore. A row's own bill is found by sourcebillentry with fromlogid 0, while bills made
 * from order change logs carry the log's id in fromlogid. Tests change stored rows, configs and
 * parameters between runs, and sometimes call seed() again mid-test, to cover incremental updates,
 * deletions, change-log bills, profit centers, reopened rows and failures. The run holds an
 * exclusive mutex keyed "plan-import" and the org id.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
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
 * Planned output bills collected from manufacturing order rows through the collection-config
 * scheme, with the cost objects the order method needs, profit centers, order change logs, and
 * updates and deletions on a later run.
 */
class PlannedOutputServiceTest {

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j9-plannedoutput.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsOrderRowsThroughTheRegistry() {
        // An empty entry id list means all order rows of org 100 in cost account 500.
        Map<String, String> result = importPlannedOut(100L, Collections.emptyList());
        // Three audited rows collected; the joint product row has no cost object and is a difference.
        assertEquals("confirm", result.get("type"));
        assertEquals("3", result.get("successQty"));
        DynamicObject first = billOf(1101L);
        assertEquals("MO-001-1", first.getString("billno"));
        assertEquals(2001L, first.getLong("costobject"));
        assertEquals(301L, first.getLong("costcenter"));
        assertEquals(70, first.getBigDecimal("wipqty").intValue());
        assertEquals(150L, first.getLong("profitcenter"));
        // Stock-in above the planned quantity leaves no work in process.
        assertEquals(0, billOf(1102L).getBigDecimal("wipqty").intValue());
        // The cost objects of the other rows were collected first, and the bills point at them.
        DynamicObject costObject = MemoryStore.find("cad_costobject", billOf(1201L).getLong("costobject"));
        assertEquals(1201L, costObject.getLong("probill"));
        assertEquals(302L, billOf(1201L).getLong("costcenter"));
        // Neither row 1301 nor row 1202 gets a bill.
        assertNull(billOf(1301L));
        assertNull(billOf(1202L));
        // The difference for row 1202 is MO-002 entry 2, and its reason names the cost object.
        DynamicObject diff = report(result).getDynamicObjectCollection("diffentry").get(0);
        assertEquals("MO-002", diff.getString("billno"));
        assertEquals(2, diff.getInt("entryseq"));
        assertTrue(diff.getString("reason").contains("成本核算对象"));
    }

    @Test
    void laterRunUpdatesChangedRowsDeletesVanishedOnesAndKeepsTheRest() {
        importPlannedOut(100L, Collections.emptyList());
        long firstId = billOf(1101L).getLong("id");
        // A second run with no source change collects nothing and keeps the three bills.
        Map<String, String> unchanged = importPlannedOut(100L, Collections.emptyList());
        assertEquals("0", unchanged.get("successQty"));
        assertEquals(3, MemoryStore.table("cad_plannedoutputbill").size());

        // One row's quantity changes and order 1002 goes to status A, which should give one update
        // and one deletion.
        orderRow(1101L).set("qty", 120);
        MemoryStore.table("pom_mftorder").get(1002L).set("billstatus", "A");
        Map<String, String> changed = importPlannedOut(100L, Collections.emptyList());
        assertTrue(changed.get("msg").contains("修改1条。删除1条。"), changed.get("msg"));
        // Same id: the bill was changed in place.
        assertEquals(firstId, billOf(1101L).getLong("id"));
        assertEquals(120, billOf(1101L).getBigDecimal("qty").intValue());
        // Row 1201 belongs to order 1002, and its bill is gone once that order's status changed.
        assertNull(billOf(1201L));
    }

    @Test
    void chosenOrderRowsOnlyAndTheirChangeLogs() {
        // Adds an empty outsourcing split log table and one change log, XG01, for row 1101 whose
        // quantity text goes from 100 to 120.
        MemoryStore.load("{\"om_mftorder_splitog\": [], \"pom_xmftorderlog\": [{\"id\": 1601, \"xbillno\": \"XG01\", \"changestatus\": \"B\","
                + " \"srcbillid\": 1001, \"srcbillentryid\": 1101, \"biztime\": \"2024-06-08\", \"entryentity\": [{\"id\": 16011, \"qty\": \"100->120↑\"}]}]}");
        // Only row 1101 is asked for, and two bills come back: the row's own and one for its
        // change log.
        assertEquals("2", importPlannedOut(100L, Collections.singletonList(1101L)).get("successQty"));
        assertNull(billOf(1102L));
        // The change log becomes a bill of the changed quantity, once.
        DynamicObject logBill = MemoryStore.table("cad_plannedoutputbill").values().stream()
                .filter(bill -> bill.getLong("fromlogid") == 1601L).findFirst().orElse(null);
        // The log bill's number is the row's bill number, "-bg-", and the log's number.
        assertEquals("MO-001-1-bg-XG01", logBill.getString("billno"));
        // The quantity is the change itself: 120 - 100 = 20.
        assertEquals(20, logBill.getBigDecimal("qty").intValue());
        assertEquals("pom_xmftorderlog", logBill.getString("srcbilltype"));
        // A run over all rows adds the two others and keeps the row's bill and its log bill.
        assertEquals("2", importPlannedOut(100L, Collections.emptyList()).get("successQty"));
        // The second run adds rows 1102 and 1201 without adding the log bill again: three row
        // bills plus one log bill makes 4.
        assertEquals(4, MemoryStore.table("cad_plannedoutputbill").size());
    }

    @Test
    void profitCentersOnlyWhenTheOrgCalculatesByThem() throws IOException {
        // With no profit center on cost object 2001, row 1101's bill keeps none (getLong gives 0),
        // and a difference naming MO-001-1 and the profit center is reported.
        MemoryStore.table("cad_costobject").get(2001L).set("profitcenter", null);
        Map<String, String> result = importPlannedOut(100L, Collections.emptyList());
        assertEquals(0L, billOf(1101L).getLong("profitcenter"));
        assertTrue(report(result).getDynamicObjectCollection("diffentry").stream()
                .anyMatch(diff -> diff.getString("reason").contains("MO-001-1") && diff.getString("reason").contains("利润中心")));

        // Reseeding restores the profit center, so only the parameter below differs.
        seed();
        // With profit centers off for the org in cad_sysparam, even row 1102's bill has no profit
        // center.
        MemoryStore.table("cad_sysparam").get(560L).set("enableprofitcenter", false);
        importPlannedOut(100L, Collections.emptyList());
        assertEquals(0L, billOf(1102L).getLong("profitcenter"));
    }

    @Test
    void changeLogsOfProductionOrdersNeedNoOutsourcingSplitLog() {
        // Unlike the earlier test, no split log table is loaded, and the change log still makes
        // exactly one bill.
        MemoryStore.load("{\"pom_xmftorderlog\": [{\"id\": 1601, \"xbillno\": \"XG01\", \"changestatus\": \"B\", \"srcbillid\": 1001,"
                + " \"srcbillentryid\": 1101, \"biztime\": \"2024-06-08\", \"entryentity\": [{\"id\": 16011, \"qty\": \"100->120↑\"}]}]}");
        importPlannedOut(100L, Collections.emptyList());
        assertEquals(1L, MemoryStore.table("cad_plannedoutputbill").values().stream().filter(bill -> bill.getLong("fromlogid") == 1601L).count());
    }

    @Test
    void aLogOfARowCollectedInTwoCostCentersYieldsOneBill() {
        // Two stored bills for row 1301 share one number and differ only in cost center; the
        // template ends at the costcenter key so each bill appends its own value.
        String template = "\"billno\": \"MO-003-1\", \"accountorg\": 100, \"costaccount\": 500, \"appnum\": \"sca\", \"billstatus\": \"C\","
                + " \"sourcebill\": 1003, \"sourcebillentry\": 1301, \"qty\": 10, \"bizdate\": \"2024-06-10\", \"costcenter\": ";
        MemoryStore.load("{\"cad_plannedoutputbill\": [{\"id\": 1701, " + template + "301}, {\"id\": 1702, " + template + "302}],"
                + " \"pom_xmftorderlog\": [{\"id\": 1601, \"xbillno\": \"XG01\", \"changestatus\": \"B\", \"srcbillid\": 1003,"
                + " \"srcbillentryid\": 1301, \"biztime\": \"2024-06-08\", \"entryentity\": [{\"id\": 16011, \"qty\": \"10->12↑\"}]}]}");
        importPlannedOut(100L, Collections.emptyList());
        // The row's bills in cost centers 301 and 302 share a number: the log becomes one bill.
        assertEquals(1L, MemoryStore.table("cad_plannedoutputbill").values().stream().filter(bill -> bill.getLong("fromlogid") == 1601L).count());
    }

    @Test
    void reopenedRowsOfSettledCostObjectsWithAndWithoutConfirmation() {
        // Adds a field mapping to collection config 903 that fills closestatu with 1 from the
        // row's closed flag.
        DynamicObject closeMapping = MemoryStore.table("cad_collconfig").get(903L).getDynamicObjectCollection("fieldmapentity").addNew();
        closeMapping.set("costfield", "closestatu");
        closeMapping.set("selectvalue", "1");
        closeMapping.set("srcfield", "treeentryentity.closed");
        // Both rows are collected while closed, then opened again before the next run.
        orderRow(1101L).set("closed", true);
        orderRow(1102L).set("closed", true);
        importPlannedOut(100L, Collections.emptyList());
        orderRow(1101L).set("closed", false);
        orderRow(1102L).set("closed", false);
        // Both cost objects are given accounts in bizstatus B, but only cost object 2001 has a
        // cost confirmation.
        MemoryStore.load("{\"cad_costobjectaccount\": [{\"id\": 2101, \"costobject\": 2001, \"costaccount\": 500, \"bizstatus\": \"B\"},"
                + " {\"id\": 2102, \"costobject\": " + billOf(1102L).getLong("costobject") + ", \"costaccount\": 500, \"bizstatus\": \"B\"}],"
                + " \"sca_costconfirm\": [{\"id\": 2201, \"costobject\": 2001, \"costaccount\": 500, \"period\": 540, \"bizstatus\": \"B\"}]}");
        Map<String, String> result = importPlannedOut(100L, Collections.emptyList());
        // Only cost object 2001 has a confirmation; the other one must not break the run.
        assertEquals("A", report(result).getString("status"));
    }

    @Test
    void answersWithoutCostCentersWhileLockedAndOnFailure() {
        // Org 101 has no cost object rule and is answered with a tip.
        Map<String, String> noCostCenter = importPlannedOut(101L, Collections.emptyList());
        assertEquals("tip", noCostCenter.get("type"));
        assertEquals("没有可用的成本核算对象规则。", noCostCenter.get("msg"));

        assertNull(SimpleMutexHelper.checkAndRequireXMutex("plan-import", "100"));
        try {
            // While the test holds the lock the run answers "mutex" and writes no bill.
            assertEquals("mutex", importPlannedOut(100L, Collections.emptyList()).get("type"));
            assertTrue(MemoryStore.table("cad_plannedoutputbill").isEmpty());
        } finally {
            SimpleMutexHelper.releaseXMutex("plan-import", "100");
        }

        // Without a current period the run fails: the report records it, or with the report off
        // the caller gets the exception's message.
        MemoryStore.table("cal_sysctrlentity").clear();
        Map<String, String> failed = importPlannedOut(100L, Collections.emptyList());
        // With the report on, the failure still answers confirm and the report's status is B.
        assertEquals("confirm", failed.get("type"));
        assertEquals("B", report(failed).getString("status"));
        // Turning the collection report off in cad_bgparam makes the same failure answer as a tip
        // carrying the exception's message.
        MemoryStore.load("{\"cad_bgparam\": [{\"id\": 1, \"key\": \"disableCollectReport\", \"value\": \"1\"}]}");
        Map<String, String> noReport = importPlannedOut(100L, Collections.emptyList());
        assertEquals("tip", noReport.get("type"));
        assertTrue(noReport.get("msg").contains("当前期间"), noReport.get("msg"));
        // Getting the lock after the failed runs shows they released it; the test frees it again
        // at once.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("plan-import", "100"));
        SimpleMutexHelper.releaseXMutex("plan-import", "100");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> importPlannedOut(Long orgId, List<Long> mftOrderEntryIds) {
        // Arguments are an empty map, the org, cost account 500, an empty list, a mutable copy of
        // the chosen entry ids, another empty list, the app number and a progress key.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "PlannedOutputService", "importPlannedOut",
                Collections.emptyMap(), orgId, 500L, new ArrayList<Long>(), new ArrayList<>(mftOrderEntryIds), new ArrayList<Long>(),
                "sca", "progress-plannedoutput");
    }

    private static DynamicObject report(Map<String, String> result) {
        return MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")));
    }

    private static DynamicObject orderRow(long entryId) {
        // Searches the treeentryentity rows of every stored order; fields set on the returned row
        // are seen by the next run.
        return MemoryStore.table("pom_mftorder").values().stream().flatMap(order -> order.getDynamicObjectCollection("treeentryentity").stream())
                .filter(row -> row.getLong("id") == entryId).findFirst().orElse(null);
    }

    /** The stored planned output bill of the order row (not of its change logs), or null. */
    private static DynamicObject billOf(long entryId) {
        List<DynamicObject> found = MemoryStore.table("cad_plannedoutputbill").values().stream()
                .filter(bill -> bill.getLong("sourcebillentry") == entryId && bill.getLong("fromlogid") == 0L).collect(Collectors.toList());
        // More than one own bill for a row fails the test here.
        assertTrue(found.size() <= 1, "planned output doubled for " + entryId);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    void rowOfAnUnauditedCostObjectIsADifference() throws IOException {
        // Cost object 2001 of row MO-001/1 is saved but not audited: the row is not collected, and
        // the cost objects collected first do not make it a second one.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j9-plannedoutput-unaudited.json")), StandardCharsets.UTF_8));
        Map<String, String> result = importPlannedOut(100L, Collections.emptyList());
        assertNull(billOf(1101L));
        // Exactly one cost object still points at row 1101: collecting the other cost objects
        // first did not add another for it.
        assertEquals(1L, MemoryStore.table("cad_costobject").values().stream().filter(co -> co.getLong("probill") == 1101L).count());
        // The difference names order MO-001 entry 1 and its reason mentions the audit state.
        assertTrue(report(result).getDynamicObjectCollection("diffentry").stream().anyMatch(diff -> "MO-001".equals(diff.getString("billno"))
                && diff.getInt("entryseq") == 1 && diff.getString("reason").contains("已审核")));
    }
}
