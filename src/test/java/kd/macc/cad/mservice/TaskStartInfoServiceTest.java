/*
 * Tests the getTaskInfo business service by calling it through DispatchServiceHelper with an org
 * id, a month's first day and a parameter map, against an in-memory store reloaded from a JSON
 * seed before each test. Every answer is a map with msg, size and tasks. The tasks value is parsed
 * into a JSON array and searched by task id, so the order of tasks is never assumed. The date
 * helpers build local dates at midnight, and assertNoTask pins the shape of the empty answer.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The month-end settle tasks of an org's cost account of the asked book type in the period
 * holding the month's first day, with status, function types and settle items as display texts.
 */
class TaskStartInfoServiceTest {

    /**
     * Clearing before loading keeps each test from seeing rows that another test wrote or changed.
     */
    @BeforeEach
    void seed() throws IOException {
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j25-taskstartinfo.json")),
                StandardCharsets.UTF_8));
    }

    @Test
    void tasksOfTheMonthThroughTheRegistry() {
        Map<String, Object> result = taskInfo(100L, march(), Collections.singletonMap("castaccounttype", 1));
        assertEquals("get calculate task info success", result.get("msg"));
        // assertEquals on two objects compares boxed values with equals, so this expects an
        // Integer 2, while assertNoTask expects the Long 0L. A found answer and an empty answer
        // carry size as different boxed types.
        assertEquals(2, result.get("size"));
        // The empty answer holds tasks as the text "[]", so tasks is parsed here before it can be
        // searched.
        JSONArray tasks = JSONArray.fromObject(result.get("tasks"));
        JSONObject done = find(tasks, 5001L);
        assertEquals("执行成功", done.getString("status"));
        assertEquals(810L, done.getLong("scheme"));
        JSONArray types = done.getJSONArray("taskTypes");
        // Function types are read by position: index 0 is cost calculation and index 1 carries the
        // voucher settle item.
        assertEquals("成本计算", types.getJSONObject(0).getString("functype"));
        JSONObject item = types.getJSONObject(1).getJSONArray("subTasks").getJSONObject(0);
        assertEquals("生成凭证", item.getString("settleitem"));
        assertEquals("执行警告", item.getString("substatus"));
        // Status 60 reads as aborted on a task, and is unknown on a settle item.
        JSONObject aborted = find(tasks, 5002L);
        assertEquals("已终止", aborted.getString("status"));
        // An unknown settle item status leaves the substatus key out entirely, instead of storing
        // a null or an empty text.
        assertFalse(aborted.getJSONArray("taskTypes").getJSONObject(0).getJSONArray("subTasks").getJSONObject(0)
                .containsKey("substatus"));
    }

    @Test
    void noTasksAnswersTheDefault() {
        Map<String, Object> typeOne = Collections.singletonMap("castaccounttype", 1);
        // April has a period but no task; in May the cost account's period type has no period.
        assertNoTask(taskInfo(100L, date(2024, 4, 1), typeOne));
        assertNoTask(taskInfo(100L, date(2024, 5, 1), typeOne));
        // Book type 3 has no cost account; an org of none either; missing arguments ask nothing.
        assertNoTask(taskInfo(100L, march(), Collections.singletonMap("castaccounttype", "3")));
        assertNoTask(taskInfo(200L, march(), typeOne));
        // A null month first day answers the empty default rather than throwing.
        assertNoTask(taskInfo(100L, null, typeOne));
        // Book type 2's cost account has task 5003 alone.
        assertEquals(1, taskInfo(100L, march(), Collections.singletonMap("castaccounttype", 2)).get("size"));
    }

    @Test
    void bookTypeIsRequired() {
        // Without a castaccounttype entry the call throws NullPointerException, unlike the other
        // missing arguments, which answer the default.
        assertThrows(NullPointerException.class, () -> taskInfo(100L, march(), Collections.emptyMap()));
    }

    private static void assertNoTask(Map<String, Object> result) {
        assertEquals("no calculate task info", result.get("msg"));
        assertEquals(0L, result.get("size"));
        assertEquals("[]", result.get("tasks"));
    }

    /**
     * This is a linear search by taskid. If no task matches, it throws AssertionError, so the test
     * fails and names the missing id.
     */
    private static JSONObject find(JSONArray tasks, long taskId) {
        for (Object task : tasks) {
            if (((JSONObject) task).getLong("taskid") == taskId) {
                return (JSONObject) task;
            }
        }
        throw new AssertionError("no task " + taskId);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> taskInfo(Long orgId, Date monthFirstDay, Map<String, ?> params) {
        // The service is found by app, cloud, service and method names, and the remaining values
        // are passed as positional arguments. The unchecked cast trusts the service to answer a
        // map.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "TaskStartInfoService",
                "getTaskInfo", orgId, monthFirstDay, params);
    }

    private static Date march() {
        return date(2024, 3, 1);
    }

    private static Date date(int year, int month, int day) {
        // Calendar.getInstance starts at the current time. Clearing it drops the hours, minutes,
        // seconds and milliseconds, so the result is midnight of the given day. Calendar months
        // are zero-based: for date(2024, 3, 1) the code sets month 2, which is March.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
