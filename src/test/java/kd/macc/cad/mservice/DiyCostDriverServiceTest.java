/*
 * Tests the DiyCostDriverService import, which is reached only through
 * DispatchServiceHelper.invokeBizService, against an in-memory store that is reloaded from a JSON
 * fixture before each test. A test may first edit the seeded tables: the scheme's merge flag, a
 * system parameter, the period control rows or the org's import lock. It then calls
 * importDiyCostDriver and reads the stored sca_diycostdriver bills back through bill and entries.
 * Each check covers both the returned map (type, msg, successQty) and what was saved or deleted.
 * Tests share nothing but the store, and seed clears it.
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
 * Custom cost driver values collected through the collection-config scheme into one bill per
 * cost center and driver, entries merged by the driver's allocation class (here the cost object),
 * replacing the scheme's earlier bills of the period unless they take effect by date, under the
 * org's import lock.
 */
class DiyCostDriverServiceTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing before loading matters because tests add and delete bills, and rows left over
        // from one test would otherwise leak into the next.
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j13-diycostdriver.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsThroughTheRegistryMergingEntriesByCostObject() {
        // An empty cost center list means every cost center of org 100 is collected, which is why
        // bills for both 301 and 302 are expected.
        Map<String, String> result = importDiyCostDriver(100L, Collections.emptyList());
        assertEquals("success", result.get("type"));
        assertEquals("引入成功。新增2条。删除1条。", result.get("msg"));
        assertEquals("2", result.get("successQty"));
        // Bill 5001 is the scheme's earlier bill of the period, and its removal is the one
        // deletion named in the message.
        assertNull(MemoryStore.find("sca_diycostdriver", 5001L));
        // Cost center one: both rows of material one reach cost object 2001 and are summed; the
        // row without a cost object keeps an entry of its own. The unaudited value is not taken.
        assertEquals("2001=15,0=4", entries(bill(301L)));
        // 500 is the cost account that importDiyCostDriver always passes.
        assertEquals(500L, bill(301L).getLong("costaccount"));
        assertEquals("2003=3", entries(bill(302L)));
        // Only the two newly collected bills remain once 5001 is gone.
        assertEquals(2, MemoryStore.table("sca_diycostdriver").size());
    }

    @Test
    void withoutMergingEachRowIsAnEntryAndOnlyTheChosenCostCenterIsReplaced() {
        // Turning off ismergesource on scheme 951 stops the merge by cost object.
        MemoryStore.table("cad_collconfig").get(951L).set("ismergesource", false);
        // Passing only 301 limits both the collection and the replacement to that cost center.
        importDiyCostDriver(100L, Collections.singletonList(301L));
        // Unlike the merged run, the rows 10 and 5 of cost object 2001 stay apart instead of
        // summing to 15.
        assertEquals("2001=10,2001=5,0=4", entries(bill(301L)));
        // Cost center 302 was not chosen, so it gets no collected bill.
        assertNull(bill(302L));

        // Bill 5002 belongs to cost center 302 of the same scheme and has no srcbilltype, so
        // bill() never returns it.
        MemoryStore.load("{\"sca_diycostdriver\": [{\"id\": 5002, \"billno\": \"DCD-302\", \"org\": 100, \"costaccount\": 500,"
                + " \"costcenter\": 302, \"collconfig\": 951, \"bookdate\": \"2024-05-03\"}]}");
        // One bill is added and one deleted, yet 5002 survives, so bills of the unchosen cost
        // center 302 are left alone.
        assertEquals("引入成功。新增1条。删除1条。", importDiyCostDriver(100L, Collections.singletonList(301L)).get("msg"));
        assertNotNull(MemoryStore.find("sca_diycostdriver", 5002L));
    }

    @Test
    void aSchemeWithoutEntryFieldsStillCollects() {
        // Without entry field mappings the converted bills have no entries of their own.
        MemoryStore.table("cad_collconfig").get(951L).getDynamicObjectCollection("fieldmapentity")
                .removeIf(map -> map.getString("costfield").startsWith("entryentity."));
        // Only header mappings remain, and the run still saves one bill for each of the two cost
        // centers.
        Map<String, String> result = importDiyCostDriver(100L, Collections.emptyList());
        assertEquals("success", result.get("type"));
        assertEquals("2", result.get("successQty"));
    }

    @Test
    void effectByDateKeepsEarlierBillsAndNeedsNoPeriod() {
        // A system parameter row for org 100 and app sca with enableeffect on switches the import
        // to effect by date.
        MemoryStore.load("{\"cad_sysparam\": [{\"id\": 1, \"accountorg\": 100, \"appnum\": \"sca\", \"costcenter\": 0, \"enableeffect\": true}]}");
        // Emptying the period control table removes the current period; the run still succeeds,
        // which shows that effect by date needs none.
        MemoryStore.table("cal_sysctrlentity").clear();
        // The message names two additions and no deletion.
        assertEquals("引入成功。新增2条。", importDiyCostDriver(100L, Collections.emptyList()).get("msg"));
        assertNotNull(MemoryStore.find("sca_diycostdriver", 5001L));
    }

    @Test
    void noCostCentersNoPeriodAndHeldLock() {
        // An org without cost centers still runs, and finds nothing to collect.
        Map<String, String> noCostCenter = importDiyCostDriver(101L, Collections.emptyList());
        // Org 101 has no cost centers in the fixture, so the run answers with a tip and zero
        // successQty instead of failing.
        assertEquals("tip", noCostCenter.get("type"));
        assertEquals("0", noCostCenter.get("successQty"));

        // Without a current period, the failure comes back as a tip whose message starts with the
        // exception prefix, not as an error.
        MemoryStore.table("cal_sysctrlentity").clear();
        Map<String, String> noPeriod = importDiyCostDriver(100L, Collections.emptyList());
        assertEquals("tip", noPeriod.get("type"));
        assertTrue(noPeriod.get("msg").startsWith("导入存在异常："));

        // The test takes the diycostdriver-import lock for org "100" itself; a null answer shows
        // the lock was free and is now held here.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("diycostdriver-import", "100"));
        try {
            // While another holder has the lock, the import answers with type error.
            assertEquals("error", importDiyCostDriver(100L, Collections.emptyList()).get("type"));
        } finally {
            // Releasing in finally keeps a failed assertion from leaving the lock held for later
            // tests.
            SimpleMutexHelper.releaseXMutex("diycostdriver-import", "100");
        }
        // The table still holds only its single seeded row, so neither the no-period run nor the
        // locked run saved anything.
        assertEquals(1, MemoryStore.table("sca_diycostdriver").size());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> importDiyCostDriver(Long orgId, List<Long> costCenters) {
        // Arguments, in order: org, cost account 500, the cost centers, an empty list, app "sca",
        // the progress key and the target entity. The cost centers are copied into an ArrayList so
        // the service gets a modifiable list rather than the immutable one the tests build.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "DiyCostDriverService", "importDiyCostDriver",
                orgId, 500L, new ArrayList<>(costCenters), new ArrayList<Long>(), "sca", "progress-diycostdriver", "sca_diycostdriver");
    }

    /** The stored collected bill of the cost center, or null. */
    private static DynamicObject bill(long costCenter) {
        // Only bills with a srcbilltype count as collected, which skips seeded bills such as 5002.
        // The first match is returned, so this relies on there being one collected bill per cost
        // center.
        return MemoryStore.table("sca_diycostdriver").values().stream()
                .filter(bill -> bill.getLong("costcenter") == costCenter && bill.getString("srcbilltype") != null)
                .findFirst().orElse(null);
    }

    /** The bill's entries as "costobject=qty", in order. */
    private static String entries(DynamicObject bill) {
        // stripTrailingZeros followed by toPlainString turns a stored 15.0000 into "15", so the
        // expected strings do not depend on scale. An entry without a cost object reads as 0.
        return bill.getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getLong("costobject") + "=" + entry.getBigDecimal("entryqty").stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(","));
    }
}
