/*
 * Runs importCostObject of CostObjectService through DispatchServiceHelper against a seeded
 * in-memory store, with org 100 and cost account 500 unless a test says otherwise. Tests check the
 * answer map, the stored cost objects, the collect report and the import lock. Helpers find a cost
 * object by its order row, failing if one row has two, and join the report's detail texts so step
 * messages can be searched. Some tests load extra seeds or edit scheme rows in the store before
 * calling.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * Cost objects collected from manufacturing order rows through the collection-config schemes
 * (field mappings, fixed values, filters), under the org's import lock, with a collect report.
 */
class CostObjectServiceTest {

    /**
     * Runs before every test and is also called inside a test to start over.
     */
    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j1-costobject.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsOrderRowsThroughTheRegistry() {
        // An empty row list means every order row in the scheme's range.
        Map<String, String> result = importCostObject("sca", Collections.emptyList());
        assertEquals("success", result.get("type"));
        // Two new cost objects, for rows 1101 and 1201.
        assertEquals("2", result.get("successQty"));
        // New rows become cost objects of the cost center their production org stands for; the
        // unaudited order and the closed row are filtered out by the scheme.
        DynamicObject first = costObjectOf(1101L);
        assertEquals("CC01-MO-001-1-M001", first.getString("billno"));
        assertEquals(301L, first.getLong("costcenter"));
        assertEquals(601L, first.getLong("material"));
        assertEquals(500L, first.getLong("costaccount"));
        assertEquals("PB", first.getString("sotype"));
        assertEquals(302L, costObjectOf(1201L).getLong("costcenter"));
        assertNull(costObjectOf(1301L));
        assertNull(costObjectOf(1401L));
        // The existing cost object without a product group is updated, not doubled; the other one is kept.
        assertEquals(4, MemoryStore.table("cad_costobject").size());
        // Row 1102's existing cost object gains a product group; row 1202's keeps product group
        // 3001.
        assertNotNull(costObjectOf(1102L).get("productgroup"));
        assertEquals(3001L, costObjectOf(1202L).getLong("productgroup"));
        // Only one change record is read, and it belongs to cost object 2001.
        assertEquals(2001L, MemoryStore.table("sca_costchangerecord").values().iterator().next().getLong("costobject"));
        // colReportId in the answer is the id of the stored collect report.
        DynamicObject report = MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")));
        assertEquals("sca", report.getString("appnum"));
        assertTrue(report.getDynamicObjectCollection("tipentry").get(0).getString("tipcontent").contains("MO-002"));
    }

    @Test
    void otherAppUsesItsOwnSchemeAndARepeatedRunAddsNothing() {
        // The aca scheme has no filters of its own: audited orders only, closed rows included.
        assertEquals("3", importCostObject("aca", Collections.emptyList()).get("successQty"));
        assertNotNull(costObjectOf(1401L));
        assertNull(costObjectOf(1301L));
        // The second run finds everything collected: successQty "0" and this message instead of
        // new rows.
        Map<String, String> again = importCostObject("aca", Collections.emptyList());
        assertEquals("0", again.get("successQty"));
        assertEquals("归集配置范围内所有单据已正常归集。", again.get("msg"));
        // The two seeded rows plus the three the first aca run added; the second run added none.
        assertEquals(5, MemoryStore.table("cad_costobject").size());
    }

    @Test
    void batchesAndSelectedOrderRows() throws IOException {
        // One order row per batch: each batch saves only its own cost objects.
        MemoryStore.load("{\"cad_bgparam\": [{\"id\": 1, \"key\": \"costobjectCollBatch\", \"value\": \"1\"}]}");
        // With the batch size set to one, the answer still counts both new cost objects over all
        // batches.
        Map<String, String> result = importCostObject("sca", Collections.emptyList());
        assertEquals("2", result.get("successQty"));
        assertNotNull(costObjectOf(1101L));
        assertNotNull(costObjectOf(1201L));
        // The report's step texts name the last of four batches.
        assertTrue(detailsOf(result).contains("当前第4批，共4批。"));

        // Collecting chosen order rows takes only those and skips the difference check.
        seed();
        // Only row 1201 is passed, after the reseed removed the first run's cost objects.
        result = importCostObject("sca", Collections.singletonList(1201L));
        assertEquals("1", result.get("successQty"));
        assertNotNull(costObjectOf(1201L));
        assertNull(costObjectOf(1101L));
        // detailsOf also covers checkdesc, so the check is absent from both texts.
        assertFalse(detailsOf(result).contains("检查成本核算对象归集差异"));
    }

