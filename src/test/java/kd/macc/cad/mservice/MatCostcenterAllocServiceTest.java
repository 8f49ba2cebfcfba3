/*
 * Runs matCostcenterAlloc through DispatchServiceHelper for org 100, cost account 500 and period
 * 202405, with a list of bill ids and an optional params map. The store is reloaded from
 * j15-matccalloc.json before each test. The answer carries status, "1" for a call that finished
 * and "0" for one that failed, and errorMsg, a list of Object arrays whose element 0 is an error
 * type and element 2 the message. entries reads a bill's cad_ccallocentry rows in seq order as
 * "benefiting cost center=amount/qty", so one string checks both the split and its rounding.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * Cost center allocation bills split over the benefiting cost centers by the standard
 * values of their cost drivers (maintained, collected and compound), rounded to the currency's
 * precision with the remainder on the largest share; bills that cannot be split come back by
 * error type.
 */
class MatCostcenterAllocServiceTest {

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j15-matccalloc.json")), StandardCharsets.UTF_8));
    }

    @Test
    void allocatesThroughTheRegistryAndReportsWhatCannotBeSplit() {
        // Bills 9001 and 9002 split; 9003 to 9005 each stop at a check and come back in errorMsg.
        Map<String, Object> result = alloc(Arrays.asList(9001L, 9002L, 9003L, 9004L, 9005L), null);
        // Status stays "1" although three bills failed; only a failing call turns it to "0".
        assertEquals("1", result.get("status"));
        // Maintained values 1:2 of the bill's cost center; the April value is outside the period.
        assertEquals("302=33.33/3.33,303=66.67/6.67", entries(9001L));
        // Collected work quantities 3:1; the unaudited one does not count.
        assertEquals("302=37.50/3,303=12.50/1", entries(9002L));
        // The earlier split is replaced and the bill marked allocated by the user.
        assertNull(MemoryStore.find("cad_ccallocentry", 7001L));
        // Without a status param an allocated bill ends with allocstatus 2 and billstatus C; the
        // params test below shows status "1" leaving it at 1 and A.
        DynamicObject bill = MemoryStore.find("cad_costcenteralloc", 9001L);
        assertEquals("2", bill.getString("allocstatus"));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("1", bill.getString("alloctype"));
        assertEquals(1L, bill.getLong("alloctor"));
        // CCA-005 appears twice with the same text, so the list is compared as is, duplicates and
        // order included.
        assertEquals(Arrays.asList(
                "3|单据编号CCA-004未维护分配标准。",
                "3|单据编号CCA-003，分配标准“No values”未匹配到分配标准值。",
                "4|单据编号CCA-005，分配标准“Zero values”分配标准值合计值等于0。",
                "4|单据编号CCA-005，分配标准“Zero values”分配标准值合计值等于0。"), errors(result));
        // Each bill that could not be split has no split rows and stays at allocstatus 1.
        for (long unsplit : new long[] {9003L, 9004L, 9005L}) {
            assertEquals("", entries(unsplit));
            assertEquals("1", MemoryStore.find("cad_costcenteralloc", unsplit).getString("allocstatus"));
        }
    }

    @Test
    void roundsToTheCurrencyPrecisionWithTheRemainderOnTheLargestShare() {
        // Equal shares: the cent left over goes to the first of the largest.
        alloc(Arrays.asList(9006L), null);
        // 100 / 3 rounds to 33.33 three times, 99.99 in all, and the missing 0.01 goes to 301, the
        // first of the equal shares. Quantity 1 splits the same way, into 0.34, 0.33 and 0.33.
        assertEquals("301=33.34/0.34,302=33.33/0.33,303=33.33/0.33", entries(9006L));
        // A currency without decimals.
        MemoryStore.table("bd_currency").get(1L).values().put("amtprecision", 0L);
        alloc(Arrays.asList(9001L), null);
        assertEquals("302=33/3.33,303=67/6.67", entries(9001L));
        // A cost account whose policy names no currency falls back to two places.
        MemoryStore.table("cal_bd_calpolicy").get(1L).values().put("currency", 0L);
        alloc(Arrays.asList(9001L), null);
        assertEquals("302=33.33/3.33,303=66.67/6.67", entries(9001L));
    }

    @Test
    void compoundDriversWeighTheirComponentsAndMayNotNest() {
        // Equal weights of 1:2 and 1:1:1 (the all-zero component adds nothing): 1/3, 1/2, 1/6.
        alloc(Arrays.asList(9007L), null);
        // Of 60: the 1:2 component gives 302 and 303 one third and two thirds, and the 1:1:1
        // component gives one third each. At equal weights 302 gets (1/3 + 1/3) / 2 = 1/3, or 20;
        // 303 gets (2/3 + 1/3) / 2 = 1/2, or 30; 301 gets 1/6, or 10.
        assertEquals("302=20.00/2,303=30.00/3,301=10.00/1", entries(9007L));

        // Driver 1507 is compound, with driver 1505 as its single component at rate 1.0; bill 9002
        // is then switched to it.
        MemoryStore.load("{\"cad_costdriver\": [{\"id\": 1507, \"number\": \"CD-NEST\", \"name\": \"Nested\", \"allocclass\": \"COSTCENTER\","
                + " \"complexentry\": [{\"id\": 15071, \"subcostdriver\": {\"$ref\": \"cad_costdriver\", \"id\": 1505}, \"rate\": 1.0}]}]}");
        MemoryStore.table("cad_costcenteralloc").get(9002L).values().put("costdriver", 1507L);
        Map<String, Object> result = alloc(Arrays.asList(9001L, 9002L), null);
        // The failure is reported as error type 6 while status is still "1".
        assertEquals("1", result.get("status"));
        assertEquals(Collections.singletonList("6|获取复合成本动因分配标准值失败。"), errors(result));
        // The whole run stops: the other bill keeps its earlier split.
        assertEquals("303=100.00/10", entries(9001L));
    }

    @Test
    void paramsSetTheDriverAndTheStatus() {
        // The costdriver param maps bill id to driver id; here bill 9003 is given driver 1501.
        Map<Long, Long> costDrivers = new HashMap<>();
        costDrivers.put(9003L, 1501L);
        Map<String, Object> params = new HashMap<>();
        params.put("costdriver", costDrivers);
        // Status "1" is the allocstatus the bills are left in, with billstatus A.
        params.put("status", "1");
        Map<String, Object> result = alloc(Arrays.asList(9003L), params);
        assertTrue(errors(result).isEmpty());
        assertEquals("302=3.33/0.33,303=6.67/0.67", entries(9003L));
        DynamicObject bill = MemoryStore.find("cad_costcenteralloc", 9003L);
        // The driver override is written back onto the bill.
        assertEquals(1501L, bill.getLong("costdriver"));
        assertEquals("1", bill.getString("allocstatus"));
        assertEquals("A", bill.getString("billstatus"));
    }

    @Test
    void profitCenterAccountsKeepBeneficiariesOfTheBillsProfitCenter() {
        // With isprofitcenter on the account, only benefiting cost centers of the bill's profit
        // center are kept. 9001, profit center 12, keeps 303 alone; 9002, profit center 13, keeps
        // none and is reported as having no matching values.
        MemoryStore.table("cal_bd_costaccount").get(500L).values().put("isprofitcenter", true);
        MemoryStore.table("bos_costcenter").get(302L).values().put("profitcenter", 11L);
        MemoryStore.table("bos_costcenter").get(303L).values().put("profitcenter", 12L);
        MemoryStore.table("cad_costcenteralloc").get(9001L).values().put("profitcenter", 12L);
        MemoryStore.table("cad_costcenteralloc").get(9002L).values().put("profitcenter", 13L);
        Map<String, Object> result = alloc(Arrays.asList(9001L, 9002L), null);
        assertEquals("303=100.00/10", entries(9001L));
        assertEquals(Collections.singletonList("3|单据编号CCA-002，分配标准“Work hours”未匹配到分配标准值。"), errors(result));
    }

    @Test
    void aFailingCallAnswersStatusZero() {
        // A driver override that is not a map of bill to driver.
        Map<String, Object> result = alloc(Arrays.asList(9001L), Collections.singletonMap("costdriver", "1501"));
        // A String where the map of bill to driver is expected makes the call fail; the call
        // answers status "0" and no errorMsg instead of throwing.
        assertEquals("0", result.get("status"));
        assertNull(result.get("errorMsg"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> alloc(List<Long> allocIds, Map<String, Object> params) {
        // The id list is copied into an ArrayList, so the service receives a modifiable list; null
        // is passed through unchanged.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatCostcenterAllocService",
                "matCostcenterAlloc", 100L, 500L, 202405L, allocIds == null ? null : new ArrayList<>(allocIds), params);
    }

    /** The bill's split rows in order: "benefiting cost center=amount/qty". */
    private static String entries(long billId) {
        // Rows are ordered by seq, so which center took a rounding remainder shows in the string.
        return MemoryStore.table("cad_ccallocentry").values().stream()
                .filter(row -> row.getLong("fid") == billId)
                .sorted((a, b) -> a.getBigDecimal("seq").compareTo(b.getBigDecimal("seq")))
                .map(row -> row.getLong("benefcostcenter") + "=" + row.getBigDecimal("allocamount").toPlainString() + "/"
                        + new BigDecimal(String.valueOf(row.get("allocqty"))).stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(","));
    }

    @SuppressWarnings("unchecked")
    private static List<String> errors(Map<String, Object> result) {
        // Only the error type, at index 0, and the message, at index 2, are compared.
        return ((List<Object[]>) result.get("errorMsg")).stream().map(error -> error[0] + "|" + error[2]).collect(Collectors.toList());
    }
}
