/*
 * Tests importWorkQtyCollect through DispatchServiceHelper against an in-memory store seeded from
 * j12-workqty.json. invoke always passes org 100, the id 500, an empty list, the chosen
 * manufacturing org ids, an app number and a progress key, and gets back string values for type,
 * msg and successQty. The bill and entry helpers look up stored sca_workqtycollec rows by source
 * bill number and row, then read their first entry. To reach the error and tip branches, tests
 * change seed tables or hold the org's work-import mutex before calling, and then check that the
 * stored bills are unchanged.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;
import kd.macc.cad.common.helper.SimpleMutexHelper;

/**
 * Work quantities collected from work report rows through the collection-config scheme,
 * each with the cost object of its cost center, replacing the scheme's earlier bills of the
 * period, under the org's import lock.
 */
class WorkQtyCollectServiceTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing first keeps rows written by one test's imports out of the next test.
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j12-workqty.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsThroughTheRegistryAndASecondRunReplaces() {
        Map<String, String> result = importWorkQty(Collections.emptyList());
        assertEquals("success", result.get("type"));
        // Four rows are added and one bill is deleted: 5001 is the only earlier bill of the
        // period.
        assertEquals("引入成功。新增4条。删除1条。", result.get("msg"));
        assertEquals("4", result.get("successQty"));
        // The earlier bill of the period is replaced; the April one is outside the period and kept.
        assertNull(MemoryStore.find("sca_workqtycollec", 5001L));
        assertNotNull(MemoryStore.find("sca_workqtycollec", 5002L));
        // Each row finds the cost object of its own cost center; a material without one is kept bare.
        DynamicObject row = bill("WR-001", 1);
        assertEquals(301L, row.getLong("costcenter"));
        assertEquals(1501L, row.getLong("costdriver"));
        // Each bill is checked through its first entry only. WR-001 row 1 brings quantity 8 and
        // the cost object of cost center 301.
        assertEquals(8, entry(row).getInt("qty"));
        assertEquals(2001L, entry(row).getLong("costobject"));
        assertEquals(2002L, entry(bill("WR-001", 2)).getLong("costobject"));
        assertEquals(2003L, entry(bill("WR-002", 1)).getLong("costobject"));
        assertNull(entry(bill("WR-002", 2)).get("costobject"));
        // WR-003 row 1 produces no bill at all.
        assertNull(bill("WR-003", 1));

        Map<String, String> again = importWorkQty(Collections.emptyList());
        // The second run deletes the four bills the first run made and adds four again. The table
        // then holds those four plus the April bill 5002, which is 5.
        assertEquals("引入成功。新增4条。删除4条。", again.get("msg"));
        assertEquals(5, MemoryStore.table("sca_workqtycollec").size());
    }

    @Test
    void multiFactoryOrgCollectsTheCostCentersOfTheChosenFactory() {
        // The load adds a system parameter row that switches multi-factory on for org 100. Passing
        // factory 200 as the manufacturing org then limits the run to its cost centers: 2 rows,
        // with WR-001 row 2 in and WR-002 row 1 out.
        MemoryStore.load("{\"cad_sysparam\": [{\"id\": 1, \"org\": 100, \"enablemultifactory\": true}]}");
        assertEquals("2", importWorkQty(Collections.singletonList(200L)).get("successQty"));
        assertNotNull(bill("WR-001", 2));
        assertNull(bill("WR-002", 1));
    }

    @Test
    void emptyCostDriverStopsTheRunBeforeAnyChange() {
        // The scheme now takes the cost driver from a source field holding none: unset, then 0.
        MemoryStore.table("cad_collconfig").get(901L).getDynamicObjectCollection("fieldmapentity").get(4).set("selectvalue", "1");
        MemoryStore.table("cad_collconfig").get(901L).getDynamicObjectCollection("fieldmapentity").get(4).set("srcfield", "driverid");
        // While driverid is still unset on the reports, the run already answers error.
        assertEquals("error", importWorkQty(Collections.emptyList()).get("type"));
        // With every report's driverid set to 0, the run fails with the empty-cost-driver message
        // and a count of "0". The two seeded bills 5001 and 5002 are the only keys left, so
        // nothing was deleted or added.
        MemoryStore.table("sfc_workreport").values().forEach(report -> report.set("driverid", 0L));
        Map<String, String> result = importWorkQty(Collections.emptyList());
        assertEquals("error", result.get("type"));
        assertEquals("引入失败，存在成本动因为空的单据。", result.get("msg"));
        assertEquals("0", result.get("successQty"));
        assertEquals(Arrays.asList(5001L, 5002L), new ArrayList<>(MemoryStore.table("sca_workqtycollec").keySet()));
    }

    @Test
    void failuresAnswerWithoutWriting() {
        // Without a current period the save cannot tell which earlier bills to replace.
        MemoryStore.table("cal_sysctrlentity").clear();
        Map<String, String> noPeriod = importWorkQty(Collections.emptyList());
        assertEquals("tip", noPeriod.get("type"));
        assertTrue(noPeriod.get("msg").startsWith("导入存在异常："));
        assertEquals(2, MemoryStore.table("sca_workqtycollec").size());

        // A null result means the test now holds the exclusive work-import mutex for org "100".
        // While it is held, the import answers error and writes nothing.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("work-import", "100"));
        try {
            assertEquals("error", importWorkQty(Collections.emptyList()).get("type"));
            assertEquals(2, MemoryStore.table("sca_workqtycollec").size());
        } finally {
            // The lock is released in finally, so it is never left held, whether or not the
            // assertions pass.
            SimpleMutexHelper.releaseXMutex("work-import", "100");
        }
        // An app without a work quantity collection runs no step.
        assertEquals("0", invoke("xx", Collections.emptyList()).get("successQty"));
        assertEquals(2, MemoryStore.table("sca_workqtycollec").size());
    }

    private static Map<String, String> importWorkQty(List<Long> manuOrgIds) {
        return invoke("sca", manuOrgIds);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> invoke(String appNum, List<Long> manuOrgIds) {
        // The manufacturing org ids are copied into a new ArrayList, so an immutable list from
        // Collections can be passed in.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "WorkQtyCollectService", "importWorkQtyCollect",
                100L, 500L, new ArrayList<Long>(), new ArrayList<>(manuOrgIds), appNum, "progress-workqty");
    }

    /** The stored work quantity bill of the source bill's row, or null. */
    private static DynamicObject bill(String srcBillNo, int row) {
        // This takes the first stored bill whose source bill number and source row both match. It
        // returns null when none does, which the tests use to show a row was not collected.
        return MemoryStore.table("sca_workqtycollec").values().stream()
                .filter(bill -> srcBillNo.equals(bill.getString("srcbillnumber")) && bill.getInt("srcbillrow") == row)
                .findFirst().orElse(null);
    }

    private static DynamicObject entry(DynamicObject bill) {
        // Only the first entry of a bill is read; the tests expect one per collected row.
        return bill.getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    void reportOfAnEarlierPeriodIsNeverCollected() throws IOException {
        // WR-APR is dated in April, before the current period (May): no run collects it.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j12-workqty-april.json")), StandardCharsets.UTF_8));
        // Running twice shows that neither the first import nor the replacing second one picks up
        // the April report.
        importWorkQty(Collections.emptyList());
        importWorkQty(Collections.emptyList());
        assertNull(bill("WR-APR", 1));
    }
}
