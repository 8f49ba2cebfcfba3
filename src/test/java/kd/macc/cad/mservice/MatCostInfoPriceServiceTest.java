/*
 * Calls getMatCost, getMaterialDimension and getCostAccountByCalOrg of MatCostInfoPriceService
 * through DispatchServiceHelper. The store is reloaded from j21-matcostprice.json and org 100's
 * sub-element config cache is cleared each time. A request is a list of parameter maps built by p
 * and keyed by uniqueID; the answer maps each uniqueID to its price rows, an empty list when
 * nothing matches. price fixes invorg 100 and a null cost account and varies only the datatype,
 * "1" to "4", and the app id. rows flattens a result into sorted "matcostinfoid/subelement/amount"
 * strings with trailing zeros stripped, so 10.50 and 10.5 compare equal.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.MemoryStore;
import kd.macc.cad.common.helper.SubElementAndMatHelper;

/**
 * Material cost prices by keycol and date (unit prices, sub-item prices from the effective
 * results, total prices), priority pricing for app "cal", material dimensions and the cost account
 * of an org.
 */
class MatCostInfoPriceServiceTest {

    /**
     * This pricing day selects record 701 for material 501, while 2025-06-01 selects record 702.
     */
    private static final String Y2024 = "2024-06-01";

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j21-matcostprice.json")),
                StandardCharsets.UTF_8));
        // The cache is kept per org apart from the store, so a configuration read in an earlier
        // test would otherwise be reused.
        SubElementAndMatHelper.clearSubElementConfigCache(100L);
    }

    @Test
    void pricesTotalsDimensionsAndAccountThroughTheRegistry() {
        List<Map<String, Object>> params = Arrays.asList(p("u1", 501L, Y2024, "configuredcode", 9L),
                p("u2", 502L, Y2024), p("u3", 503L, Y2024));
        Map<String, List<Map<String, Object>>> prices = price("1", "sca", params);
        // u1 gets both sub-element rows of record 701, 21 and 23; u2 gets the one row of 703; u3,
        // material 503, still has a key in the map but no rows.
        assertEquals(Arrays.asList("701/21/10.5", "701/23/4"), rows(prices.get("u1"), "standardcost"));
        assertEquals(Collections.singletonList("703/21/7.25"), rows(prices.get("u2"), "standardcost"));
        assertTrue(prices.get("u3").isEmpty());

        Map<String, List<Map<String, Object>>> totals = price("4", "sca", params);
        // Datatype 4 gives one total row per param: for u1 that is 10.5 + 4 = 14.50, printed with
        // two decimals.
        assertEquals("14.50", totals.get("u1").get(0).get("totalprice").toString());
        assertEquals("7.25", totals.get("u2").get(0).get("totalprice").toString());
        assertTrue(totals.get("u3").isEmpty());

        Map<Long, String> dims = call("getMaterialDimension", 1L, Arrays.asList(501L, 502L));
        assertEquals("configuredcode,material", dims.get(501L));
        assertEquals("material", dims.get(502L));
        assertEquals(301L, (Long) call("getCostAccountByCalOrg", 100L));
        // Rejected by the check: no app, no inventory org, an org without cost type.
        assertTrue(price("1", "", params).isEmpty());
        Map<String, Object> noInvOrg = p("u1", 501L, Y2024);
        noInvOrg.remove("invorg");
        // Dropping invorg from the one param, or passing an empty app id above, yields an empty
        // map rather than a map of empty lists.
        assertTrue(price("1", "sca", Collections.singletonList(noInvOrg)).isEmpty());
        // Org 200 with cost account 302 is passed here instead of price's 100 and null, and the
        // whole answer is empty.
        assertTrue(((Map<?, ?>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatCostInfoPriceService",
                "getMatCost", params, 200L, 302L, "1", "sca")).isEmpty());
    }

    @Test
    void theDateDimensionsAndSubElementTypePickTheRows() {
        // Dated in 2025, the same configured-code param matches only record 702.
        assertEquals(Collections.singletonList("702/21/12"), rows(price("1", "sca", Collections.singletonList(
                p("u1", 501L, "2025-06-01", "configuredcode", 9L))).get("u1"), "standardcost"));
        // 501 is priced by configured code: without one there is no keycol to price.
        assertTrue(price("1", "sca", Collections.singletonList(p("u1", 501L, Y2024))).get("u1").isEmpty());
        // SE001: the org's configured sub-element of the material (23 for 501); 502 has none and
        // takes the fixed raw-material default, which no row carries.
        Map<String, List<Map<String, Object>>> prices = price("1", "sca", Arrays.asList(
                p("u1", 501L, Y2024, "configuredcode", 9L, "subelementtype", "SE001"),
                p("u2", 502L, Y2024, "subelementtype", "SE001")));
        // Subelementtype SE001 narrows u1 from both of 701's rows to sub-element 23 alone.
        assertEquals(Collections.singletonList("701/23/4"), rows(prices.get("u1"), "standardcost"));
        assertTrue(prices.get("u2").isEmpty());
        // Params on both sides of a price change each get their own row.
        prices = price("1", "sca", Arrays.asList(
                p("u1", 501L, Y2024, "configuredcode", 9L), p("u2", 501L, "2025-06-01", "configuredcode", 9L)));
        assertEquals(Arrays.asList("701/21/10.5", "701/23/4"), rows(prices.get("u1"), "standardcost"));
        assertEquals(Collections.singletonList("702/21/12"), rows(prices.get("u2"), "standardcost"));
    }

    @Test
    void planCostGivesOneRowPerEntryAndTheSummary() {
        // Adds a plan cost result for material 504 and configured code 8 with one entry of calc
        // basis "1", quantity 10 and amount 50.
        MemoryStore.load("{\"sca_plancostcalcresult\": [{\"id\": 901, \"costtype\": {\"$ref\": \"cad_costtype\", \"id\": 1},"
                + " \"material\": {\"$ref\": \"bd_material\", \"id\": 504}, \"keycol\": \"material:504;configuredcode:8\","
                + " \"effectdate\": \"2024-01-01\", \"expdate\": \"2099-12-31\", \"calcdate\": \"2024-05-01\", \"planqty\": 4,"
                + " \"entryentity\": [{\"id\": 9011, \"calcbasis\": \"1\", \"needqty\": 10, \"needamount\": 50,"
                + " \"subelement\": {\"$ref\": \"cad_subelement\", \"id\": 21}}]}]}");
        // The prices returned are not checked; this call is made for what it writes to
        // cad_calceffectiveresult. String.valueOf turns a null datatype into "null", so an
        // unexpected empty row would show in the list.
        price("1", "cal", Collections.singletonList(p("p1", 504L, Y2024, "configuredcode", 8L)));
        // The copied effective result holds the basis "1" row and the summary row, no empty row.
        assertEquals(Arrays.asList("1", "4"), QueryServiceHelper.query("cad_calceffectiveresult", "entryentity.datatype datatype",
                new QFilter("material", "=", 504L).toArray()).stream().map(r -> String.valueOf(r.getString("datatype"))).sorted()
                .collect(Collectors.toList()));
    }

    @Test
    void subItemDatatypesReadTheEffectiveResults() {
        List<Map<String, Object>> params = Arrays.asList(p("u1", 501L, Y2024, "configuredcode", 9L), p("u2", 502L, Y2024));
        // Datatype 2 returns sub-item prices, with u1's amounts under stdprice.
        Map<String, List<Map<String, Object>>> items = price("2", "sca", params);
        assertEquals(Arrays.asList("701/21/10.5", "701/23/4"), rows(items.get("u1"), "stdprice"));
        // No effective result for 502: its cost record at quantity 1.
        assertEquals(Collections.singletonList("703/21/7.25"), rows(items.get("u2"), "price"));
        // The qty value is compared with the Integer 1, so the row must carry an Integer, not a
        // Long or a BigDecimal.
        assertEquals(1, items.get("u2").get(0).get("qty"));
        Map<String, List<Map<String, Object>>> real = price("3", "sca", params);
        // Datatype 3 gives record 701 two rows of sub-element 21, amounts 1 and 10.5, and gives
        // 502 nothing.
        assertEquals(Arrays.asList("701/21/1", "701/21/10.5"), rows(real.get("u1"), "stdprice"));
        assertTrue(real.get("u2").isEmpty());
    }

    @Test
    void priorityPricingCopiesTheMaterialRecordForCalOnly() {
        List<Map<String, Object>> params = Collections.singletonList(p("p1", 504L, Y2024, "configuredcode", 8L));
        // Under app sca the request finds nothing, and neither does cal when the param sets
        // priority "0"; neither call makes a copy.
        assertTrue(price("1", "sca", params).get("p1").isEmpty());
        Map<String, Object> noPriority = p("p1", 504L, Y2024, "configuredcode", 8L, "priority", "0");
        assertTrue(price("1", "cal", Collections.singletonList(noPriority)).get("p1").isEmpty());
        assertEquals(0, copies().size());

        // Under cal with no priority entry, material-level record 704, keycol material:504, prices
        // the request at 20 and is copied under the request's full keycol.
        assertEquals(Collections.singletonList("704/21/20"), rows(price("1", "cal", params).get("p1"), "standardcost"));
        DynamicObjectCollection copies = copies();
        assertEquals(1, copies.size());
        assertEquals("material:504", copies.get(0).getString("srckeycol"));
        // The next request finds the copy itself.
        Map<String, Object> total = price("4", "cal", params).get("p1").get(0);
        // The total row's matcostinfoid is the copy's id, and the count stays at one, so the
        // second call priced from the copy instead of copying again.
        assertEquals(copies.get(0).getLong("id"), ((Long) total.get("matcostinfoid")).longValue());
        assertEquals("20.00", total.get("totalprice").toString());
        assertEquals(1, copies().size());
    }

    private static DynamicObjectCollection copies() {
        // Copies are the cad_matcostinfo rows of the full keycol whose datasource is syscopy.
        return QueryServiceHelper.query("cad_matcostinfo", "id,srckeycol,datasource",
                new QFilter("keycol", "=", "material:504;configuredcode:8").and("datasource", "=", "syscopy").toArray());
    }

    private static Map<String, Object> p(String uniqueId, Long material, String day, Object... more) {
        Map<String, Object> param = new HashMap<>();
        param.put("uniqueID", uniqueId);
        param.put("material", material);
        param.put("invorg", 100L);
        // The day becomes midnight in the JVM's default zone, as a java.util.Date.
        param.put("date", Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        // Extra arguments are read as key/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key a ClassCastException.
        for (int i = 0; i < more.length; i += 2) {
            param.put((String) more[i], more[i + 1]);
        }
        return param;
    }

    private static Map<String, List<Map<String, Object>>> price(String datatype, String appId, List<Map<String, Object>> params) {
        // Arguments in order: params, org 100, cost account null, datatype, app id.
        return call("getMatCost", params, 100L, null, datatype, appId);
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(String method, Object... args) {
        return (T) DispatchServiceHelper.invokeBizService("macc", "cad", "MatCostInfoPriceService", method, args);
    }

    private static List<String> rows(List<Map<String, Object>> rows, String amount) {
        // Each amount goes through a BigDecimal built from its string form, so Integer, Double and
        // BigDecimal values print alike. Sorting makes the order of the returned rows irrelevant.
        return rows.stream().map(r -> r.get("matcostinfoid") + "/" + r.get("subelement") + "/"
                + new java.math.BigDecimal(r.get(amount).toString()).stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
    }
}
