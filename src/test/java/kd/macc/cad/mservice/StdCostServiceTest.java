/*
 * Each test calls a StdCostService method by name through DispatchServiceHelper against an
 * in-memory store, then checks sales-order calc logs, calc results, current cost records, task
 * records and cost update bills. The store is seeded from a JSON fixture whose @TODAY@ markers are
 * replaced with the current time. Update tests always calculate first, because the update reads
 * what the calculation wrote. Most tests alter the seed with MemoryStore.load or delete before
 * calling the service.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * Sales-order lines get standard costs rolled up through their configured BOMs and
 * routings (P1 = 2 x C1 + R1, C1 = 4 x R2 + 0.5 h lathe; P2 = 3 x R1), and calculated lines become
 * cost update bills whose tasks write the target cost types' material costs.
 */
class StdCostServiceTest {

    /**
     * These are the keycol values of the two products: material, configured code and track number,
     * used to look up their results and cost records.
     */
    private static final String P1 = "material:11;configuredcode:71;tracknumber:81";
    private static final String P2 = "material:12;configuredcode:72;tracknumber:82";
    /**
     * These are the calc log ids of the three sales-order lines; 1003 is the line of SO2.
     */
    private static final List<Long> LINES = Arrays.asList(1001L, 1002L, 1003L);

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        // Replacing @TODAY@ with the moment of the run keeps the fixture's dated rows current,
        // whatever day the tests run.
        String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j17-stdcost.json")),
                StandardCharsets.UTF_8).replace("@TODAY@", today));
    }

    @Test
    void doCalcForManuRollsUpTwoLevelBomsThroughTheRegistry() {
        call("doCalcForManu", LINES, null);
        assertLog(1001L, "02", "联查跟踪号成本自动卷算报告");
        assertLog(1002L, "02", "联查跟踪号成本自动卷算报告");
        // SO2 is for customer 502, outside the org's track-number rule.
        assertLog(1003L, "05", "不满足跟踪号卷算规则。");
        // TreeMap keys make the string order stable. R1 is 5.00 on 901 (P2 = 3 x R1 = 15.00
        // below), so P1's 17.00 leaves 12.00, which is 2 x C1 at 6.00.
        assertEquals("{901=17.00, 902=20.00}", costs("cad_trackstdcalcresult", 10L, P1).toString());
        // Calculation also writes a current cost record under cost type 10, and the update tests
        // read that record as their source.
        assertEquals("{901=15.00}", costs("cad_matcostinfo", 10L, P2).toString());
        DynamicObject task = QueryServiceHelper.queryOne("cad_calctaskrecord", "status,progress",
                new QFilter("id", "=", log(1001L).getLong("taskid")).toArray());
        assertEquals("3/100", task.getString("status") + "/" + task.getInt("progress"));
    }

    @Test
    void doCalcTakesTheOrgsLinesOfTheMonth() {
        // Log 1004 has syncdate 2020-01-01, so doCalc still returns only the three lines of the
        // month.
        MemoryStore.load("{\"sca_salorderstdcalclog\": [{\"id\": 1004, \"org\": 100, \"costtype\": 10, \"material\": 12,"
                + " \"salorderentryid\": 30012, \"status\": \"00\", \"trytimes\": 0, \"syncdate\": \"2020-01-01\"}]}");
        assertEquals(LINES, call("doCalc", Collections.singleton(100L), Collections.singleton(200L)));
        // An org with no lines gives an empty list, not null.
        assertEquals(Collections.emptyList(), call("doCalc", Collections.singleton(999L), null));
    }

    @Test
    void initStdCalcBatchLimitsTheLinesOfARun() throws IOException {
        // This fixture sets a smaller stdCalcBatch_billCount, and initStdCalcBatch reads it into
        // the service.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j19-bgparam.json")), StandardCharsets.UTF_8));
        try {
            call("initStdCalcBatch");
            call("doCalcForManu", LINES, null);
            // Only the first line reaches "02"; the other two stay at "00", untouched by the
            // limited run.
            assertEquals("02/00/00", log(1001L).getString("status") + "/" + log(1002L).getString("status") + "/"
                    + log(1003L).getString("status"));
        } finally {
            // The test restores a batch of 100 and reads it in again, so that later tests do not
            // run with the smaller batch.
            MemoryStore.load("{\"cad_bgparam\": [{\"id\": 1, \"key\": \"stdCalcBatch_billCount\", \"value\": \"100\"}]}");
            call("initStdCalcBatch");
        }
    }

    @Test
    void checkFailuresFailTheirLinesAndAreReported() {
        // P2's BOM holds P2 itself; C1's lathe has no rate any more.
        MemoryStore.load("{\"pdm_mftbom\": [{\"id\": 202, \"billstatus\": \"C\", \"material\": {\"$ref\": \"bd_material\", \"id\": 12},"
                + " \"createorg\": 200, \"configuredcode\": 72, \"entry\": [{\"id\": 2021, \"entrymaterial\": 12, \"entryqty\": 1}]}]}");
        // Deleting rate 501 is what leaves C1's lathe without a rate.
        MemoryStore.delete("cad_resourcerate", Collections.singleton(501L));
        call("doCalcForManu", LINES, null);
        // Both lines fail with "03": 1001 through C1 inside P1, and 1002 through P2's
        // self-referencing BOM.
        assertEquals("03", log(1001L).getString("status"));
        assertEquals("03", log(1002L).getString("status"));
        assertEquals(Arrays.asList("物料“编码：C1；名称：Frame”工艺路线“编码：RT-C1；名称：Frame line”工序10的资源未设置自制资源标准费率。",
                "物料“编码：P2；名称：Scooter”的BOM结构存在循环。"), checkErrors());
        // queryOne with no filter expects a single task record, and that record ends with status
        // 2.
        assertEquals("2", QueryServiceHelper.queryOne("cad_calctaskrecord", "status", null).getString("status"));
    }

    @Test
    void linesWithoutUsablePriceDimensionOrBomAreFailed() {
        MemoryStore.load("{\"cad_matcalcdimension\": [{\"id\": 601, \"costtype\": 10, \"material\": 11, \"dimension\": \",tracknumber,\"}]}");
        MemoryStore.delete("cad_matcalcdimension", Collections.singleton(602L));
        call("doCalcForManu", LINES, null);
        assertLog(1001L, "04", "物料取价维度必须包含“配置号”。");
        assertLog(1002L, "04", "未设置物料取价维度。");

        // The store is reset, so the dimension changes above do not carry into the BOM case.
        seedAgain();
        MemoryStore.delete("pdm_mftbom", Arrays.asList(201L, 202L));
        call("doCalcForManu", LINES, null);
        assertLog(1001L, "03", "制造产品选配接口未返回BOM结构信息。");
        // The BOM failure counts as a try, so trytimes becomes 1.
        assertEquals(1, log(1001L).getInt("trytimes"));
    }

    @Test
    void byRouteTheSalesOrderEntrysBomIsRolledUp() {
        // With routing calculation on, P1's order entry names BOM 205: one R1 only.
        MemoryStore.load("{\"cad_sysparam\": [{\"id\": 1, \"accountorg\": 100, \"appnum\": \"sca\", \"costcenter\": 0,"
                + " \"stdcalcbyroute\": true, \"relatmatbygroup\": false, \"itembysubelement\": false}],"
                + " \"pdm_mftbom\": [{\"id\": 205, \"billstatus\": \"A\", \"material\": 11, \"createorg\": 200,"
                + " \"entry\": [{\"id\": 2051, \"entrymaterial\": {\"$ref\": \"bd_material\", \"id\": 31}, \"entryqty\": 1}]}],"
                + " \"sm_salorder\": [{\"id\": 3001, \"customer\": 501, \"billentry\": [{\"id\": 30011, \"bom\": {\"$ref\": \"pdm_mftbom\", \"id\": 205}},"
                + " {\"id\": 30012}]}]}");
        call("doCalcForManu", LINES, null);
        // A single R1 gives 5.00, the same as P2's 15.00 divided by three.
        assertEquals("{901=5.00}", costs("cad_trackstdcalcresult", 10L, P1).toString());
        assertEquals("{901=15.00}", costs("cad_trackstdcalcresult", 10L, P2).toString());
    }

    @Test
    void doUpdateForManuWritesTheTargetCostsThroughTheRegistry() {
        call("doCalcForManu", LINES, null);
        // An empty map means that no line failed the update.
        assertEquals(Collections.emptyMap(), call("doUpdateForManu", LINES));
        // P1 is in the org's tracked material group, whose attached org 300 adds cost type 30.
        assertEquals("{901=17.00, 902=20.00}", costs("cad_matcostinfo", 20L, P1).toString());
        assertEquals("{901=17.00, 902=20.00}", costs("cad_matcostinfo", 30L, P1).toString());
        assertEquals("{901=15.00}", costs("cad_matcostinfo", 20L, P2).toString());
        assertEquals("S/2", log(1001L).getString("updatestatu") + "/" + log(1001L).getString("operationtype"));
        DynamicObject[] bills = BusinessDataServiceHelper.load("cad_costupdatenew", "billno,updatestatus,billstatus", null);
        assertEquals(2, bills.length);
        // The two bills must carry distinct numbers; their order is whatever load returns.
        assertTrue(!bills[0].getString("billno").equals(bills[1].getString("billno")));
        assertEquals("Y/C", bills[0].getString("updatestatus") + "/" + bills[0].getString("billstatus"));
        // SO2's line is outside the rule for the update as well.
        assertLog(1003L, "05", "不满足跟踪号卷算规则。");
        assertEquals("F", log(1003L).getString("updatestatu"));
    }

    @Test
    void doUpdateEndsTheCurrentTargetCostAndFailsLinesWithoutSourceCost() {
        // Record 9 is a current P1 cost under type 20 that runs to 2999, so the update has to end
        // it before writing the new cost.
        MemoryStore.load("{\"cad_matcostinfo\": [{\"id\": 9, \"costtype\": {\"$ref\": \"cad_costtype\", \"id\": 20}, \"keycol\": \"" + P1 + "\","
                + " \"effectdate\": \"2000-01-01\", \"expdate\": \"2999-12-31 23:59:59\", \"entryentity\": [{\"id\": 91, \"subelement\": 901, \"standardcost\": 1}]}]}");
        call("doCalcForManu", LINES, null);
        QFilter p2Source = new QFilter("costtype", "=", 10L).and("keycol", "=", P2);
        MemoryStore.delete("cad_matcostinfo", QueryServiceHelper.queryPrimaryKeys("cad_matcostinfo", p2Source.toArray(), null, -1));
        call("doUpdate", Collections.singleton(100L), null);
        DynamicObject old = BusinessDataServiceHelper.loadSingle(9L, "cad_matcostinfo");
        // An expdate at or before now means that record 9 is no longer current.
        assertTrue(old.getDate("expdate").getTime() <= System.currentTimeMillis());
        assertEquals("{901=17.00, 902=20.00}", costs("cad_matcostinfo", 20L, P1).toString());
        // The failed update sets status F with the source-cost message and counts one try.
        assertEquals("F/源成本类型没有该物料的当前成本。/1", log(1002L).getString("updatestatu") + "/"
                + log(1002L).getString("updatemsg") + "/" + log(1002L).getInt("trytimes"));
    }

    private void seedAgain() {
        try {
            // seed declares IOException, so it is wrapped here to keep test bodies free of checked
            // exceptions.
            seed();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", method, args);
    }

    private static DynamicObject log(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "sca_salorderstdcalclog");
    }

    private static void assertLog(long id, String status, String msg) {
        assertEquals(status + "/" + msg, log(id).getString("status") + "/" + log(id).getString("msg"));
    }

    /** The current costs by sub-element of the keycol under the cost type. */
    private static Map<Long, BigDecimal> costs(String entity, long costTypeId, String keycol) {
        QFilter filter = new QFilter("costtype", "=", costTypeId).and("keycol", "=", keycol);
        if ("cad_matcostinfo".equals(entity)) {
            // Only cad_matcostinfo rows whose expdate lies after now count as current; calc
            // results get no date filter.
            filter.and("expdate", ">", new Date());
        }
        // TreeMap sorts by sub-element id, so toString gives the fixed order that the tests
        // compare.
        Map<Long, BigDecimal> costs = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "entryentity.subelement sub,entryentity.standardcost cost", filter.toArray())) {
            costs.put(row.getLong("sub"), row.getBigDecimal("cost"));
        }
        return costs;
    }

    private static List<String> checkErrors() {
        List<String> errors = new ArrayList<>();
        // Only rows with checkresult "2" are read, and each entry contributes one errordesc.
        for (DynamicObject row : QueryServiceHelper.query("cad_calccheckresult", "checkresult,entryentity.errordesc errordesc",
                new QFilter("checkresult", "=", "2").toArray())) {
            errors.add(row.getString("errordesc"));
        }
        // Sorting makes the comparison independent of the order in which the failures were
        // recorded.
        Collections.sort(errors);
        return errors;
    }

    @Test
    void linesPricedByConfiguredCodeAloneEndCalculatedAndAreUpdated() throws IOException {
        // P42's price dimension is the configured code alone: its result carries track number 0.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j17-stdcost-configuredcode.json")),
                StandardCharsets.UTF_8).replace("@TODAY@", "2024-05-01 10:00:00"));
        // This fixture's @TODAY@ is fixed at 2024-05-01 instead of the current time.
        call("doCalcForManu", Collections.singletonList(1004L), null);
        // The line ends calculated ("02") without using up a try.
        assertEquals("02/0", log(1004L).getString("status") + "/" + log(1004L).getInt("trytimes"));
        call("doUpdateForManu", Collections.singletonList(1004L));
        assertEquals("Y", QueryServiceHelper.queryOne("cad_costupdatenew", "updatestatus",
                new QFilter("entryentity.salcalclogid", "=", 1004L).toArray()).getString("updatestatus"));
        // The keycol has no track number, because the price dimension is the configured code
        // alone.
        assertEquals("{901=10.00}", costs("cad_matcostinfo", 20L, "material:42;configuredcode:92").toString());
    }
}
