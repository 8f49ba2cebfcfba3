/*
 * Tests the chat history service, which saves, lists, loads and deletes conversations for each
 * user, called through the host with JSON argument arrays that return strings. Saving under the
 * same user and conversation id replaces the record, and a null cost type keeps the stored one.
 * Users are kept apart by the id argument. One test also runs the agent's chatStream so a later
 * save without a cost type takes the one chosen there.
 */
package kd.macc.cad.mservice.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Start;
import kd.bos.store.MemoryStore;

/**
 * The chat history ({@code cad_aichathistory}): conversations saved, listed, loaded and deleted
 * per user, called the way the host calls the class.
 */
class ChatHistoryServiceTest {

    /**
     * Target prefix; the method name is appended per call.
     */
    private static final String SERVICE = "kd.macc.cad.mservice.ai.ChatHistoryServiceImpl.";

    @BeforeEach
    void seed() throws Exception {
        MemoryStore.clear();
        // Each test starts with only a context row for user 1 and org 100.
        MemoryStore.load("{\"context\": {\"userId\": 1, \"orgId\": 100}}");
    }

    @Test
    void historyAsTheHostCallsIt() throws Exception {
        // Arguments: user id, conversation id, title, cost type id (may be null) and the messages
        // as a JSON string.
        call("saveConversation", "[1,\"c1\",\"查询成本类型\",40,\"[\\\"queryCostType\\\",\\\"AI01\\\"]\"]");
        call("saveConversation", "[1,\"c2\",\"物料清单\",null,\"[\\\"queryMaterialList\\\"]\"]");
        assertEquals(Arrays.asList("c1 查询成本类型 40", "c2 物料清单 null"), list(1));
        // Messages come back as the same JSON string that was saved.
        assertEquals("[\"queryCostType\",\"AI01\"]", call("loadConversationMessages", "[1,\"c1\"]"));
        call("deleteConversation", "[1,\"c2\"]");
        assertEquals(Collections.singletonList("c1 查询成本类型 40"), list(1));
    }

    @Test
    void eachUserSeesOnlyTheirOwnConversations() throws Exception {
        call("saveConversation", "[1,\"c1\",\"甲\",40,\"[\\\"a\\\"]\"]");
        call("saveConversation", "[1,\"c2\",\"乙\",40,\"[\\\"b\\\"]\"]");
        // Another user's load of the same conversation id gives "[]", not an error.
        assertEquals("[]", call("loadConversationMessages", "[2,\"c1\"]"));
        // Neither delete nor save by another user touches user 1's conversation of that id.
        call("deleteConversation", "[2,\"c1\"]");
        call("saveConversation", "[2,\"c1\",\"丙\",null,\"[\\\"c\\\"]\"]");
        assertEquals(Collections.singletonList("c1 丙 null"), list(2));
        assertEquals(Arrays.asList("c1 甲 40", "c2 乙 40"), list(1));
        assertEquals("[\"a\"]", call("loadConversationMessages", "[1,\"c1\"]"));
    }

    @Test
    void saveReplacesMessagesAndKeepsLongOnesWhole() throws Exception {
        char[] chars = new char[300];
        Arrays.fill(chars, '长');
        String longMessage = new String(chars);
        call("saveConversation", "[1,\"c1\",\"旧\",40,\"[\\\"a\\\",\\\"b\\\"]\"]");
        // A second save under the same ids replaces title and messages; the null cost type leaves
        // 40 in place.
        call("saveConversation", "[1,\"c1\",\"新\",null,\"[\\\"" + longMessage + "\\\"]\"]");
        // One record: title replaced, cost type kept, messages replaced; the short column holds 255.
        assertEquals(Collections.singletonList("c1 新 40"), list(1));
        assertEquals(JSON.toJSONString(Collections.singletonList(longMessage)), call("loadConversationMessages", "[1,\"c1\"]"));
        // The entry's msgdata column holds only 255 characters, yet loading returns all 300, so
        // the full text is kept elsewhere in the record.
        assertEquals(255, MemoryStore.table("cad_aichathistory").values().iterator().next()
                .getDynamicObjectCollection("entryentity").get(0).getString("msgdata").length());
        // Without an id the cost type chosen in the agent's conversation is saved.
        new AiCalcForAgentFreameServiceImpl().chatStream("hc1", "你好", 41L, piece -> { });
        call("saveConversation", "[1,\"hc1\",\"对话\",null,\"[]\"]");
        // The null cost type in this save is filled with 41, the one chosen in the streamed
        // conversation.
        assertEquals(Arrays.asList("c1 新 40", "hc1 对话 41"), list(1));
    }

    private static String call(String method, String args) throws Exception {
        // The host answers a string, a JSON document for list and load.
        return (String) Start.call(SERVICE + method, JSON.parseArray(args));
    }

    private static List<String> list(long userId) throws Exception {
        // Flattens each conversation to id, title and cost type; a missing cost type prints as
        // null.
        return JSON.parseArray(call("loadConversationList", "[" + userId + "]")).stream().map(o -> (JSONObject) o)
                .map(o -> o.getString("conversationId") + " " + o.getString("title") + " " + o.get("costTypeId"))
                .collect(Collectors.toList());
    }
}
