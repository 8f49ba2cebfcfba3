/*
 * Drives two event plugins against an in-memory store that each test reseeds with cost objects and
 * settle data. The tests check task statuses and which cost objects are closed, using
 * CostObjectCloseTest's load, assertClosed and assertOpen. Each plugin is called once through the
 * host by class and method name with JSON arguments, and once directly with events built by event
 * and keys.
 */
package kd.macc.cad.mservice.event;

import static kd.macc.cad.mservice.CostObjectCloseTest.assertClosed;
import static kd.macc.cad.mservice.CostObjectCloseTest.assertOpen;
import static kd.macc.cad.mservice.CostObjectCloseTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.store.MemoryStore;

/**
 * The calc-settle-task entries of a business event run their month-end tasks; the cost
 * objects of the cost account and period of each successful type-A settle log are closed.
 */
class SettleEventTest {

    @BeforeEach
    void seed() {
        // The store is cleared first, so closes and status changes from an earlier test do not
        // carry over.
        MemoryStore.clear();
        load("j2-j3-costobject.json");
        load("j29-calcsettle.json");
    }

    @Test
    void settleTaskEventThroughTheHostCall() throws Exception {
        // The source is JSON text whose entries hold their own json as a string, hence the double
        // escaping: \\\" in Java becomes \" in the source and a plain quote in the inner json.
        String source = "[{\"type\": \"calcSettleTaskExec\", \"json\": \"{\\\"taskId\\\": 5001}\"},"
                + " {\"type\": \"otherEvent\", \"json\": \"{\\\"taskId\\\": 5002}\"}]";
        Object result = Start.call("kd.macc.cad.mservice.event.CadCommonBusEvent.handleEvent",
                new JSONArray().fluentAdd(new JSONObject().fluentPut("eventId", 8001).fluentPut("source", source)));
        // handleEvent answers with the event id, 8001, as a Long.
        assertEquals(8001L, result);
        // The calculation step belongs to another app (warning); the close-account step closes.
        DynamicObject task = MemoryStore.find("cad_settlereport", 901L);
        // Task 901 ends at progress 100 with status 30, although its second step reached 40.
        assertEquals("30", task.getString("status"));
        assertEquals(100, task.getInt("progress"));
        assertEquals("30", item(901L, 0).getString("substatus"));
        assertEquals("40", item(901L, 1).getString("substatus"));
        assertClosed(2001L, 2004L);
        assertOpen(2002L, 2003L, 2005L);
        // The entry of another type is skipped.
        assertEquals("10", MemoryStore.find("cad_settlereport", 902L).getString("status"));
    }

    @Test
    void unknownOrMissingTasksAndEmptySourcesRunNothingElse() {
        CadCommonBusEvent plugin = new CadCommonBusEvent();
        // An empty source still returns the event id and runs no task, so 902 stays at 10.
        assertEquals(8002L, plugin.handleEvent(event(8002L, "")));
        assertEquals("10", MemoryStore.find("cad_settlereport", 902L).getString("status"));
        // The unknown task's failure and the entry without a task id do not stop the next entry.
        plugin.handleEvent(event(8003L, "[{\"type\": \"calcSettleTaskExec\", \"json\": \"{\\\"taskId\\\": 9999}\"},"
                + " {\"type\": \"calcSettleTaskExec\", \"json\": \"{}\"},"
                + " {\"type\": \"calcSettleTaskExec\", \"json\": \"{\\\"taskId\\\": 5002}\"}]"));
        assertEquals("40", MemoryStore.find("cad_settlereport", 902L).getString("status"));
        // 901 stays at 10 and 2001 stays open, so only 902, the task of the last entry, ran.
        assertEquals("10", MemoryStore.find("cad_settlereport", 901L).getString("status"));
        assertClosed(2005L);
        assertOpen(2001L);
    }

    @Test
    void fiCloseEventThroughTheHostCall() throws Exception {
        // 7002 was not successful and 7003 is not of type A: account 501 stays open.
        Object result = Start.call("kd.macc.cad.mservice.event.CostObjectFiClose.handleEvent",
                JSON.parseArray("[{\"eventId\": 8101, \"businesskeys\": [\"7001\", \"7002\", \"7003\"]}]"));
        // The host call gives null here, while the direct call in the next test returns the event
        // id.
        assertNull(result);
        assertClosed(2001L, 2004L);
        assertOpen(2002L, 2003L, 2005L);
    }

    @Test
    void aKeyThatIsNotANumberEndsTheKeys() {
        CostObjectFiClose plugin = new CostObjectFiClose();
        // Keys are read in order. A leading x ends them before 7001, so nothing closes; an x after
        // 7001 still leaves 7001's cost objects closed.
        assertEquals(8102L, plugin.handleEvent(keys(8102L, "x", "7001")));
        assertOpen(2001L, 2004L);
        plugin.handleEvent(keys(8103L, "7001", "x"));
        assertClosed(2001L, 2004L);
    }

    private static DynamicObject item(long taskId, int step) {
        // step indexes the task's entryentity rows, and the item is the first row of that step's
        // subentryentity.
        return MemoryStore.find("cad_settlereport", taskId).getDynamicObjectCollection("entryentity").get(step)
                .getDynamicObjectCollection("subentryentity").get(0);
    }

    private static KDBizEvent event(long id, String source) {
        KDBizEvent event = new KDBizEvent();
        event.setEventId(id);
        event.setSource(source);
        return event;
    }

    private static EntityEvent keys(long id, String... keys) {
        // Keys stay strings, as the event carries them, so a key that is not a number, such as x,
        // reaches the plugin.
        EntityEvent event = new EntityEvent();
        event.setEventId(id);
        event.setBusinesskeys(Arrays.asList(keys));
        return event;
    }
}
