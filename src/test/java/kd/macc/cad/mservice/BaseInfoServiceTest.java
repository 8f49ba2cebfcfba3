/*
 * Each test reloads one seed and calls BaseInfoService by app and service name, or calls
 * getCurrAccountOrg through the host entry point, then compares id sets. Answers are maps with a
 * "msg" text and a "data" JSON object. The helpers turn JSON arrays into sorted Long sets, so
 * element order and number type do not affect the comparisons.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Start;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Cost center to work center mappings of an accounting org, the orgs with process costing,
 * whether work centers are referenced, which production orgs count in process costing, and the
 * accounting orgs the user may see.
 */
class BaseInfoServiceTest {

    /**
     * Runs before every test, so loads done inside one test, such as the user change, never carry
     * into the next.
     */
    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j24-baseinfo.json")),
                StandardCharsets.UTF_8));
    }

    @Test
    void baseInfoThroughTheRegistry() {
        // June 1 falls inside the seeded mappings' validity, unlike January 1 in the next test.
        Map<String, Object> result = baseInfo(100L, date(2024, 6, 1));
        assertEquals("success", result.get("msg"));
        assertEquals(true, result.get("curOrgStartProcess"));
        // data is a JSON object holding the "mapping" rows and the "startProcessOrg" ids.
        JSONObject data = (JSONObject) result.get("data");
        // Enabled cost centers 301 and 302 of org 100, mappings valid on the date; the expired
        // mapping 403 and the disabled cost center 304 are left out.
        assertEquals(set(501L, 502L), longs(data.getJSONArray("mapping"), "sourcedata"));
        // The user may see orgs 100, 101 and 300; 101 is no accounting org, 100 and 300 cost by process.
        assertEquals(set(100L, 300L), set(data.getJSONArray("startProcessOrg")));
    }

    @Test
    void mappingsValidStrictlyAroundTheDateAndPerOrg() {
        // On the day the mappings start they do not count yet.
        JSONObject data = (JSONObject) baseInfo(100L, date(2024, 1, 1)).get("data");
        assertTrue(data.getJSONArray("mapping").isEmpty());
        // Org 200 has only cost center 303, mapped to work center 504, and no process costing.
        Map<String, Object> other = baseInfo(200L, date(2024, 6, 1));
        // Asking for org 200 yields only its own mapping, which shows mappings are filtered by
        // org.
        assertEquals(set(504L), longs(((JSONObject) other.get("data")).getJSONArray("mapping"), "sourcedata"));
        // curOrgStartProcess reports process costing for the asked org alone.
        assertEquals(false, other.get("curOrgStartProcess"));
    }

    @Test
    void badArgumentsOfBaseInfo() {
        // A null org id together with a null date answers the no-data message.
        Map<String, Object> noOrg = baseInfo(null, null);
        assertEquals("no available data", noOrg.get("msg"));
        // A bizdate that is no date ends in the error answer, with no data.
        Map<String, Object> params = new HashMap<>();
        // A String placed where a Date is expected.
        params.put("bizdate", "2024-06-01");
        Map<String, Object> bad = call("getBaseInfo", 100L, params);
        assertEquals("query mapping data occurs error", bad.get("msg"));
        // The error answer carries no data key at all, not an empty one.
        assertFalse(bad.containsKey("data"));
    }

    @Test
    void workCentersReferencedByAnyMappingOrResourceRate() {
        // 507 is referenced by neither a mapping nor a resource rate and is the only id missing
        // from the result.
        Map<String, Object> result = call("isWorkCenterRef", Arrays.asList(501L, 503L, 504L, 505L, 507L));
        // 503 through an expired mapping, 504 through another org's, 505 through a resource rate.
        assertEquals(set(501L, 503L, 504L, 505L), set(((JSONObject) result.get("data")).getJSONArray("refWorkCenterIds")));
        // An empty id list gives the no-data message along with an empty data object, not a
        // missing one.
        Map<String, Object> empty = call("isWorkCenterRef", Collections.emptyList());
        assertEquals("no available data", empty.get("msg"));
        assertTrue(((JSONObject) empty.get("data")).isEmpty());
    }

    @Test
    void productionOrgsCountThroughTheirAccountingOrg() {
        // 100 is itself accounting and producing; 101 is costed by 100 through cost center 301;
        // 102 by org 200 without process costing; 300 produces nothing and has no accounting org
        // behind it; 0 is skipped.
        Map<String, Object> result = call("isStartProcessCost", Arrays.asList(100L, 101L, 102L, 300L, 0L));
        // Only the production orgs whose accounting org costs by process remain.
        assertEquals(set(100L, 101L), set(((JSONObject) result.get("data")).getJSONArray("startProcessManuOrgIds")));
        // An empty org list answers the no-data message.
        assertEquals("no available data", call("isStartProcessCost", Collections.emptyList()).get("msg"));
    }

    @Test
    void accountingOrgsOfTheUserFromTheHost() throws Exception {
        // Runs as the seeded context's user, whose org permission rows limit the result.
        assertEquals(set(100L, 300L), set(currAccountOrg()));
        // A user without org permission rows sees every accounting org.
        MemoryStore.load("{\"context\": {\"userId\": 2, \"orgId\": 100}}");
        // The context loaded just before makes the call run as user 2.
        assertEquals(set(100L, 200L, 300L), set(currAccountOrg()));
    }

    /**
     * Start.call takes the class and method name joined by a dot; the arguments, an entity number
     * and an app number, come as a JSON array.
     */
    private static Collection<?> currAccountOrg() throws Exception {
        return (Collection<?>) Start.call("kd.macc.cad.mservice.BaseInfoServiceImpl.getCurrAccountOrg",
                JSON.parseArray("[\"cad_costobject\", \"sca\"]"));
    }

    /**
     * Only bizdate is put in the params; a null date is stored as a null value under that key.
     */
    private static Map<String, Object> baseInfo(Long orgId, Date bizDate) {
        Map<String, Object> params = new HashMap<>();
        params.put("bizdate", bizDate);
        return call("getBaseInfo", orgId, params);
    }

    /**
     * The cast holds because every BaseInfoService method tested here answers a Map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String method, Object... args) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "BaseInfoService", method, args);
    }

    /**
     * Reads one Long field from each JSON object of the array, for example the "sourcedata" of
     * each mapping row.
     */
    private static Set<Long> longs(JSONArray rows, String key) {
        Set<Long> values = new TreeSet<>();
        for (Object row : rows) {
            values.add(((JSONObject) row).getLong(key));
        }
        return values;
    }

    /**
     * Goes through toString so that Integer and Long elements compare equal; for example 100 and
     * 100L both become 100L.
     */
    private static Set<Long> set(Collection<?> values) {
        Set<Long> result = new TreeSet<>();
        for (Object value : values) {
            result.add(Long.valueOf(value.toString()));
        }
        return result;
    }

    private static Set<Long> set(Long... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    /**
     * clear() drops the current time, so the result is midnight; the month argument is 1-based and
     * shifted for Calendar, so date(2024, 6, 1) sets month 5.
     */
    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
