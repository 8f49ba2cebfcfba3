/*
 * Calls AiCalcService methods through Start.call with a JSON array of positional arguments. Each
 * returned object is converted to JSON and checked for status and data, or for an errorCode. The
 * effects are then checked in the store: the AI material list cad_aiautocalcmatrange, the costs in
 * cad_matcostinfo, the task records, and the cost update bills in cad_costupdatenew. A typical
 * test first runs identifyMaterials to fill the list, then executeRolling on listed materials,
 * then a bill-creating method on the results. Dates are built relative to the current time.
 */
package kd.macc.cad.mservice.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.MemoryStore;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.mservice.ai.dto.PrecheckResultDTO;
import kd.macc.cad.mservice.ai.dto.RollingRequest;

/**
 * The AI rolling services through the registry name AiCalcService. Seed: cost type 10
 * rolls into 20; P1 = 2 x R1 + 4 x R2 + 0.5 h lathe, P2 = 3 x R1, P3 holds R3 (no price), P4 has
 * production information but no BOM; P2 is in bill 801, submitted and under audit.
 */
class AiCalcServiceTest {

    /**
     * This one pattern both parses fixed audit times and formats relative times. Its first 10
     * characters give the day string passed as a date argument.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * All four seeded materials of cost type 10 (ids 11 to 14) in one rolling request.
     */
    private static final String ALL = "[{\"costTypeId\": 10, \"materials\": [{\"materialId\": 11}, {\"materialId\": 12},"
            + " {\"materialId\": 13}, {\"materialId\": 14}]}]";

    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j32-ai-rolling.json")), StandardCharsets.UTF_8));
    }

    @Test
    void identifyMaterialsListsBomChangesAndUnpricedMaterialsOnce() throws Exception {
        // Looking back 3650 days for BOM and production changes brings every seeded row in.
        JSONObject data = ok("identifyMaterials", "[{\"costTypeId\": 10, \"bomDays\": 3650, \"mftDays\": 3650}]");
        assertEquals(4, data.getIntValue("totalCount"));
        // P1 to P3 enter by trigger A. P4, which has production information but no BOM, enters by
        // B. All of them start at status 0.
        assertEquals("{material:11=A/0, material:12=A/0, material:13=A/0, material:14=B/0}", listed().toString());
        // Already listed with the same BOM audit time: nothing new; P1's BOM audited again: listed again.
        assertEquals(0, ok("identifyMaterials", "[{\"costTypeId\": 10, \"bomDays\": 3650, \"mftDays\": 3650}]").getIntValue("totalCount"));
        // The BOM is saved with a new audit time, so the next run lists material 11 again. It is
        // the only material listed, still under trigger A.
        update("pdm_mftbom", 201L, "auditdate", TIME.parse("2025-06-10 09:00:00"));
        JSONArray again = ok("identifyMaterials", "[{\"costTypeId\": 10, \"bomDays\": 3650, \"mftDays\": 3650}]").getJSONArray("materials");
        assertEquals("11/A", again.getJSONObject(0).getString("materialId") + "/" + again.getJSONObject(0).getString("triggerMode"));
        assertEquals(1, again.size());
        // Without costTypeId the call is refused with 40001.
        assertEquals("40001", fail("identifyMaterials", "[{\"bomDays\": 7}]"));
    }

    @Test
    void identifyLooksBackTheGivenDaysAndSkipsMaterialsWithCosts() throws Exception {
        // Only BOM 202 was audited within the week; P1-P4's production info is older than a day.
        update("pdm_mftbom", 202L, "auditdate", TIME.parse(daysAgo(2)));
        assertEquals("{material:12=A/0}", identifyAndList("[{\"costTypeId\": 10, \"bomDays\": 7, \"mftDays\": 1}]"));
        // seed() is called again to reset the store within the same test.
        seed();
        // P3 and P4 have material costs in cost type 10: trigger B leaves them out.
        MemoryStore.load("{\"cad_matcostinfo\": [{\"id\": 602, \"costtype\": 10, \"keycol\": \"material:13\"},"
                + " {\"id\": 603, \"costtype\": 10, \"keycol\": \"material:14\"}]}");
        // A one-day BOM window matches no BOM. P1 and P2 enter by trigger B, and P3 and P4 are
        // skipped because they already have costs in type 10.
        assertEquals("{material:11=B/0, material:12=B/0}", identifyAndList("[{\"costTypeId\": 10, \"bomDays\": 1, \"mftDays\": 3650}]"));
    }

    @Test
    void queryMaterialListGivesPendingAndRecentFailuresByStatusAndDates() throws Exception {
        // The rows are: P1 pending ("0") from 40 days ago, P2 failed ("3") 10 days ago, P3 failed
        // 40 days ago, and P4 succeeded ("2") 3 days ago.
        MemoryStore.load("{\"cad_aiautocalcmatrange\": ["
                + row(901, 11, "0", daysAgo(40)) + "," + row(902, 12, "3", daysAgo(10)) + ","
                + row(903, 13, "3", daysAgo(40)) + "," + row(904, 14, "2", daysAgo(3)) + "]}");
        // Pending P1 is listed whatever its age. The default failure window takes P2 at 10 days
        // but not P3 at 40, and failDays 50 adds P3.
        assertEquals("[P1/0, P2/3]", numbers(ok("queryMaterialList", "[{\"costTypeId\": 10}]")));
        assertEquals("[P1/0, P2/3, P3/3]", numbers(ok("queryMaterialList", "[{\"costTypeId\": 10, \"failDays\": 50}]")));
        assertEquals("[P4/2]", numbers(ok("queryMaterialList", "[{\"costTypeId\": 10, \"status\": \"SUCCESS\"}]")));
        // The end day counts whole; a material filter is a targeted query without the failures.
        String today = daysAgo(0).substring(0, 10);
        // The status filter ignores case. Row 904 carries the current time of day three days ago,
        // so it is only included because the end day counts to its close.
        assertEquals("[P4/2]", numbers(ok("queryMaterialList", "[{\"costTypeId\": 10, \"status\": \"success\", \"startDate\": \""
                + daysAgo(5).substring(0, 10) + "\", \"endDate\": \"" + daysAgo(3).substring(0, 10) + "\"}]")));
        // A range of today alone excludes the success from three days ago.
        assertEquals("[]", numbers(ok("queryMaterialList", "[{\"costTypeId\": 10, \"status\": \"SUCCESS\", \"startDate\": \""
                + today + "\", \"endDate\": \"" + today + "\"}]")));
        // The material filter returns P1 and drops the failures that an untargeted query would
        // add.
        assertEquals("[P1/0]", numbers(ok("queryMaterialList", "[{\"costTypeId\": 10, \"materialFilter\": \"Bik\"}]")));
        assertEquals("40001", fail("queryMaterialList", "[{\"status\": \"FAIL\"}]"));
    }

    @Test
    void executeRollingMarksPassedMaterialsSuccessAndFailedOnesFailWithReasons() throws Exception {
        ok("identifyMaterials", "[{\"costTypeId\": 10, \"bomDays\": 3650, \"mftDays\": 3650}]");
        JSONObject data = ok("executeRolling", ALL);
        // Two materials pass and two fail out of four.
        assertEquals("2/2/4", data.getString("successCount") + "/" + data.getString("failCount") + "/" + data.getString("totalMaterials"));
        // P1 and P2 move to status 2, while P3 (R3 has no price) and P4 (no BOM) move to 3.
        assertEquals("{material:11=A/2, material:12=A/2, material:13=A/3, material:14=B/3}", listed().toString());
        assertTrue(listRow("material:13").getString("errmessage").contains("物料“编码：R3；名称：Bell”没有BOM，也未找到有效的物料标准价目表。"));
        // P1's new costs are 16 for sub-element 901 and 10 for 902.
        assertEquals("{901=16.00, 902=10.00}", costs("material:11").toString());
        // P1 against its current cost in cost type 20 (12 + 10): material +33.33 %, total +18.18 %.
        JSONObject p1 = data.getJSONArray("costItems").getJSONObject(0);
        assertEquals("33.3300/18.1800", p1.getJSONArray("subElements").getJSONObject(0).getString("fluctuationRate") + "/"
                + p1.getString("totalFluctuationRate"));
        // Each list row stores the ids of the rolling task and of the check task that processed
        // it.
        assertEquals(data.getLong("taskId"), Long.valueOf(listRow("material:13").getLong("taskid")));
        assertEquals(data.getLong("checkTaskId"), Long.valueOf(listRow("material:13").getLong("checktaskid")));
        // R3 gets a price: P3 rolls again and turns from FAIL to SUCCESS.
        MemoryStore.load("{\"cad_purprices\": [{\"id\": 513, \"costtype\": 10, \"material\": 33, \"subelement\": 901, \"price\": 7}]}");
        // After the price for material 33 is loaded, rolling P3 alone sets its status to 2 and
        // records 7.00 under sub-element 901.
        ok("executeRolling", "[{\"costTypeId\": 10, \"materials\": [{\"materialId\": 13}]}]");
        assertEquals("2", listRow("material:13").getString("status"));
        assertEquals("{901=7.00}", costs("material:13").toString());
    }

    @Test
    void executeRollingRefusesMoreMaterialsThanTheLimit() throws Exception {
        // The call is made directly, since the answer is a refusal. Five materials exceed the
        // limit (four pass in ALL): the error code is 400, the count is named in the message, and
        // no task record is created.
        JSONObject result = (JSONObject) JSON.toJSON(call("executeRolling", "[{\"costTypeId\": 10, \"materials\": [{\"materialId\": 11},"
                + " {\"materialId\": 12}, {\"materialId\": 13}, {\"materialId\": 14}, {\"materialId\": 31}]}]"));
        assertEquals("400/单次卷算物料数量超限，当前传入：5个", result.getString("errorCode") + "/" + result.getString("message"));
        assertEquals(0, QueryServiceHelper.query("cad_calctaskrecord", "id", null).size());
    }

    @Test
    void precheckOnlyChecksAndMarksTheMaterialsNotPassed() throws Exception {
        ok("identifyMaterials", "[{\"costTypeId\": 10, \"bomDays\": 3650, \"mftDays\": 3650}]");
        RollingRequest request = new RollingRequest();
        request.setCostTypeId(10L);
        request.setMaterials(new ArrayList<>());
        for (long id : new long[]{11L, 13L}) {
            Material material = new Material();
            material.setMaterialId(id);
            request.getMaterials().add(material);
        }
        // The precheck is built directly on the API adapter and its DTO is read from getData.
        PrecheckResultDTO result = new PrecheckServiceImpl(new ApiAdapterServiceImpl()).executePrecheck(request).getData();
        // Two materials yield three checked items, of which two pass and one fails.
        assertEquals("3/2/1", result.getTotalItems() + "/" + result.getPassCount() + "/" + result.getFailCount());
        // Both checked rows end with the same checkstatus "2".
        assertEquals("2/2", listRow("material:11").getString("checkstatus") + "/" + listRow("material:13").getString("checkstatus"));
        // Prechecking writes no material costs for type 10.
        assertEquals(0, QueryServiceHelper.query("cad_matcostinfo", "id", new QFilter("costtype", "=", 10L).toArray()).size());
    }

    @Test
    void queryTaskProgressReadsTheTaskRecord() throws Exception {
        ok("identifyMaterials", "[{\"costTypeId\": 10, \"bomDays\": 3650, \"mftDays\": 3650}]");
        long taskId = ok("executeRolling", ALL).getLongValue("taskId");
        // The only argument is the bare task id.
        JSONObject progress = ok("queryTaskProgress", "[" + taskId + "]");
        // A finished run reads as 100 percent in phase 5, with -1 as the remaining time.
        assertEquals("100/5/-1", progress.getString("progressPercent") + "/" + progress.getString("currentPhase") + "/"
                + progress.getString("estimatedRemainingMs"));
        // An unknown task has no progress and no phase.
        assertEquals("{\"progressPercent\":0,\"taskId\":424242}", ok("queryTaskProgress", "[424242]").toJSONString());
    }

    @Test
    void createCostUpdateBillDerivesTargetAndNextPeriodAndWarnsOfPendingBills() throws Exception {
        JSONObject bill = ok("createCostUpdateBill", "[{\"costTypeId\": 10, \"materials\": [{\"materialId\": 11}, {\"materialId\": 14}]}]");
        // The bill targets cost type 20, named Standard, with update status N for the two
        // materials.
        assertEquals("20/Standard/N/2", bill.getString("targetCostTypeId") + "/" + bill.getString("targetCostTypeName") + "/"
                + bill.getString("updateStatus") + "/" + bill.getString("materialCount"));
        // The warning appears because bill 801, which holds P2, is still under audit.
        assertTrue(bill.getString("warnMessage").startsWith("存在未生效的成本更新申请单"));
        DynamicObject saved = QueryServiceHelper.queryOne("cad_costupdatenew", "billstatus,period",
                new QFilter("billno", "=", bill.getString("billNo")).toArray());
        // The saved bill is stored with status A and period 9002.
        assertEquals("A/9002", saved.getString("billstatus") + "/" + saved.getLong("period"));
    }

    @Test
    void billsByTaskSkipMaterialsUnderAuditAndSplitAtTheLimit() throws Exception {
        ok("identifyMaterials", "[{\"costTypeId\": 10, \"bomDays\": 3650, \"mftDays\": 3650}]");
        long taskId = ok("executeRolling", ALL).getLongValue("taskId");
        // The arguments are cost type 10, this task's id, no start or end date, and false, which
        // leaves out materials already in bills.
        String byTask = "[10, [" + taskId + "], null, null, false]";
        JSONObject first = ok("createCostUpdateBillByDateRange", byTask);
        // P1 and P2 rolled; P2 is in bill 801 under audit.
        assertEquals("2/1/1/1", first.getString("totalSuccess") + "/" + first.getString("skippedAlreadyInBill") + "/"
                + first.getString("totalIncluded") + "/" + first.getString("billCount"));
        // Now P1 is in the new bill under audit too; once 801 is audited, P2 is free again.
        audit801();
        JSONObject second = ok("createCostUpdateBillByDateRange", byTask);
        // P1 is now in the first batch's bill, which is not yet audited, so only P2 is included.
        assertEquals("[12]", bills(second));
        // Including materials already in bills, with one material per bill: two bills.
        MemoryStore.load("{\"cad_bgparam\": [{\"id\": 3, \"key\": \"AiCostUpdateBillSize\", \"value\": \"1\"}]}");
        // With true, materials already in bills are included, so the two materials make two bills.
        // The skipped count key is then absent.
        JSONObject split = ok("createCostUpdateBillByDateRange", "[10, [" + taskId + "], null, null, true]");
        assertEquals("2/[11, 12]", split.getString("billCount") + "/" + bills(split));
        assertEquals(null, split.get("skippedAlreadyInBill"));
    }

    @Test
    void billsByDateRangeTakeWholeDaysAndRefuseMissingScope() throws Exception {
        ok("identifyMaterials", "[{\"costTypeId\": 10, \"bomDays\": 3650, \"mftDays\": 3650}]");
        ok("executeRolling", ALL);
        audit801();
        String today = daysAgo(0).substring(0, 10);
        // The rolling ran today, so a range ending yesterday finds no success. An empty task list
        // still makes this a valid date-range call.
        assertEquals(0, ok("createCostUpdateBillByDateRange", "[10, [], \"" + daysAgo(3).substring(0, 10) + "\", \""
                + daysAgo(1).substring(0, 10) + "\", false]").getIntValue("totalSuccess"));
        // With a null task list and today as both ends, the whole day is covered and both rolled
        // materials are billed.
        JSONObject todays = ok("createCostUpdateBillByDateRange", "[10, null, \"" + today + "\", \"" + today + "\", false]");
        assertEquals("2/[11, 12]", todays.getString("totalSuccess") + "/" + bills(todays));
        // Each of these is refused with 40001: no cost type, neither tasks nor dates, and an end
        // date before the start.
        assertEquals("40001", fail("createCostUpdateBillByDateRange", "[null, [1], null, null, false]"));
        assertEquals("40001", fail("createCostUpdateBillByDateRange", "[10, [], null, null, false]"));
        assertEquals("40001", fail("createCostUpdateBillByDateRange", "[10, [], \"" + today + "\", \"2020-01-01\", false]"));
    }

    @Test
    void listAndQueryCostUpdateBillsShowBillsNotYetAudited() throws Exception {
        String billNo = ok("createCostUpdateBill", "[{\"costTypeId\": 10, \"materials\": [{\"materialId\": 11}]}]").getString("billNo");
        // Bill 802 is already audited (status C), so the listing leaves it out.
        MemoryStore.load("{\"cad_costupdatenew\": [{\"id\": 802, \"billno\": \"AUDITED\", \"srccosttype\": 10, \"billstatus\": \"C\","
                + " \"entryentity\": [{\"id\": 8021, \"material\": 13}]}]}");
        List<String> listed = new ArrayList<>();
        // The typed ok overload is used here because listCostUpdateBills answers an array.
        for (Object bill : ok("listCostUpdateBills", "[10]", JSONArray.class)) {
            listed.add(((JSONObject) bill).getString("billNo") + "/" + ((JSONObject) bill).getJSONArray("entries").getJSONObject(0)
                    .getString("materialNumber"));
        }
        // The bill just created comes before 801. Each bill shows the number of its first entry's
        // material.
        assertEquals("[" + billNo + "/P1, COSTUPDATENEW-000801/P2]", listed.toString());
        JSONObject bill = ok("queryCostUpdateBill", "[\"COSTUPDATENEW-000801\"]");
        assertEquals("Simulation/Standard/1", bill.getString("sourceCostTypeName") + "/" + bill.getString("targetCostTypeName") + "/"
                + bill.getString("materialCount"));
        // An unknown bill number is refused with 40004.
        assertEquals("40004", fail("queryCostUpdateBill", "[\"NO-SUCH\"]"));
    }

    // ------------------------------------------------------------------ helpers

    private static void update(String entity, long id, String field, Object value) {
        // The object is loaded, changed and saved back through the save helper, rather than by
        // editing the store directly.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, entity);
        object.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    private static void audit801() {
        // The audit's success is asserted, so a failed audit stops the test instead of skewing the
        // bill counts that follow.
        assertTrue(OperationServiceHelper.executeOperate("audit", "cad_costupdatenew", new Object[]{801L},
                OperateOption.create()).isSuccess());
    }

    private static Object call(String method, String args) throws Exception {
        // The method name is prefixed with the registry path, and the parsed array supplies the
        // arguments in order.
        return Start.call("macc.cad.AiCalcService." + method, JSON.parseArray(args));
    }

    /** The data of a successful answer. */
    private static JSONObject ok(String method, String args) throws Exception {
        return ok(method, args, JSONObject.class);
    }

    private static <T> T ok(String method, String args, Class<T> type) throws Exception {
        // The returned result object is turned into a JSONObject so that status, data and
        // errorCode can be read the same way for every method.
        JSONObject result = (JSONObject) JSON.toJSON(call(method, args));
        // On failure, the whole answer is the assertion message.
        assertTrue(result.getBooleanValue("status"), result.toJSONString());
        return type.cast(result.get("data"));
    }

    /** The error code of a refused call. */
    private static String fail(String method, String args) throws Exception {
        JSONObject result = (JSONObject) JSON.toJSON(call(method, args));
        assertEquals(false, result.getBooleanValue("status"));
        return result.getString("errorCode");
    }

    private static String identifyAndList(String args) throws Exception {
        ok("identifyMaterials", args);
        return listed().toString();
    }

    /** keycol to triggermode/status of cost type 10's material list. */
    private static Map<String, String> listed() {
        // A TreeMap orders the rows by keycol, so toString gives a stable text such as material:11
        // before material:14.
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_aiautocalcmatrange", "keycol,triggermode,status",
                new QFilter("costtype", "=", 10L).toArray())) {
            rows.put(row.getString("keycol"), row.getString("triggermode") + "/" + row.getString("status"));
        }
        return rows;
    }

    private static DynamicObject listRow(String keycol) {
        // queryOne expects one list row per cost type and keycol.
        return QueryServiceHelper.queryOne("cad_aiautocalcmatrange", "status,errmessage,taskid,checktaskid,checkstatus",
                new QFilter("costtype", "=", 10L).and("keycol", "=", keycol).toArray());
    }

    private static Map<Long, BigDecimal> costs(String keycol) {
        // The costs are keyed and sorted by sub-element, so the expected text is "{901=...,
        // 902=...}".
        Map<Long, BigDecimal> costs = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "entryentity.subelement sub,entryentity.standardcost cost",
                new QFilter("costtype", "=", 10L).and("keycol", "=", keycol).toArray())) {
            costs.put(row.getLong("sub"), row.getBigDecimal("cost"));
        }
        return costs;
    }

    private static String numbers(JSONObject list) {
        List<String> numbers = new ArrayList<>();
        for (Object item : list.getJSONArray("materials")) {
            numbers.add(((JSONObject) item).getString("materialNumber") + "/" + ((JSONObject) item).getString("status"));
        }
        // Sorting the "number/status" texts makes the comparison independent of the order the
        // service returns.
        numbers.sort(null);
        return numbers.toString();
    }

    /** The materials of the bills a batch created, in bill order. */
    private static String bills(JSONObject batch) {
        // The bills are visited in the order of billNos, and every entry's material is appended,
        // so a split batch reads as one list.
        List<Long> materials = new ArrayList<>();
        for (Object billNo : batch.getJSONArray("billNos")) {
            for (DynamicObject row : QueryServiceHelper.query("cad_costupdatenew", "entryentity.material material",
                    new QFilter("billno", "=", billNo).toArray())) {
                materials.add(row.getLong("material"));
            }
        }
        return materials.toString();
    }

    private static String row(long id, long material, String status, String auditDate) {
        // Builds one list row of cost type 10 as JSON text. Its BOM audit date and run date are
        // both set to the given time.
        return "{\"id\": " + id + ", \"costtype\": 10, \"material\": " + material + ", \"keycol\": \"material:" + material
                + "\", \"status\": \"" + status + "\", \"bomauditdate\": \"" + auditDate + "\", \"rundate\": \"" + auditDate + "\"}";
    }

    private static String daysAgo(int days) {
        // The long literal keeps the multiplication in long arithmetic. daysAgo(2), for example,
        // is the current time minus 172,800,000 ms, formatted with its time of day.
        return TIME.format(new Date(System.currentTimeMillis() - days * 86400_000L));
    }
}
