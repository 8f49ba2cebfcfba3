/*
 * Drives importManftech through the dispatch registry on a fixture of manufacturing orders,
 * process plans (sfc_manftech) and collection configs, and checks cad_processstructure, whose
 * records are stored under their operation entry ids. A run takes an empty map, the order entry
 * ids to restrict to (empty for all), org 100, the cost account, the cost center list, the app
 * number and a progress key. A rerun redoes only a plan whose audit date changed. The exclusive
 * mutex "processImport" for org 100 is taken by one test to show the run refusing, and taken after
 * other runs to show it was released.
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
 * The operations of the process plans of manufacturing orders become process structures
 * through the collection-config scheme, for the order entries asked for or those of the audited
 * cost objects, incrementally, under the org's process import lock.
 */
class ProcessStructureServiceTest {

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j11-processstructure.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsOperationsOfTheOrdersThroughTheRegistry() {
        // Cost account 500 over cost centers 301 and 302 for every order entry.
        Map<String, String> result = importManftech(500L, Collections.emptyList(), Arrays.asList(301L, 302L));
        assertEquals("success", result.get("type"));
        assertEquals("3", result.get("successQty"));
        // One structure per operation, under the cost center its work center stands for.
        DynamicObject cutting = structure(50011L);
        assertEquals("OP-001-1", cutting.getString("billno"));
        assertEquals(1101L, cutting.getLong("mftorderentryid"));
        assertEquals(5001L, cutting.getLong("processplan"));
        assertEquals("0010", cutting.getString("operationno"));
        assertEquals(301L, cutting.getLong("costcenter"));
        // Two operations of the same plan can land in different cost centers.
        assertEquals(302L, structure(50012L).getLong("costcenter"));
        assertEquals(302L, structure(50021L).getLong("costcenter"));
        // The painting operation finds no cost center and is reported; the unaudited plan and the
        // order whose cost object is not audited are not collected.
        assertEquals("{\"sfc_manftech\":[\"OP-003-1\"]}", result.get("btCostcenterNullBillMap"));
        assertEquals(3, MemoryStore.table("cad_processstructure").size());
    }

    @Test
    void rerunsKeepUnchangedPlansAndRedoChangedOnes() throws IOException {
        importManftech(500L, Collections.emptyList(), Arrays.asList(301L, 302L));
        // A second run with nothing changed collects 0 and answers the all-collected message.
        Map<String, String> again = importManftech(500L, Collections.emptyList(), Arrays.asList(301L, 302L));
        assertEquals("0", again.get("successQty"));
        assertEquals("归集配置范围内所有单据已正常归集。", again.get("msg"));

        // A plan audited again is collected anew; the others stay as they are.
        MemoryStore.table("sfc_manftech").get(5002L).set("auditdate", new java.util.Date(1736900000000L));
        Map<String, String> changed = importManftech(500L, Collections.emptyList(), Arrays.asList(301L, 302L));
        assertEquals("1", changed.get("successQty"));
        // Only that plan is redone: its structure carries the new audit date and the total stays
        // 3, so it replaced the old one.
        assertEquals(1736900000000L, structure(50021L).getDate("auditdate").getTime());
        assertEquals(3, MemoryStore.table("cad_processstructure").size());

        // Asking for order entries collects only their plans.
        seed();
        assertEquals("1", importManftech(500L, Collections.singletonList(1201L), Arrays.asList(301L, 302L)).get("successQty"));
        // The table's keys are the operation entry ids, and 50021 is the only one left.
        assertEquals(Collections.singleton(50021L), MemoryStore.table("cad_processstructure").keySet());
    }

    @Test
    void answersWhileLockedWithoutProcessCostAndWithoutCostCenters() {
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("processImport", "100"));
        try {
            Map<String, String> locked = importManftech(500L, Collections.emptyList(), Arrays.asList(301L, 302L));
            assertEquals("mutex", locked.get("type"));
            // The locked run answers with the busy message and writes nothing.
            assertEquals("工序结构单正在归集，请稍后再试。", locked.get("msg"));
            assertTrue(MemoryStore.table("cad_processstructure").isEmpty());
        } finally {
            SimpleMutexHelper.releaseXMutex("processImport", "100");
        }
        // The cost account of an org without process cost collects nothing and takes no lock.
        assertTrue(importManftech(501L, Collections.emptyList(), Arrays.asList(301L, 302L)).isEmpty());
        // Without a cost center list the run stops with a tip and frees the lock.
        Map<String, String> noCostCenters = importManftech(500L, Collections.emptyList(), null);
        assertEquals("tip", noCostCenters.get("type"));
        // The lock can be taken again, so the stopped run released it; the test frees it at once.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("processImport", "100"));
        SimpleMutexHelper.releaseXMutex("processImport", "100");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> importManftech(Long costAccount, List<Long> mftOrderEntryIds, List<Long> costCenters) {
        // The order entry ids are passed as a mutable copy.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "ProcessStructureService", "importManftech",
                Collections.emptyMap(), new ArrayList<>(mftOrderEntryIds), 100L, costAccount, costCenters, "sca", "progress-process");
    }

    private static DynamicObject structure(long operationEntryId) {
        return MemoryStore.find("cad_processstructure", operationEntryId);
    }

    @Test
    void twoSchemesInSmallBatchesSaveAndCountEachStructureOnce() throws IOException {
        // Product A's plan and product B's plans by their own schemes, one operation per batch.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j11-processstructure-schemes.json")), StandardCharsets.UTF_8));
        Map<String, String> result = importManftech(500L, Collections.emptyList(), Arrays.asList(301L, 302L));
        // Four structures, each counted once and stored once, although they came through separate
        // batches.
        assertEquals("4", result.get("successQty"));
        // Each structure records the scheme it came through: 911 for product A's operations, 912
        // for product B's.
        assertEquals(911L, structure(50011L).getLong("collconfig"));
        assertEquals(911L, structure(50012L).getLong("collconfig"));
        assertEquals(912L, structure(50021L).getLong("collconfig"));
        assertEquals(912L, structure(50061L).getLong("collconfig"));
        assertEquals(4, MemoryStore.table("cad_processstructure").size());
    }
}
