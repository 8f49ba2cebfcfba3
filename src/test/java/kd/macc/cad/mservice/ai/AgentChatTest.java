/*
 * Drives AiCalcForAgentFreameServiceImpl.chatStream with a conversation id, the user text, an
 * optional cost type id and a consumer that collects each streamed piece. Pieces starting with
 * THINKING carry the reasoning. The remaining pieces, after one leading line break, form the
 * answer: answer joins them and materialIds parses the answer as JSON. One test goes through the
 * host entry Start.call with System.out captured, and the others call the service directly. The
 * ai_chatmemory table shows which turns were remembered.
 */
package kd.macc.cad.mservice.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Start;
import kd.bos.store.MemoryStore;

/**
 * The agent's chat ({@code chatStream}) on the seeds j32-ai-rolling.json (org, user, materials)
 * and j49-agent.json (cost type 40 AI01 of the org, its AI material list P1, P2); j49-costtype2.json
 * adds a second cost type 41 AI02 (list P3). Each test uses its own conversation ids: the service
 * keeps the chosen cost type and the stashed input per conversation for the life of the class.
 */
class AgentChatTest {

    /**
     * This prefix marks a reasoning piece. The answer and split tests filter on it, and the host
     * output shows it at the start of each reasoning line.
     */
    private static final String THINKING = "[THINKING]";

    @BeforeEach
    void seed() throws Exception {
        MemoryStore.clear();
        load("j32-ai-rolling.json");
        load("j49-agent.json");
    }

    @Test
    void chatStreamAsTheHostCallsIt() throws Exception {
        // The arguments are the conversation "h1", the text "queryCostType" and two nulls. The
        // host prints each piece followed by a line break.
        String printed = printedBy("[\"h1\",\"queryCostType\",null,null]");
        // The host's consumer prints each piece: the reasoning first, then the tool's answer.
        assertTrue(printed.startsWith(THINKING + "q\n" + THINKING + "ueryCost\n"), printed);
        assertTrue(printed.contains("[{\"costTypeId\":40,\"costTypeName\":\"AI标准成本\",\"costTypeNumber\":\"AI01\",\"enabled\":true}]\n"),
                printed);
        // The same conversation goes on with the cached cost type; the list of the type it names.
        assertEquals(Arrays.asList(11L, 12L), materialIds(answer(chat("h1", "queryMaterialList costTypeId=40", null))));
        // The memory holds both turns: user (with the cost type line) and answer, twice.
        assertEquals(4, MemoryStore.table("ai_chatmemory").size());
    }

    @Test
    void severalCostTypesAskForOneAndContinueTheStashedRequest() throws Exception {
        load("j49-costtype2.json");
        // With two cost types the whole answer is a single SELECT marker piece. It lists the
        // options with values "1" and "2", labels, and cost type ids 40 and 41.
        assertEquals(Collections.singletonList("<!--SELECT:costType:[{\"value\":\"1\",\"label\":\"AI01（AI标准成本）\",\"costTypeId\":\"40\"},"
                + "{\"value\":\"2\",\"label\":\"AI02（AI模拟成本）\",\"costTypeId\":\"41\"}]-->"), chat("s1", "queryMaterialList", null));
        // Asking for a choice writes no memory.
        assertTrue(MemoryStore.table("ai_chatmemory").isEmpty());
        // The choice brings back the stashed request, run on the chosen type (its list: P3).
        assertEquals(Collections.singletonList(13L), materialIds(answer(chat("s1", "我选择成本类型AI02", 41L))));
        // The choice holds for the conversation: no new question, the cost type line names 41.
        assertTrue(answer(chat("s1", "queryCostType", null)).contains("\"costTypeNumber\":\"AI02\""));
        // Any other next message drops the stash: it is answered itself, and a later choice has nothing to bring back.
        chat("s2", "queryMaterialList", null);
        assertTrue(answer(chat("s2", "queryCostType", 40L)).contains("\"costTypeNumber\":\"AI01\""));
        assertTrue(answer(chat("s2", "我选择成本类型AI01", 40L)).contains("read_skill\n"));
    }

    @Test
    void noCostTypeEndsBeforeTheModel() throws Exception {
        // The store is reloaded without j49-agent.json, so the user has no cost type. The fixed
        // message is the only piece, and no memory is written.
        MemoryStore.clear();
        load("j32-ai-rolling.json");
        assertEquals(Collections.singletonList("当前用户无可用的成本类型，请联系管理员配置权限。"), chat("n1", "queryCostType", null));
        assertTrue(MemoryStore.table("ai_chatmemory").isEmpty());
    }

