/*
 * Drives importPlanResource through the dispatch registry against a JSON fixture and reads
 * cad_planresource, cad_colreport and the planned order rows straight from MemoryStore. Tests
 * change stored mft_planorder rows between runs to show that a run updates records found by plan
 * scheme and source entry, deletes those whose source left the collection, and leaves other
 * schemes' records alone. The run is guarded by an exclusive mutex keyed "plan-resource-import"
 * and the org id, which one test takes beforehand to show the run backing off. Answers come back
 * as a map of strings such as successQty, type, msg and colReportId.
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
 * Planned resources of a plan scheme collected from planned order rows through the
 * collection-config scheme into cad_planresource, updated and deleted on a later run.
 */
class PlanResourceServiceTest {

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j10-planresource.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsPlannedResourcesThroughTheRegistry() {
        // Org 100 with plan scheme 950; the other arguments are fixed in the helper below.
        Map<String, String> result = importPlanResource(100L, 950L);
        assertEquals("3", result.get("successQty"));
        // recordOf also fails the test if the row was stored twice for the scheme.
        DynamicObject labour = recordOf(950L, 1511L);
        assertEquals("PS-2024-PO-001-1", labour.getString("billno"));
        assertEquals(301L, labour.getLong("costcenter"));
        assertEquals(651L, labour.getLong("resource"));
        assertEquals(8, labour.getBigDecimal("qty").intValue());
        assertEquals(302L, recordOf(950L, 1521L).getLong("costcenter"));
        // Row 1531 yields no record at all.
        assertNull(recordOf(950L, 1531L));
        // The row booked after its production org's cost center relation ended has no cost center.
        assertNull(recordOf(950L, 1522L));
        // The answer type is confirm because the run recorded a difference; colReportId names the
        // cad_colreport holding it.
        assertEquals("confirm", result.get("type"));
        // The first difference line points at order PO-002, entry 2.
        DynamicObject diff = MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")))
                .getDynamicObjectCollection("diffentry").get(0);
        assertEquals("PO-002", diff.getString("billno"));
        assertEquals(2, diff.getInt("entryseq"));
    }

    @Test
    void laterRunUpdatesAndDeletesOnlyItsOwnScheme() {
        importPlanResource(100L, 950L);
        // A second scheme over the same rows still collects three, since records are kept per
        // scheme and not shared.
        assertEquals("3", importPlanResource(100L, 951L).get("successQty"));
        // The id is kept to show the record is later changed in place.
        long labourId = recordOf(950L, 1511L).getLong("id");

        // Three source changes follow: a new quantity on row 1511, zero on row 1512, and order
        // 1502 set to status A.
        planRow(1511L).set("resourceqty", 10);
        planRow(1512L).set("resourceqty", 0);
        MemoryStore.table("mft_planorder").get(1502L).set("billstatus", "A");
        Map<String, String> again = importPlanResource(100L, 950L);
        // The message must count two modified records and one deleted; the message is passed as
        // the failure text to show what came back.
        assertTrue(again.get("msg").contains("修改2条。删除1条。"), again.get("msg"));
        // Same id as before: the record was updated, not deleted and added again.
        assertEquals(labourId, recordOf(950L, 1511L).getLong("id"));
        assertEquals(10, recordOf(950L, 1511L).getBigDecimal("qty").intValue());
        // Row 1521 of order 1502 lost its record once the order's status changed.
        assertNull(recordOf(950L, 1521L));
        // The other scheme's records are left as they were.
        assertEquals(8, recordOf(951L, 1511L).getBigDecimal("qty").intValue());
        assertEquals("PS-2025-PO-002-1", recordOf(951L, 1521L).getString("billno"));
        // A run with nothing changed counts 0.
        assertEquals("0", importPlanResource(100L, 950L).get("successQty"));
    }

    @Test
    void answersWhenNothingCanBeCollected() {
        // Org 101 has no cost centers set up for internal import, and the run answers with that
        // message.
        assertEquals("没有在成本参数中配置需要内部系统引入的成本中心。", importPlanResource(101L, 950L).get("msg"));
        // Collection-config schemes switched off: nothing is collected.
        MemoryStore.load("{\"cad_bgparam\": [{\"id\": 1, \"key\": \"collConfigScheme\", \"value\": \"0\"}]}");
        Map<String, String> noScheme = importPlanResource(100L, 950L);
        assertEquals("tip", noScheme.get("type"));
        assertTrue(MemoryStore.table("cad_planresource").isEmpty());
        // An unknown plan scheme fails the run.
        assertTrue(importPlanResource(100L, 999L).get("msg").startsWith("导入存在异常"));
    }

    @Test
    void heldLockStopsTheRunAndIsKept() {
        // checkAndRequireXMutex returns null when it gets the lock, so the test now holds it.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("plan-resource-import", "100"));
        try {
            Map<String, String> locked = importPlanResource(100L, 950L);
            assertEquals("error", locked.get("type"));
            assertTrue(MemoryStore.table("cad_planresource").isEmpty());
            // A non-null answer means the lock is still held: the refused run did not release the
            // test's lock.
            assertTrue(SimpleMutexHelper.checkAndRequireXMutex("plan-resource-import", "100") != null);
        } finally {
            // Releasing in finally keeps a failed assertion from leaving the lock for the rest of
            // the test.
            SimpleMutexHelper.releaseXMutex("plan-resource-import", "100");
        }
        // Once the lock is free, the same run collects normally.
        assertEquals("3", importPlanResource(100L, 950L).get("successQty"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> importPlanResource(Long orgId, Long planSchemeId) {
        // Arguments are the org, cost account 500, the plan scheme, two empty lists, the app
        // number and a progress key.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "PlanResourceService", "importPlanResource",
                orgId, 500L, planSchemeId, new ArrayList<Long>(), new ArrayList<Long>(), "sca", "progress-planresource");
    }

    private static DynamicObject planRow(long entryId) {
        // Searches the entryentity rows of every stored order; the tests set fields on the
        // returned row and the next run sees them.
        return MemoryStore.table("mft_planorder").values().stream().flatMap(order -> order.getDynamicObjectCollection("entryentity").stream())
                .filter(row -> row.getLong("id") == entryId).findFirst().orElse(null);
    }

    /** The plan scheme's stored record of the planned order row, or null. */
    private static DynamicObject recordOf(long planSchemeId, long entryId) {
        List<DynamicObject> found = MemoryStore.table("cad_planresource").values().stream()
                .filter(record -> record.getLong("planscheme") == planSchemeId && record.getLong("srcentryid") == entryId)
                .collect(Collectors.toList());
        // More than one record for the same scheme and row fails the test here, so every caller
        // also checks against doubling.
        assertTrue(found.size() <= 1, "planned resource doubled for " + entryId);
        return found.isEmpty() ? null : found.get(0);
    }
}
