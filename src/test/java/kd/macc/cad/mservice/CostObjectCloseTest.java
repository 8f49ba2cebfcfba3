/*
 * Each test starts from a cleared store with the cost object seed and calls CostObjectService
 * through DispatchServiceHelper. Lookups are compared by their String form, and closing is checked
 * by reading the ficlose flag of the stored rows. load, assertClosed and assertOpen are public
 * static, so other tests can reuse them.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * Cost objects of source bill rows; cost objects carried over in the period are closed
 * unless their plan order is open or they hold work in process; pct cost objects by WBS and
 * by project.
 */
public class CostObjectCloseTest {

    /**
     * Two rows with cost objects and one, 9999, without any, so the answers show that such a row
     * gets no key at all.
     */
    private static final List<Long> ROWS = Arrays.asList(1101L, 1102L, 9999L);

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        load("j2-j3-costobject.json");
    }

    @Test
    void costObjectsOfSourceRowsThroughTheRegistry() {
        // Row 1101 has two cost objects (one closed), 1102 one, 9999 none.
        assertEquals("{1101=[2001, 2006], 1102=[2002]}", String.valueOf(call("getCostObjectBySrcBill", ROWS, "pom_mftorder")));
        // false keeps open cost objects only, dropping closed 2006; with true only 2006 remains,
        // and 1102 loses its key.
        assertEquals("{1101=[2001], 1102=[2002]}", String.valueOf(call("getCostObjectBySrcBill", ROWS, "pom_mftorder", false)));
        assertEquals("{1101=[2006]}", String.valueOf(call("getCostObjectBySrcBill", ROWS, "pom_mftorder", true)));
        // An empty row list and an unknown source entity both answer an empty map, not null.
        assertEquals(Collections.emptyMap(), call("getCostObjectBySrcBill", Collections.emptyList(), "pom_mftorder"));
        assertEquals(Collections.emptyMap(), call("getCostObjectBySrcBill", ROWS, "om_mftorder"));
    }

    @Test
    void closesCarriedOverCostObjectsThroughTheRegistry() {
        // Closes for cost account 500 and the given period; the rows are checked afterwards
        // straight from the store.
        call("closeCostObject", 500L, 202403L);
        assertClosed(2001L, 2004L);
        // Closing also stamps ficlosedate on the row.
        assertNotNull(MemoryStore.find("cad_costobject", 2001L).getDate("ficlosedate"));
        // 2002: its order row is open; 2003: work in process; 2005: other cost account; 2007: other period.
        assertOpen(2002L, 2003L, 2005L, 2007L);
    }

    @Test
    void theParameterOrMissingArgumentsStopClosing() {
        // Any value of the parameter stops closing, "false" too.
        load("{\"cad_bgparam\": [{\"id\": 1, \"key\": \"cost_object_auto_fi_close\", \"value\": \"false\"}]}");
        // With the parameter present, even 2001 and 2004, which the normal run closes, stay open.
        call("closeCostObject", 500L, 202403L);
        assertOpen(2001L, 2004L);
        // Cleared and reseeded so the parameter row is gone before the next calls.
        MemoryStore.clear();
        load("j2-j3-costobject.json");
        // A null period and the period 202402 both leave 2001 and 2004 open.
        call("closeCostObject", 500L, null);
        call("closeCostObject", 500L, 202402L);
        assertOpen(2001L, 2004L);
    }

    @Test
    void pctCostObjectsByWbsAndProjectThroughTheRegistry() {
        load("j4-pctcostobject.json");
        // WBS 43 has no cost objects and so gets no key.
        Map<?, ?> byWbs = (Map<?, ?>) call("getCostObjectByWbs", new HashSet<>(Arrays.asList(41L, 42L, 43L)));
        // The String form depends on list order, so the ids must come back in this order.
        assertEquals("{41=[3001, 3002], 42=[3003]}", String.valueOf(byWbs));
        Map<?, ?> byProject = (Map<?, ?>) call("getCostObjectByProject", new HashSet<>(Arrays.asList(51L, 52L)));
        // Project answers are compared as sets, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(3001L, 3002L, 3004L)), byProject.get(51L));
        assertEquals(Collections.singleton(3003L), byProject.get(52L));
        // An empty project set answers an empty map.
        assertEquals(Collections.emptyMap(), call("getCostObjectByProject", Collections.emptySet()));
    }

    public static void assertClosed(Long... ids) {
        for (Long id : ids) {
            assertTrue(MemoryStore.find("cad_costobject", id).getBoolean("ficlose"), "closed " + id);
        }
    }

    public static void assertOpen(Long... ids) {
        for (Long id : ids) {
            assertFalse(MemoryStore.find("cad_costobject", id).getBoolean("ficlose"), "open " + id);
        }
    }

    /**
     * Text starting with "{" is loaded as inline JSON and anything else as a file under
     * src/test/resources; IOException is rethrown unchecked so callers need no throws clause.
     */
    public static void load(String seed) {
        try {
            MemoryStore.load(seed.startsWith("{") ? seed : new String(Files.readAllBytes(Paths.get("src/test/resources/" + seed)),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("macc", "cad", "CostObjectService", method, args);
    }
}