    @Test
    void thinkingIsSplitFromTheTextAcrossPieces() throws Exception {
        List<String> pieces = chat("t1", "queryCostType", null);
        List<String> thinking = pieces.stream().filter(p -> p.startsWith(THINKING)).collect(Collectors.toList());
        // The reasoning spans several pieces, tags dropped, state kept from piece to piece.
        assertTrue(thinking.size() > 2, pieces.toString());
        // Joined without their prefix, the reasoning pieces give exactly the tool call text, with
        // no think tags left.
        assertEquals("queryCostType {\"costTypeId\":40}",
                thinking.stream().map(p -> p.substring(THINKING.length())).collect(Collectors.joining()));
        // All reasoning pieces come before any text piece.
        assertEquals(thinking, pieces.subList(0, thinking.size()));
        assertFalse(String.join("", pieces).contains("think>"), pieces.toString());
        // After the reasoning only text: its line break, then the answer.
        assertEquals("\n", pieces.get(thinking.size()));
    }

    @Test
    void answersComeAsWholeLines() throws Exception {
        // A message naming no tool: the tool list, 8-character pieces gathered into lines.
        List<String> pieces = chat("m1", "你好", null);
        assertTrue(pieces.stream().noneMatch(p -> p.startsWith(THINKING)));
        // Every piece is exactly one line: it ends with its only line break.
        assertTrue(pieces.stream().allMatch(p -> p.endsWith("\n") && p.indexOf('\n') == p.length() - 1), pieces.toString());
        // The tool list arrives as 24 whole lines, however the model's 8-character pieces were
        // cut.
        assertEquals(24, pieces.size());
        assertTrue(pieces.containsAll(Arrays.asList("read_skill\n", "queryCostType\n", "executeRolling\n", "queryMaterialList\n")));
        // The converter itself: [END] lines removed, the tail flushed.
        List<String> out = new ArrayList<>();
        StructuredMarkdownConverter converter = new StructuredMarkdownConverter(out::add);
        // "[END]" is split across two calls. The converter holds the partial line until its line
        // break arrives, and then drops the whole [END] line.
        converter.accept("# 结果\n[E");
        converter.accept("ND]\n| a |");
        // flush emits the unfinished "| a |" and adds its line break.
        converter.flush();
        assertEquals(Arrays.asList("# 结果\n", "| a |\n"), out);
    }

    @Test
    void aFailingToolAnswersWithItsOwnError() throws Exception {
        // A start date without an end date makes the tool fail with code 40001. Its own reason is
        // written into the answer line.
        assertEquals("操作失败，错误码：40001，原因：startDateStr 与 endDateStr 必须配对传入\n",
                answer(chat("f1", "executeRolling startDateStr=2025-06-01", null)));
    }

    private static void load(String seed) throws Exception {
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/" + seed)), StandardCharsets.UTF_8));
    }

    /** What the host prints for its call of chatStream with these arguments. */
    private static String printedBy(String args) throws Exception {
        // System.out is swapped for an auto-flushing UTF-8 stream and restored in finally, so a
        // failing call cannot leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            Start.call("kd.macc.cad.mservice.ai.AiCalcForAgentFreameServiceImpl.chatStream", JSON.parseArray(args));
        } finally {
            System.setOut(out);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static List<String> chat(String conversationId, String userInput, Long costTypeId) {
        List<String> pieces = new ArrayList<>();
        // Each chat uses a fresh service instance. The conversation state the tests depend on
        // still carries over from call to call.
        new AiCalcForAgentFreameServiceImpl().chatStream(conversationId, userInput, costTypeId, pieces::add);
        return pieces;
    }

    /** The answer's text: the pieces after the reasoning and its line break. */
    private static String answer(List<String> pieces) {
        // Only the first leading line break is removed: the one that separates the reasoning from
        // the answer.
        return pieces.stream().filter(p -> !p.startsWith(THINKING)).collect(Collectors.joining()).replaceFirst("^\n", "");
    }

    private static List<Long> materialIds(String answer) {
        // The answer must be a JSON object holding a materials array. The ids are read in their
        // listed order.
        return JSON.parseObject(answer).getJSONArray("materials").stream()
                .map(m -> ((com.alibaba.fastjson.JSONObject) m).getLong("materialId")).collect(Collectors.toList());
    }
}