    @Test
    void costCenterMismatchIsReportedAsADifference() {
        // Edits the stored row in place through values(), with no save, so the seeded cost object
        // disagrees with its order row's cost center.
        MemoryStore.table("cad_costobject").get(2001L).values().put("costcenter", 302L);
        Map<String, String> result = importCostObject("sca", Collections.emptyList());
        // A difference turns the answer into "confirm" instead of "success".
        assertEquals("confirm", result.get("type"));
        DynamicObject report = MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")));
        DynamicObject diff = report.getDynamicObjectCollection("diffentry").get(0);
        assertEquals("MO-001", diff.getString("billno"));
    }

    @Test
    void answersWithoutCostCentersAndWhileLocked() {
        // Org 101 has no cost center, which the service answers with a tip.
        Map<String, String> noCostCenter = invoke(101L, "sca", Collections.emptyList());
        assertEquals("tip", noCostCenter.get("type"));
        assertEquals("成本中心不能为空。", noCostCenter.get("msg"));

        // Takes the org 100 import lock ahead of the run; null means the lock was obtained.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("costobject-import", "100"));
        try {
            Map<String, String> locked = importCostObject("sca", Collections.emptyList());
            assertEquals("mutex", locked.get("type"));
            // Locked out, the run collects nothing.
            assertNull(costObjectOf(1101L));
        } finally {
            SimpleMutexHelper.releaseXMutex("costobject-import", "100");
        }
        // A finished run leaves the lock free for the next one.
        assertEquals("2", importCostObject("sca", Collections.emptyList()).get("successQty"));
        // Taking the lock again succeeds only if the finished run released it, and the lock is
        // released again right after.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("costobject-import", "100"));
        SimpleMutexHelper.releaseXMutex("costobject-import", "100");
    }

    private static Map<String, String> importCostObject(String appNum, List<Long> mftOrderEntryIds) {
        return invoke(100L, appNum, mftOrderEntryIds);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> invoke(Long orgId, String appNum, List<Long> mftOrderEntryIds) {
        // Arguments in order: an empty map, the chosen order rows copied into a mutable list, org,
        // cost account 500, two empty id lists, app number and progress id.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "CostObjectService", "importCostObject",
                Collections.emptyMap(), new ArrayList<>(mftOrderEntryIds), orgId, 500L, new ArrayList<Long>(), new ArrayList<Long>(),
                appNum, "progress-costobject");
    }

    /** The step texts and check descriptions of the run's collect report. */
    private static String detailsOf(Map<String, String> result) {
        // Each detail row becomes detail|checkdesc, joined by newlines, so a test can match a
        // check text by its leading bar.
        DynamicObject report = MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")));
        return report.getDynamicObjectCollection("detailentry").stream()
                .map(detail -> detail.getString("detail") + "|" + detail.getString("checkdesc")).collect(Collectors.joining("\n"));
    }

    /** The stored cost object of the order row, or null. */
    private static DynamicObject costObjectOf(long probill) {
        // Scans the whole table by probill and then rereads the match by id, so callers get the
        // object MemoryStore.find gives.
        List<DynamicObject> found = MemoryStore.table("cad_costobject").values().stream()
                .filter(costObject -> costObject.getLong("probill") == probill).collect(Collectors.toList());
        assertTrue(found.size() <= 1, "cost object doubled for " + probill + ": " + Arrays.toString(found.toArray()));
        return found.isEmpty() ? null : MemoryStore.find("cad_costobject", found.get(0).getPkValue());
    }

