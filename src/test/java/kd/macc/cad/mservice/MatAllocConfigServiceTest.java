/*
 * Drives importMatAlloc through DispatchServiceHelper with an org, a cost account, app "sca",
 * target entity "sca_matalloc" and a progress key. The store is reloaded from j14-matalloc.json
 * before each test. Answers come back as a string map (successQty, type, msg, colReportId), and
 * the tests then read the written sca_matalloc records and the cad_colreport found by that id.
 * allocOf looks a record up by its source requisition entry and fails when two records share one,
 * so every lookup also checks against double collection.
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
import java.sql.Date;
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
 * Material requisition rows collected through the collection-config scheme into material
 * allocation records of the cost centers their production org stands for: a row of an existing
 * cost object is a direct use, any other a common use still to be allocated; under the org's
 * import lock, with a collect report.
 */
class MatAllocConfigServiceTest {

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j14-matalloc.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsThroughTheRegistry() {
        Map<String, String> result = importMatAlloc(100L, 500L);
        // Three records are saved, for entries 1101, 1102 and 1201. The answer type is confirm
        // rather than tip.
        assertEquals("3", result.get("successQty"));
        assertEquals("confirm", result.get("type"));
        DynamicObject direct = allocOf(1101L);
        assertEquals(301L, direct.getLong("costcenter"));
        assertEquals(2001L, direct.getLong("costobject"));
        // A row of an existing cost object is stored as usetype A and already allocstatus B; the
        // common-use row below gets usetype B and allocstatus A.
        assertEquals("A", direct.getString("usetype"));
        assertEquals("B", direct.getString("allocstatus"));
        DynamicObject common = allocOf(1102L);
        assertEquals("MR-001-2", common.getString("billno"));
        assertEquals(602L, common.getLong("material"));
        // compareTo ignores scale, so 45 and 45.00 both pass where equals would not.
        assertEquals(0, common.getBigDecimal("useamount").compareTo(new BigDecimal("45")));
        assertEquals(202405L, common.getLong("period"));
        assertEquals("B", common.getString("usetype"));
        assertEquals("A", common.getString("allocstatus"));
        assertEquals(302L, allocOf(1201L).getLong("costcenter"));
        // The unaudited requisition is not read; the row dated after its org's cost center
        // relation ended has no cost center and is reported as a difference.
        assertNull(allocOf(1401L));
        // Entry 1401 belongs to the unaudited requisition, and 1301 is the row dated past its cost
        // center relation; neither is stored.
        assertNull(allocOf(1301L));
        DynamicObject report = MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")));
        assertEquals("matalloc", report.getString("colobj"));
        DynamicObject diff = report.getDynamicObjectCollection("diffentry").get(0);
        assertEquals("MR-003", diff.getString("billno"));
        assertEquals("源单“MR-003”没有对应的成本中心。", diff.getString("reason"));
    }

    @Test
    void aSecondRunKeepsCollectedRowsAndReplacesReauditedOnes() {
        importMatAlloc(100L, 500L);
        // Ids from the first run let the second run's asserts tell a kept record from a replaced
        // one.
        long kept = allocOf(1101L).getLong("id");
        long replaced = allocOf(1201L).getLong("id");
        // MR-002 is audited again after the first run.
        MemoryStore.table("im_materialreqoutbill").get(1002L).values().put("auditdate", Date.valueOf("2024-05-13"));
        // The audit date was changed through values() on the stored bill itself, so no save is
        // needed before this second run.
        Map<String, String> again = importMatAlloc(100L, 500L);
        // Only the replacement for 1201 counts as new. 1101 keeps its id, the old 1201 record is
        // gone, and the table still holds three records.
        assertEquals("1", again.get("successQty"));
        assertEquals(kept, allocOf(1101L).getLong("id"));
        assertNull(MemoryStore.find("sca_matalloc", replaced));
        assertNotNull(allocOf(1201L));
        assertEquals(3, MemoryStore.table("sca_matalloc").size());
    }

    @Test
    void answersWithoutCostCentersWithoutSchemesAndWhileLocked() throws IOException {
        // Org 101 with cost account 501 has no usable cost object rule, so the answer is a tip
        // with zero saved.
        Map<String, String> noCostCenter = importMatAlloc(101L, 501L);
        assertEquals("tip", noCostCenter.get("type"));
        assertEquals("没有可用的成本核算对象规则。", noCostCenter.get("msg"));
        assertEquals("0", noCostCenter.get("successQty"));

        // A null answer means the lock for org 100 was acquired here, so the next run finds it
        // held, answers type mutex and writes nothing.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("importcollc", "100"));
        try {
            Map<String, String> locked = importMatAlloc(100L, 500L);
            assertEquals("mutex", locked.get("type"));
        } finally {
            // Released in finally so that a failing assert does not leave the lock held for the
            // later steps.
            SimpleMutexHelper.releaseXMutex("importcollc", "100");
        }
        assertTrue(MemoryStore.table("sca_matalloc").isEmpty());

        // Allocation records are collected only through the schemes.
        MemoryStore.load("{\"cad_bgparam\": [{\"id\": 1, \"key\": \"collConfigScheme\", \"value\": \"0\"}]}");
        // After a cad_bgparam row setting collConfigScheme to 0 is loaded, the run saves nothing.
        assertEquals("0", importMatAlloc(100L, 500L).get("successQty"));
        assertTrue(MemoryStore.table("sca_matalloc").isEmpty());
        // A finished run leaves the lock free.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("importcollc", "100"));
        // Acquiring succeeds only if the finished run released the lock; it is released again so
        // later tests start unlocked.
        SimpleMutexHelper.releaseXMutex("importcollc", "100");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> importMatAlloc(Long orgId, Long costAccountId) {
        // Arguments in order: org, cost account, app number, target entity, progress key.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatAllocConfigService", "importMatAlloc",
                orgId, costAccountId, "sca", "sca_matalloc", "progress-matalloc");
    }

    /** The stored allocation record of the requisition row, or null. */
    private static DynamicObject allocOf(long entryId) {
        List<DynamicObject> found = MemoryStore.table("sca_matalloc").values().stream()
                .filter(alloc -> alloc.getLong("sourcebillentryid") == entryId).collect(Collectors.toList());
        // A second record for the same entry fails here, naming the entry.
        assertTrue(found.size() <= 1, "allocation doubled for " + entryId);
        return found.isEmpty() ? null : found.get(0);
    }
}
