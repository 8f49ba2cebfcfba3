/*
 * Each test calls SubElementPriceService.getSubElementPrice through DispatchServiceHelper with a
 * cost type, material, version and auxiliary property, over one JSON fixture. Each returned row is
 * turned into element/subelement/amount, and the strings are sorted so the service's order does
 * not matter.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * The sub-element prices of a material under a cost type, from its audited cost record, else
 * the sub-elements of its category (priced 0), else the default material sub-element (priced 0).
 */
class SubElementPriceServiceTest {

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j23-subelementprice.json")),
                StandardCharsets.UTF_8));
    }

    @Test
    void pricesOfTheCostRecordThroughTheRegistry() {
        // Version 7 with auxiliary property 0 gives the three entries of that record.
        assertEquals(Arrays.asList("11/21/10.5", "11/22/2.25", "12/23/4"), prices(1L, 2L, 7L, 0L));
    }

    @Test
    void withoutVersionTheHighestVersionAndOnlyAuditedRecords() {
        // Versions 7 and 8 exist: only version 8's single entry comes back.
        assertEquals(Collections.singletonList("11/21/12"), prices(1L, 2L, null, null));
        // Material 4's only record is not audited: it falls back to the default sub-element.
        assertEquals(Collections.singletonList("11/21/0"), prices(1L, 4L, 0L, 0L));
        // An auxiliary property no record has also finds no record.
        assertEquals(Collections.singletonList("11/21/0"), prices(1L, 2L, 7L, 9L));
    }

    @Test
    void fallbacksWhenTheMaterialHasNoCostRecord() {
        // Material 5's category names sub-elements 22 and 23: each with its element at 0.
        assertEquals(Arrays.asList("11/22/0", "12/23/0"), prices(1L, 5L, 0L, 0L));
        // Material 6 has none: the default material sub-element 21.
        assertEquals(Collections.singletonList("11/21/0"), prices(1L, 6L, 0L, 0L));
        // An unknown cost type has no default either, and missing arguments ask nothing.
        assertEquals(Collections.emptyList(), prices(99L, 6L, 0L, 0L));
        // A null cost type returns an empty list, not null.
        assertEquals(Collections.emptyList(), prices(null, 6L, 0L, 0L));
    }

    @SuppressWarnings("unchecked")
    private static List<String> prices(Long costType, Long material, Long version, Long auxpty) {
        // Each row is a map holding element, subelement and amount.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("macc", "cad",
                "SubElementPriceService", "getSubElementPrice", costType, material, version, auxpty);
        // stripTrailingZeros makes 10.50 print as "10.5" and 4.00 as "4", so the amount's scale
        // does not matter.
        return rows.stream().map(r -> r.get("element") + "/" + r.get("subelement") + "/"
                + new BigDecimal(r.get("amount").toString()).stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
    }
}
