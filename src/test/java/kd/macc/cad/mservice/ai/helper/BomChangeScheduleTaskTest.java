/*
 * Runs the BOM change schedule task for cost type 1 through the host, against an in-memory store
 * that each test clears and then fills from the seed file plus extra rows written inline as JSON.
 * Each test then reads back every cad_aiautocalcmatrange row of cost type 1 as a
 * material/auxpty/syndate string, including rows that were there before the run. It compares them
 * with the expected strings as sets, so row order does not matter.
 */
package kd.macc.cad.mservice.ai.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * The schedule task lists the BOMs audited since its last TIMER run for the cost type as rows
 * of the AI material list cad_aiautocalcmatrange (with their keycol and the run's identifytime),
 * skipping those whose cost type, material (master id), aux property and audit time are listed
 * already.
 */
class BomChangeScheduleTaskTest {

    /**
     * Formats to whole seconds. The last-day test formats its audit times with it, and listed
     * formats syndate with it, so both sides of that comparison use the same pattern and time
     * zone.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @BeforeEach
    void clear() {
        // Without this, rows the task wrote in one test would show up as listed keys and window
        // starts in the next test.
        MemoryStore.clear();
    }

    @Test
    void listsTheNewBomOnceThroughTheHostCall() throws Exception {
        MemoryStore.load(read("src/test/resources/j48-seed.json"));
        run();
        // BOM 201 is listed already, 203 repeats 202, 204 was audited before the last run.
        assertEquals(keys("11/0/2025-03-01 09:00:00", "12/501/2025-03-02 10:00:00"), listed(1L));
        // keycol holds the material and aux property ids but no audit time, so two audits of the
        // same material and aux property get the same keycol.
        DynamicObject added = QueryServiceHelper.queryOne("cad_aiautocalcmatrange", "triggermode,status,org,keycol",
                new QFilter[]{new QFilter("material", "=", 12L)});
        assertEquals("TIMER/0/100/material:12;auxproperty:501", added.getString("triggermode") + "/"
                + added.getString("status") + "/" + added.getLong("org") + "/" + added.getString("keycol"));
    }

    @Test
    void theListShowsTheBomAndTheNextRunStartsWhereThisOneEnded() throws Exception {
        MemoryStore.load(read("src/test/resources/j48-seed.json"));
        run();
        // The list service gets cost type 1 and returns data.materials with one entry per listed
        // row. Only materialId is compared, after sorting, so 11 is seed row 301 and 12 is the row
        // just added.
        JSONObject shown = (JSONObject) JSON.toJSON(Start.call("macc.cad.AiCalcService.queryMaterialList",
                JSON.parseArray("[{\"costTypeId\": 1}]")));
        assertEquals("[11, 12]", shown.getJSONObject("data").getJSONArray("materials").stream()
                .map(m -> ((JSONObject) m).getLong("materialId")).sorted().collect(Collectors.toList()).toString());
        // BOM 205 was audited after the seed's run but before this run: outside the next window.
        MemoryStore.load("{\"pdm_mftbom\": [{\"id\": 205, \"material\": {\"$ref\": \"bd_material\", \"id\": 13},"
                + " \"auditdate\": \"2025-03-05 00:00:00\"}]}");
        // This window starts at the identifytime recorded by the first run, which lies after 205's
        // audit time, so 205 is not added.
        run();
        assertEquals(keys("11/0/2025-03-01 09:00:00", "12/501/2025-03-02 10:00:00"), listed(1L));
    }

    @Test
    void windowStartsAtTheLatestTimerRunOfTheCostType() throws Exception {
        MemoryStore.load(read("src/test/resources/j48-seed.json"));
        // An older TIMER run of cost type 1, a later TIMER run of cost type 2 and a later manual
        // run of cost type 1 leave the window at 2025-03-01 08:00.
        MemoryStore.load("{\"cad_aiautocalcmatrange\": ["
                + "{\"id\": 302, \"costtype\": 1, \"triggermode\": \"TIMER\", \"material\": 13, \"syndate\": \"2025-01-05 00:00:00\", \"identifytime\": \"2025-02-01 00:00:00\"},"
                + "{\"id\": 303, \"costtype\": 2, \"triggermode\": \"TIMER\", \"material\": 13, \"syndate\": \"2025-01-05 00:00:00\", \"identifytime\": \"2025-03-05 00:00:00\"},"
                + "{\"id\": 304, \"costtype\": 1, \"triggermode\": \"MANUAL\", \"material\": 13, \"syndate\": \"2025-01-06 00:00:00\", \"identifytime\": \"2025-03-10 00:00:00\"}]}");
        run();
        // Rows 302 and 304 appear in the set because listed reads every cost type 1 row whatever
        // its trigger mode, and 303 is left out as cost type 2. BOM 202 at 2025-03-02 10:00 lies
        // after the 08:00 start and is still added.
        assertEquals(keys("11/0/2025-03-01 09:00:00", "13/0/2025-01-05 00:00:00", "13/0/2025-01-06 00:00:00",
                "12/501/2025-03-02 10:00:00"), listed(1L));
    }

    @Test
    void withoutAnEarlierRunTheWindowIsTheLastDay() throws Exception {
        long now = System.currentTimeMillis();
        // One hour back lies inside the last day and 25 hours back lies outside it, whenever the
        // test runs.
        String recent = TIME.format(new Date(now - 3600_000L));
        MemoryStore.load("{\"bd_material\": [{\"id\": 11, \"masterid\": 11}, {\"id\": 12, \"masterid\": 12}],"
                + "\"pdm_mftbom\": ["
                + "{\"id\": 201, \"material\": {\"$ref\": \"bd_material\", \"id\": 11}, \"auditdate\": \"" + recent + "\"},"
                + "{\"id\": 202, \"material\": {\"$ref\": \"bd_material\", \"id\": 12}, \"auditdate\": \""
                + TIME.format(new Date(now - 25 * 3600_000L)) + "\"}]}");
        run();
        assertEquals(keys("11/0/" + recent), listed(1L));
    }

    @Test
    void duplicateKeyIsCostTypeMasterMaterialAuxPropertyAndAuditTime() throws Exception {
        MemoryStore.load(read("src/test/resources/j48-seed.json"));
        // 205: material 14 is a version of master 11, no aux property: the key of row 301, skipped.
        // 206: another aux property, 207: another audit time: both new. Row 305 lists 202's key
        // for cost type 2 only.
        MemoryStore.load("{\"bd_material\": [{\"id\": 14, \"number\": \"M11-V2\", \"masterid\": 11}],"
                + "\"pdm_mftbom\": ["
                + "{\"id\": 205, \"material\": {\"$ref\": \"bd_material\", \"id\": 14}, \"auditdate\": \"2025-03-01 09:00:00\"},"
                + "{\"id\": 206, \"material\": {\"$ref\": \"bd_material\", \"id\": 11}, \"auxproperty\": {\"$ref\": \"bd_auxproperty\", \"id\": 501}, \"auditdate\": \"2025-03-01 09:00:00\"},"
                + "{\"id\": 207, \"material\": {\"$ref\": \"bd_material\", \"id\": 11}, \"auditdate\": \"2025-03-03 09:00:00\"}],"
                + "\"cad_aiautocalcmatrange\": [{\"id\": 305, \"costtype\": 2, \"triggermode\": \"MANUAL\", \"material\": 12, \"auxpty\": 501, \"bomauditdate\": \"2025-03-02 10:00:00\"}]}");
        run();
        // listed filters on cost type 1, so row 305 is not in the expected set. 205's key uses
        // master 11, so no material 14 appears.
        assertEquals(keys("11/0/2025-03-01 09:00:00", "12/501/2025-03-02 10:00:00", "11/501/2025-03-01 09:00:00",
                "11/0/2025-03-03 09:00:00"), listed(1L));
    }

    @Test
    void aBomAuditListedByTriggerAIsNotListedAgain() throws Exception {
        MemoryStore.load(read("src/test/resources/j48-seed.json"));
        // Trigger A keeps the BOM audit time in bomauditdate and the time of its own run in syndate.
        MemoryStore.load("{\"cad_aiautocalcmatrange\": [{\"id\": 306, \"costtype\": 1, \"triggermode\": \"A\", \"material\": 12,"
                + " \"auxpty\": 501, \"syndate\": \"2025-03-10 08:00:00\", \"bomauditdate\": \"2025-03-02 10:00:00\"}]}");
        run();
        // BOM 202 adds no row because its audit time matches row 306's bomauditdate. The only
        // material 12 key left is row 306's own syndate, 2025-03-10 08:00:00.
        assertEquals(keys("11/0/2025-03-01 09:00:00", "12/501/2025-03-10 08:00:00"), listed(1L));
    }

    private static void run() throws Exception {
        // The argument array holds the single argument, cost type 1. The host finds execute by
        // class and method name.
        Start.call("kd.macc.cad.mservice.ai.helper.BomChangeScheduleTask.execute", JSON.parseArray("[1]"));
    }

    /** material/auxpty/syndate of the cost type's listed rows. */
    private static Set<String> listed(long costType) {
        Set<String> keys = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_aiautocalcmatrange", "material,auxpty,syndate",
                new QFilter[]{new QFilter("costtype", "=", costType)})) {
            // Ids are read as longs, so a row without an aux property shows as 0, as the expected
            // keys write it.
            keys.add(row.getLong("material") + "/" + row.getLong("auxpty") + "/" + TIME.format(row.getDate("syndate")));
        }
        return keys;
    }

    private static Set<String> keys(String... keys) {
        // As sets, order is ignored and a row listed twice with the same key counts once.
        return new HashSet<>(Arrays.asList(keys));
    }

    private static String read(String path) throws IOException {
        // The path is resolved against the working directory and the file is read as UTF-8.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
