/*
 * Each test calls SubElementAndMatService through DispatchServiceHelper on one JSON fixture,
 * checking the element and sub-element found for each material on DAY. getSubElementByOrg returns
 * [element, subelement] per material and adds the default only when asked to.
 * getAcaSubElementByOrg keys its results by material, version, auxiliary property, production org
 * and date; its String-argument form keys by org and drops the date. The service caches each org's
 * configuration, so seed clears it and the cache test depends on it.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * The cost sub-elements configured for materials by org and date, with the default material
 * sub-element, keyed by material or by material, version, auxiliary property, production org (and
 * date), and the org's cached configuration.
 */
class SubElementAndMatServiceTest {

    /**
     * DAY is midnight in the local zone, and its millisecond value is part of the keys of the pair
     * map.
     */
    private static final Date DAY = Date.from(LocalDate.parse("2024-06-01").atStartOfDay(ZoneId.systemDefault()).toInstant());

    private static final Set<Long> MATERIALS = new HashSet<>(Arrays.asList(501L, 502L, 503L));

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j22-subelementandmat.json")),
                StandardCharsets.UTF_8));
        // The service's cached configuration for org 100 is dropped here, because the cache is not
        // emptied by MemoryStore.clear.
        call("clearSubElementConfigCache", 100L);
    }

    @Test
    void subElementsOfMaterialsThroughTheRegistry() {
        // Without the flag, material 503 has no configuration and is left out.
        Map<Long, Long[]> configured = call("getSubElementByOrg", 100L, MATERIALS, DAY);
        assertArrayEquals(new Long[]{11L, 22L}, configured.get(501L));
        // 502's general row has expired: its row for production org 900 is taken.
        assertArrayEquals(new Long[]{11L, 22L}, configured.get(502L));
        assertFalse(configured.containsKey(503L));
        // With true, material 503 gets the default: element 11 and sub-element 21.
        Map<Long, Long[]> withDefault = call("getSubElementByOrg", 100L, MATERIALS, DAY, true);
        assertArrayEquals(new Long[]{11L, 21L}, withDefault.get(503L));

        Map<String, Pair<Long, Long>> pairs = call("getAcaSubElementByOrg", 100L, tuples());
        // Value0 is the sub-element and value1 the element, matching configured [11, 22] for
        // material 502.
        assertEquals(Long.valueOf(22L), pairs.get("502@0@0@900@" + DAY.getTime()).getValue0());
        // Production org 901 matches no row of 502, and 503 has none: the default.
        assertEquals(Long.valueOf(21L), pairs.get("502@0@0@901@" + DAY.getTime()).getValue0());
        assertEquals(Long.valueOf(11L), pairs.get("503@0@0@0@" + DAY.getTime()).getValue1());
        // This form keys by org@material@version@auxpty@prodorg and gives "subelement@element",
        // one entry for each of the four tuples.
        Map<String, String> joined = call("getAcaSubElementByOrg", 100L, tuples(), "0");
        assertEquals("22@11", joined.get("100@501@0@0@0"));
        assertEquals(4, joined.size());
        // A null org gives an empty map.
        assertTrue(((Map<?, ?>) call("getAcaSubElementByOrg", null, tuples())).isEmpty());
    }

    @Test
    void withoutDefaultSubElementAnUnconfiguredMaterialHasNone() {
        // Turning off fdefaultvalue on sub-element 21 leaves the org with no default sub-element.
        DB.execute(null, "update t_cad_subelement set fdefaultvalue = ? where fid = ?", new Object[]{false, 21L});
        assertFalse(((Map<?, ?>) call("getSubElementByOrg", 100L, MATERIALS, DAY, true)).containsKey(503L));
        Map<String, Pair<Long, Long>> pairs = call("getAcaSubElementByOrg", 100L, tuples());
        assertNull(pairs.get("503@0@0@0@" + DAY.getTime()));
        // The String form throws where the pair form just leaves the key out.
        assertThrows(KDBizException.class, () -> call("getAcaSubElementByOrg", 100L, tuples(), "0"));
    }

    @Test
    void theCachedConfigurationIsReadAgainOnlyWhenCleared() {
        // These changes go straight to the table; the first call after the seed's cache clear
        // still reads them.
        DB.execute(null, "update t_cad_subelementandmat set felement = ?, fsubelement = ? where fid = ?",
                new Object[]{12L, 23L, 61L});
        assertArrayEquals(new Long[]{12L, 23L}, ((Map<Long, Long[]>) call("getSubElementByOrg", 100L, MATERIALS, DAY)).get(501L));
        DB.execute(null, "update t_cad_subelementandmat set fsubelement = ? where fid = ?", new Object[]{21L, 61L});
        // The second change is not seen, because the cached configuration is served.
        assertArrayEquals(new Long[]{12L, 23L}, ((Map<Long, Long[]>) call("getSubElementByOrg", 100L, MATERIALS, DAY)).get(501L));
        call("clearSubElementConfigCache", 100L);
        assertArrayEquals(new Long[]{12L, 21L}, ((Map<Long, Long[]>) call("getSubElementByOrg", 100L, MATERIALS, DAY)).get(501L));
    }

    /**
     * There is one material per tuple, except material 502, which appears with production orgs 900
     * and 901; all tuples are at DAY.
     */
    private static Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> tuples() {
        Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> tuples = new HashSet<>();
        tuples.add(new Tuple<>(new FourTuple<>(501L, 0L, 0L, 0L), DAY));
        tuples.add(new Tuple<>(new FourTuple<>(502L, 0L, 0L, 900L), DAY));
        tuples.add(new Tuple<>(new FourTuple<>(502L, 0L, 0L, 901L), DAY));
        tuples.add(new Tuple<>(new FourTuple<>(503L, 0L, 0L, 0L), DAY));
        return tuples;
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(String method, Object... args) {
        return (T) DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService", method, args);
    }
}
