/*
 * Tests FactnedOutputService.importCompletion through the dispatch registry, against a store
 * reloaded from the j5 fixture before each test. Each call passes an empty map, a list of order
 * entries, the org, cost account 500, two empty lists, an app number and a progress key. It gets
 * back a string map whose colReportId points at a cad_colreport, which holds diffentry rows for
 * rows that were not collected and detailentry rows. The helpers find a completion bill by its
 * source inbound entry, its single cost row, and the report. Across the tests, repeat runs,
 * changed and unaudited sources, the aca app, batching, a missing period and the fact-import lock
 * are all checked against the stored bills.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;
import kd.macc.cad.common.helper.SimpleMutexHelper;

/**
 * Production inbound rows collected into completed-output bills through the collection-config
 * scheme, each matched to the cost object of its order entry and costed from its cost record,
 * under the org's import lock, with a collect report of the rows that did not arrive.
 */
class FactnedOutputServiceTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing first matters because tests save completion bills and edit sources;
        // actualCostAppAndBatches also calls seed itself to restart from the fixture.
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j5-completion.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsInboundRowsThroughTheRegistry() {
        // App "sca" makes the import use the standard cost app's schemes and keep cost rows.
        Map<String, String> result = importCompletion(100L, "sca");
        // The type is confirm rather than success because the collect report holds differences.
        assertEquals("confirm", result.get("type"));
        assertEquals("2", result.get("successQty"));
        // Row 1 is costed at the standard cost its material cost names, row 2 at its record's actual cost.
        DynamicObject first = billOf(30011L);
        assertEquals("RK-001-1", first.getString("billno"));
        assertEquals(301L, first.getLong("costcenter.id"));
        assertEquals(2001L, first.getDynamicObjectCollection("entryentity").get(0).getLong("costobject.id"));
        // compareTo is used instead of equals so that 10 and 10.00 match whatever the stored
        // scale.
        assertEquals(0, new BigDecimal("10").compareTo(first.getBigDecimal("completeqty")));
        assertEquals(0, new BigDecimal("25.00").compareTo(cost(first).getBigDecimal("amount")));
        DynamicObject second = billOf(30012L);
        assertEquals(2002L, second.getDynamicObjectCollection("entryentity").get(0).getLong("costobject.id"));
        assertEquals(0, new BigDecimal("15").compareTo(cost(second).getBigDecimal("amount")));
        // The row without a cost object and the row without a cost record are the report's differences.
        DynamicObjectCollection diffs = report(result).getDynamicObjectCollection("diffentry");
        // Two rows were left out: the first difference comes from bill RK-002 and names the cost
        // object, the second names the cost record.
        assertEquals(2, diffs.size());
        assertEquals("RK-002", diffs.get(0).getString("billno"));
        assertTrue(diffs.get(0).getString("reason").contains("成本核算对象"));
        assertTrue(diffs.get(1).getString("reason").contains("核算成本记录"));

        // Unchanged rows are not collected twice.
        assertEquals("0", importCompletion(100L, "sca").get("successQty"));
        // After the second run the table still holds two bills, so unchanged rows are neither
        // duplicated nor replaced.
        assertEquals(2, MemoryStore.table("cad_factnedoutputbill").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void chosenOrderEntriesCollectOnlyTheirRows() {
        // The scheme names the order entry in its rule mapping: only rows of order entry 1201 come.
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "FactnedOutputService",
                "importCompletion", Collections.emptyMap(), Collections.singletonList(1201L), 100L, 500L, new ArrayList<Long>(),
                new ArrayList<Long>(), "sca", "progress-completion");
        // The second argument, order entry 1201, restricts the collection to rows whose
        // manuentryid is 1201, which leaves one bill.
        assertEquals("1", result.get("successQty"));
        assertEquals("RK-001-1", billOf(30011L).getString("billno"));
        // Entry 30012 refers to another order entry, so it gets no bill.
        assertNull(billOf(30012L));
    }

    @Test
    void changedSourceIsReplacedAndVanishedSourceIsDeleted() {
        importCompletion(100L, "sca");
        // The old id is kept to show later that the bill is replaced by a new one, not updated in
        // place.
        long oldId = billOf(30011L).getLong("id");
        // A new audit of the inbound bill replaces its completion bills with new quantities.
        MemoryStore.load("{\"im_mdc_mftmanuinbill\": [{\"id\": 3001, \"billno\": \"RK-001\", \"billstatus\": \"C\","
                + " \"auditdate\": \"2024-06-20\", \"bookdate\": \"2024-06-20\", \"productionorg\": {\"$ref\": \"bos_org\", \"id\": 200},"
                + " \"billentry\": [{\"id\": 30011, \"seq\": 1, \"material\": {\"$ref\": \"bd_material\", \"id\": 601}, \"baseqty\": 12,"
                + " \"manuentryid\": 1201}]}]}");
        // Bill 3001 now holds only entry 30011, with baseqty 12, under a new audit date.
        Map<String, String> changed = importCompletion(100L, "sca");
        assertEquals("3", changed.get("successQty"));
        // A different id proves the completion bill was deleted and saved again.
        assertTrue(oldId != billOf(30011L).getLong("id"));
        assertEquals(0, new BigDecimal("12").compareTo(billOf(30011L).getBigDecimal("completeqty")));
        // The row that left the bill and, once unaudited, the whole bill lose their completion bills.
        assertNull(billOf(30012L));
        // Writing A into billstatus directly in the stored values marks inbound bill 3001
        // unaudited.
        MemoryStore.table("im_mdc_mftmanuinbill").get(3001L).values().put("billstatus", "A");
        // The table ends empty, so the single counted item here is the deletion of 3001's
        // remaining completion bill.
        assertEquals("1", importCompletion(100L, "sca").get("successQty"));
        assertTrue(MemoryStore.table("cad_factnedoutputbill").isEmpty());
    }

    @Test
    void actualCostAppAndBatches() throws IOException {
        // The actual cost app uses its own schemes and keeps no cost rows; the classification
        // scheme matches the row of its cost center to the cost object of its material.
        assertEquals("3", importCompletion(100L, "aca").get("successQty"));
        // The aca run collects three rows, one more than sca, and its bills carry the aca app
        // number.
        assertEquals("aca", billOf(30011L).getString("appnum"));
        assertTrue(billOf(30011L).getDynamicObjectCollection("entrycost").isEmpty());
        DynamicObject classified = billOf(30041L);
        // Scheme 903 is the classification scheme that picked up row 30041.
        assertEquals(903L, classified.getLong("collconfig"));
        assertEquals(2003L, classified.getDynamicObjectCollection("entryentity").get(0).getLong("costobject.id"));

        // One inbound bill per batch: each batch saves its own bills once.
        seed();
        // A factnedCollBatch value of "1" puts one inbound bill in each batch, so the fixture runs
        // in three batches.
        MemoryStore.load("{\"cad_bgparam\": [{\"id\": 1, \"key\": \"factnedCollBatch\", \"value\": \"1\"}]}");
        Map<String, String> result = importCompletion(100L, "sca");
        assertEquals("2", result.get("successQty"));
        // The bill count stays at 2 across three batches, and the report's detail rows name the
        // last batch as 3 of 3.
        assertTrue(details(result).contains("当前第3批，共3批。"));
    }

    @Test
    void failsWithoutACurrentPeriod() {
        // Emptying the period control table leaves the org without a current period.
        MemoryStore.table("cal_sysctrlentity").clear();
        Map<String, String> result = importCompletion(100L, "sca");
        // With the collect report on, the failure is recorded in the report, with status B, and
        // the call answers confirm.
        assertEquals("confirm", result.get("type"));
        assertEquals("B", report(result).getString("status"));
        // With the collect report off the failure reaches the caller as a tip.
        MemoryStore.load("{\"cad_bgparam\": [{\"id\": 1, \"key\": \"disableCollectReport\", \"value\": \"1\"}]}");
        // With disableCollectReport set to "1", the same failure comes back as a tip whose message
        // mentions the missing current period.
        Map<String, String> tip = importCompletion(100L, "sca");
        assertEquals("tip", tip.get("type"));
        assertTrue(tip.get("msg").contains("没有当前期间"));
        // Neither failed run saved a completion bill.
        assertTrue(MemoryStore.table("cad_factnedoutputbill").isEmpty());
    }

    @Test
    void answersWithoutCostCentersAndWhileLocked() {
        // Org 101 has no cost center configured for internal import, and the tip message says
        // exactly that.
        Map<String, String> noCostCenter = importCompletion(101L, "sca");
        assertEquals("tip", noCostCenter.get("type"));
        assertEquals("没有在成本参数中配置需要内部系统引入的成本中心。", noCostCenter.get("msg"));

        // The test takes the fact-import lock for org "100"; a null answer means it was free and
        // is now held here.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("fact-import", "100"));
        try {
            // While the lock is held, the run answers mutex and saves nothing.
            assertEquals("mutex", importCompletion(100L, "sca").get("type"));
            assertTrue(MemoryStore.table("cad_factnedoutputbill").isEmpty());
        } finally {
            SimpleMutexHelper.releaseXMutex("fact-import", "100");
        }
        // A finished run leaves the lock free for the next one.
        assertEquals("2", importCompletion(100L, "sca").get("successQty"));
        // Obtaining the lock again proves the finished run released it; the next line hands it
        // back so later tests are not blocked.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("fact-import", "100"));
        SimpleMutexHelper.releaseXMutex("fact-import", "100");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> importCompletion(Long orgId, String appNum) {
        // The empty map and the empty order entry list mean no order entry restriction.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "FactnedOutputService", "importCompletion",
                Collections.emptyMap(), new ArrayList<Long>(), orgId, 500L, new ArrayList<Long>(), new ArrayList<Long>(), appNum, "progress-completion");
    }

    /** The completion bill of the source entry, or null. */
    private static DynamicObject billOf(long sourceEntryId) {
        // This is a linear scan for the first bill whose sourcebillentry matches, and the match is
        // then read again through find by its primary key.
        for (DynamicObject bill : MemoryStore.table("cad_factnedoutputbill").values()) {
            if (bill.getLong("sourcebillentry") == sourceEntryId) {
                return MemoryStore.find("cad_factnedoutputbill", bill.getPkValue());
            }
        }
        // Null means no completion bill came from that entry.
        return null;
    }

    private static DynamicObject cost(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entrycost");
        // Asserting exactly one cost row makes a duplicated or missing row fail here, before any
        // amount is compared.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static DynamicObject report(Map<String, String> result) {
        // colReportId arrives as a string and is parsed to the report's id.
        return MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")));
    }

    private static String details(Map<String, String> result) {
        // Each detail row becomes "detail|checkdesc" and rows are joined by newlines, so a single
        // contains call searches every row.
        return report(result).getDynamicObjectCollection("detailentry").stream()
                .map(detail -> detail.getString("detail") + "|" + detail.getString("checkdesc")).collect(Collectors.joining("\n"));
    }

    @Test
    void rowOfAnUnauditedCostObjectIsADifference() throws IOException {
        // Cost object 2002 of row RK-001/2 is saved but not audited: the row is not collected.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j5-completion-unaudited.json")), StandardCharsets.UTF_8));
        // The extra fixture is loaded on top of the base one, so only cost object 2002 changes.
        Map<String, String> result = importCompletion(100L, "sca");
        assertNull(billOf(30012L));
        // The difference is found by bill number RK-001, entry seq 2 and a reason mentioning the
        // audit state.
        assertTrue(report(result).getDynamicObjectCollection("diffentry").stream().anyMatch(diff -> "RK-001".equals(diff.getString("billno"))
                && diff.getInt("entryseq") == 2 && diff.getString("reason").contains("已审核")));
    }
}