    @Test
    void jointProductTakesItsWeightFromTheMainRowsBom() throws IOException {
        // MO-005: main product 601 with BOM 9501, whose joint product 603 weighs 0.4 (default batch size).
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j1-costobject-coproduct.json")), StandardCharsets.UTF_8));
        // The joint product's row 1502 is collected in the same run as its main row.
        importCostObject("sca", Collections.emptyList());
        DynamicObject joint = costObjectOf(1502L);
        // compareTo instead of equals, so a stored 0.40 still matches 0.4 despite the different
        // scale.
        assertEquals(0, new BigDecimal("0.4").compareTo(joint.getBigDecimal("weight")));
        DynamicObject group = MemoryStore.find("cad_productintogroup", joint.getLong("productgroup"));
        // The product group row for material 603 must carry the same weight; get() fails the test
        // if there is no such row.
        assertEquals(0, new BigDecimal("0.4").compareTo(group.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getLong("material") == 603L).findFirst().get().getBigDecimal("weight")));
    }

    @Test
    void collectedCostObjectsAreOpenForTheSourceRowLookUp() {
        // The import sets no ficlose: an unset true/false field reads false, so getCostObjectBySrcBill finds them as open.
        importCostObject("sca", Collections.emptyList());
        Map<?, ?> open = (Map<?, ?>) DispatchServiceHelper.invokeBizService("macc", "cad", "CostObjectService", "getCostObjectBySrcBill",
                Arrays.asList(1101L, 1102L, 1201L), "pom_mftorder", false);
        // Row 1101 answers the id of the cost object just collected; row 1102 keeps seeded 2001.
        assertEquals(Collections.singletonList(costObjectOf(1101L).getLong("id")), open.get(1101L));
        assertEquals(Collections.singletonList(2001L), open.get(1102L));
    }

    @Test
    void anUpdateOfOneSchemeIsNotRunAgainByTheNext() throws IOException {
        // The service work scheme points the existing cost object at its order row; the other
        // scheme's save updates nothing.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j1-costobject-eca.json")), StandardCharsets.UTF_8));
        // Three cost objects succeed across the eca schemes.
        Map<String, String> result = importCostObject("eca", Collections.emptyList());
        assertEquals("3", result.get("successQty"));
        // Row 1101 is given the existing cost object 2011 instead of a new one.
        assertEquals(2011L, costObjectOf(1101L).getLong("id"));
        // Matched with its leading bar, so the text must be a checkdesc; the failure message shows
        // all texts.
        assertTrue(detailsOf(result).contains("|保存成功成本核算对象2个，更新成功0个成本核算对象。"), detailsOf(result));
    }

    @Test
    void aSchemeOnAnotherSourceBillTakesEachNewRowOnce() {
        // The sca scheme reads the orders' rows from another bill; a sub-entry field gives row 1101 twice,
        // and row 1102 already has cost object 2001.
        MemoryStore.load("{\"sfc_otherbill\": [{\"id\": 1001, \"billno\": \"MO-001\", \"billstatus\": \"C\","
                + " \"org\": {\"$ref\": \"bos_org\", \"id\": 200}, \"treeentryentity\": ["
                + "{\"id\": 1101, \"material\": {\"$ref\": \"bd_material\", \"id\": 601}, \"producttype\": \"C\", \"bizstatus\": \"B\","
                + " \"subentryentity\": [{\"id\": 11011, \"remark\": \"a\"}, {\"id\": 11012, \"remark\": \"b\"}]},"
                + " {\"id\": 1102, \"material\": {\"$ref\": \"bd_material\", \"id\": 602}, \"producttype\": \"C\", \"bizstatus\": \"B\"}]}]}");
        // Scheme 901 is edited in the store to read sfc_otherbill and to map description from the
        // sub-entry remark.
        DynamicObject scheme = MemoryStore.table("cad_collconfig").get(901L);
        scheme.set("sourcebill", "sfc_otherbill");
        DynamicObject remark = scheme.getDynamicObjectCollection("fieldmapentity").addNew();
        remark.set("costfield", "description");
        remark.set("selectvalue", "1");
        remark.set("srcfield", "treeentryentity.subentryentity.remark");
        // Only one success: row 1101 counts once despite its two sub-entry rows, and row 1102 adds
        // nothing.
        assertEquals("1", importCostObject("sca", Collections.emptyList()).get("successQty"));
        assertNotNull(costObjectOf(1101L));
        // Row 1102 keeps its seeded cost object rather than getting a second one.
        assertEquals(2001L, costObjectOf(1102L).getLong("id"));
    }
}
