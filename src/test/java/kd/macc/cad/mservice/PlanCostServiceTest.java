/*
 * Exercises the plan cost service only through DispatchServiceHelper.invokeBizService, so each
 * test checks what the registered service leaves in the in-memory store rather than calling it
 * directly. Every test starts from the same seeded JSON fixture and then reads back the
 * calculation logs (sca_plancostcalclog) and plan cost records (sca_plancostcalcresult) with the
 * query helpers. The private helpers build the expected answer map and the request maps, and fold
 * a log and its record into one slash-joined string so a single assertEquals checks four values.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * Plan bill entries get plan costs from their BOM components at the plan cost type's
 * standard costs and their routing resources at its rates (entry 50011: 10 x P1 = 20 x C1 (6 + 10)
 * + 10 x R1 (5) + 2.5 h assembly (40) = 470; entry 50012: 4 x P2 = 12 x R1 = 60; entry 50013's
 * component R3 has no standard cost).
 */
class PlanCostServiceTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing first keeps one test's writes, such as a second app's record, out of the next
        // test.
        MemoryStore.clear();
        // The fixture holds an @TODAY@ placeholder; replacing it with the current time in this
        // pattern makes the seeded dates follow the day the test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j20-plancost.json")),
                StandardCharsets.UTF_8).replace("@TODAY@", today));
    }

    @Test
    void selCalcCalculatesTheLoggedEntriesThroughTheRegistry() {
        // selCalc takes a set of log ids and the app number; count 3 shows every selected log is
        // processed, including the one that ends in failure, while status stays true.
        assertEquals(result(true, 3), call("selCalc", new HashSet<>(Arrays.asList(6001L, 6002L, 6003L)), "sca"));
        // Reads as log status 02 after one try, outamount 470.00, and the record tagged with the
        // calling app.
        assertEquals("02/1/470.00/sca", logAndResult(6001L, 50011L));
        // 60 prints without decimals while 470.00 has two, because toPlainString keeps each
        // value's own scale, so these strings also pin the stored scale.
        assertEquals("02/2/60/sca", logAndResult(6002L, 50012L));
        DynamicObject failed = log(6003L);
        // The failed log ends in status 03 and keeps the component's missing-standard-cost
        // message.
        assertEquals("03/物料33在计划成本类型下没有生效的标准成本。", failed.getString("status") + "/" + failed.getString("msg"));
        // The calcbasis "0" filter picks the detail line the test treats as the routing resource;
        // the aliases let the values be read back as needqty and needamount.
        DynamicObject resource = QueryServiceHelper.queryOne("sca_plancostcalcresult",
                "entryentity.needqty needqty,entryentity.needamount needamount",
                new QFilter[]{new QFilter("orderentryid", "=", 50011L), new QFilter("entryentity.calcbasis", "=", "0")});
        // 2.5 hours at the rate of 40 gives 100.00, the assembly share of the 470 total.
        assertEquals("2.50/100.00", resource.getBigDecimal("needqty") + "/" + resource.getBigDecimal("needamount"));
        // An empty selection calculates nothing.
        assertEquals(result(true, 0), call("selCalc", Collections.emptySet(), "sca"));
    }

    @Test
    void autoCalcTakesTheOrgsRecentOpenLogsForTheApp() {
        // Reloads log 6003 as open (status 00) with five tries already made and the same sync date
        // as log 6001, so only its status and try count set it apart.
        MemoryStore.load("{\"sca_plancostcalclog\": [{\"id\": 6003, \"org\": 100, \"billtype\": \"mft_planorder\", \"plancosttype\": 40,"
                + " \"orderentryid\": 50013, \"status\": \"00\", \"trytimes\": 5, \"syncdate\": \"" + log(6001L).getString("syncdate") + "\"}]}");
        // autoCalc takes org ids and an app number; for org 100 only two logs are calculated.
        assertEquals(result(true, 2), call("autoCalc", Collections.singleton(100L), "aca"));
        assertEquals("02/1/470.00/aca", logAndResult(6001L, 50011L));
        // A second run finds nothing left, since the first run moved its logs out of the open
        // status.
        assertEquals(result(true, 0), call("autoCalc", Collections.singleton(100L), "aca"));
        // An org with no logs still answers status true, with count 0.
        assertEquals(result(true, 0), call("autoCalc", Collections.singleton(999L), "sca"));
    }

    @Test
    void eachAppKeepsItsOwnPlanCostRecordOfAnEntry() {
        call("selCalc", Collections.singleton(6001L), "sca");
        // The same log calculated for a second app adds a record instead of overwriting the first,
        // so entry 50011 ends with two.
        call("selCalc", Collections.singleton(6001L), "aca");
        assertEquals(2, QueryServiceHelper.query("sca_plancostcalcresult", "appnum",
                new QFilter("orderentryid", "=", 50011L).toArray()).size());
    }

    @Test
    void planCostCalcAnswersPerRequest() {
        // The valid request is kept so it can be sent again on its own below.
        Map<String, Object> ok = request(50012L);
        @SuppressWarnings("unchecked")
        Map<String, Object> answer = (Map<String, Object>) call("planCostCalc", Arrays.asList(ok, request(50013L)));
        assertEquals("fail/物料33在计划成本类型下没有生效的标准成本。", answer.get("status") + "/" + answer.get("msg"));
        // Even in a failed answer, data lists what was written; its first element is entry 50012
        // with 60.
        Map<?, ?> written = (Map<?, ?>) ((List<?>) answer.get("data")).get(0);
        assertEquals(new BigDecimal("60"), written.get("outamount"));
        assertEquals("success", ((Map<?, ?>) call("planCostCalc", Collections.singletonList(ok))).get("status"));
        // An empty request list answers with an empty map, not a map carrying a status.
        assertEquals(Collections.emptyMap(), call("planCostCalc", Collections.emptyList()));
    }

    private static Map<String, Object> request(long orderEntryId) {
        Map<String, Object> request = new HashMap<>();
        request.put("billtype", "mft_planorder");
        request.put("orderentryid", orderEntryId);
        request.put("plancosttype", 40L);
        request.put("releasedate", "2024-06-01");
        return request;
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("macc", "cad", "PlanCostService", method, args);
    }

    /**
     * Builds the exact answer shape of selCalc and autoCalc, so comparing whole maps also fails on
     * any extra key.
     */
    private static Map<String, Object> result(boolean status, int count) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("count", count);
        return result;
    }

    private static DynamicObject log(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "sca_plancostcalclog");
    }

    /** status/trytimes of the log, outamount/appnum of its entry's plan cost record. */
    private static String logAndResult(long logId, long orderEntryId) {
        DynamicObject result = QueryServiceHelper.queryOne("sca_plancostcalcresult", "outamount,appnum",
                new QFilter("orderentryid", "=", orderEntryId).toArray());
        // The log is loaded twice, once for its status and once for its try count.
        return log(logId).getString("status") + "/" + log(logId).getInt("trytimes") + "/"
                + result.getBigDecimal("outamount").toPlainString() + "/" + result.getString("appnum");
    }
}
