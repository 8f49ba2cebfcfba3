/*
 * Runs a streaming chat agent for cost rolling. Each chatStream call first settles a cost type for
 * the conversation, from the argument, the session cache or a live query, and stores it per
 * conversation ID. It then prefixes the user text with instructions and the cost type, and streams
 * the model reply to onData. One lazily built ChatClient is shared by every caller; it holds the
 * classpath system prompt, model options read from background parameters, database-backed memory
 * and the skill and tool advisors. Tool-call chunks are dropped, reasoning text is sent with a
 * [THINKING] prefix, and the rest passes through StructuredMarkdownConverter, which is flushed at
 * the end.
 */
package kd.macc.cad.mservice.ai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.chat.RequestOptions;
import kd.ai.nova.chat.advisor.MessageChatMemoryAdvisor;
import kd.ai.nova.chat.advisor.SkillAdvisor;
import kd.ai.nova.chat.advisor.ToolCallAdvisor;
import kd.ai.nova.core.memory.ChatMemory;
import kd.ai.nova.core.memory.chat.ConversationChatMemory;
import kd.ai.nova.core.skills.registry.classpath.ClasspathSkillRegistry;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolCallbackProvider;
import kd.ai.nova.core.tool.method.MethodToolCallbackProvider;
import kd.ai.nova.cosmic.chat.AiccModelParser;
import kd.ai.nova.cosmic.store.memory.DBMemoryStore;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.mservice.ai.helper.CostTypeRangeHelper;
import kd.macc.cad.mservice.ai.tools.CostRollingTools;

/**
 * AI 成本滚价智能体服务实现。
 * <p>持有一个全局单例 {@link ChatClient}，由大模型自主决定调用 {@link CostRollingTools} 中的工具，
 * 并以流式方式向调用方输出回复。</p>
 */
public class AiCalcForAgentFreameServiceImpl {

    // ── SCMC AI 平台调用码 ──────────────────────────────────────────────────────
    public static final String CBB_AI_CODE = "SCMC_PRICE_AI";
    // ── SCMC AI 平台模型 ──────────────────────────────────────────────────────
    public static final String QWEN_PLUS = "macc-ai-qwen-plus";

    private static final Log log = LogFactory.getLog(AiCalcForAgentFreameServiceImpl.class);

    // ── 技能注册表：从 classpath 的 cadskills 目录加载技能 ──
    private static final ClasspathSkillRegistry skillRegistry = ClasspathSkillRegistry.builder()
            .classpathPath("cadskills")
            .build();

    // ── 工具回调：由 CostRollingTools 中的工具方法生成，供 SkillAdvisor 分组使用 ─────
    private static final ToolCallback[] toolCallbacks;

    static {
        // Built once when the class loads. Every CostRollingTools method that the provider exposes
        // becomes one callback, and buildChatClient puts all of them in a single skill group.
        ToolCallbackProvider toolCallbackProvider = MethodToolCallbackProvider.builder()
                .toolObjects(new Object[]{new CostRollingTools()})
                .build();
        toolCallbacks = toolCallbackProvider.getToolCallbacks();
    }

    // ── 待处理会话 UserInput 缓存（conversationId → 原始 userInput）────────────────────────
    // 当需要引导用户选择成本类型时，将原始 userInput 暂存于此。
    // 用户选择选项后，使用此处保存的 userInput 继续 Agent 流式请求，保留原始业务意图。
    private static final ConcurrentHashMap<String, String> pendingUserInputCache
            = new ConcurrentHashMap<>();

    // ── 会话级 costTypeId 缓存（conversationId → costTypeId）────────────────────────
    // 成本类型选择后写入，同一 conversationId 的后续请求不再重复弹选项。
    private static final ConcurrentHashMap<String, Long> sessionCostTypeCache
            = new ConcurrentHashMap<>();

    /**
     * 查询指定会话已选定的成本类型 ID（来自 {@link #sessionCostTypeCache}）。
     *
     * @param conversationId 会话 ID
     * @return 已缓存的 costTypeId，未选择时返回 {@code null}
     */
    public static Long getSessionCostTypeId(String conversationId) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException for a
        // null key.
        return conversationId != null ? sessionCostTypeCache.get(conversationId) : null;
    }

    /** 全局单例 ChatClient，线程安全，按需初始化 */
    private static volatile ChatClient chatClientInstance;

    // ── 流式输出 ──────────────────────────────────────────────────────────────

    /**
     * 流式输出：调用 Agent 单例 ChatClient，最终回复通过 onData 以 token 粒度流式返回。
     *
     * @param costTypeId 已由前端确认的成本类型 ID；不为 null 时直接注入 prompt，不触发预查询；
     *                   为 null 时先查会话缓存，再调用 {@link CostTypeRangeHelper#queryOrgCostTypes()}，
     *                   唯一则缓存、多个则返回 SELECT 选项引导用户选择。
     */
    public void chatStream(String conversationId, String userInput, Long costTypeId,
                           Consumer<String> onData) {
        try {
            // The first call builds the client. A build failure, such as a missing or empty prompt
            // file, reaches the outer catch and is reported to onData as a system error.
            ChatClient client = getChatClient();

            // 若该 conversationId 有积压的原始意图（上一轮因多成本类型选择而暂存），
            // 且当前 userInput 是用户选择类型的请求，则自动恢复原始 userInput，保留业务意图。
            String pending = pendingUserInputCache.remove(conversationId);
            // The pending entry is removed on every request, so it survives only one turn. It is
            // restored only when the new text contains the localized "chose cost type" phrase; any
            // other message discards the stored intent.
            if (pending != null && userInput != null
                    && userInput.contains(ResManager.loadKDString("我选择成本类型", "AiCalcForAgentFreameServiceImpl_35", "macc-cad-mservice", new Object[0]))) {
                userInput = pending;
            }

            // Thinking is enabled, but reasoning is not folded into thinking. Thinking text
            // therefore arrives either flagged in metadata or wrapped in think tags, and both
            // cases are handled in doOnNext.
            RequestOptions requestOptions = RequestOptions.builder()
                    .enableThinking(true)
                    // reasoningContentAsThinking 保持 false：在 processChunkWithThinking 中统一处理思考内容
                    .reasoningContentAsThinking(false)
                    .build();

            // The converter buffers body text across chunks, so it must be flushed on both the
            // success path and the error path, or the last partial line is lost.
            StructuredMarkdownConverter converter = new StructuredMarkdownConverter(onData);

            // ── 若 costTypeId 为 null，会话级缓存优先；否则调用助手预查询 ─────────────
            if (costTypeId == null) {
                // 检查会话级缓存：用户已选定过成本类型，跳过预查询，直接复用
                Long sessionCached = sessionCostTypeCache.get(conversationId);
                // A cost type cached for this conversation takes priority, so the cost-type query
                // runs at most until one type has been chosen.
                if (sessionCached != null) {
                    costTypeId = sessionCached;
                } else {
                    try {
                        // Each map is read through the keys costTypeId, number and name.
                        List<Map<String, Object>> allCosts = CostTypeRangeHelper.queryOrgCostTypes();
                        // With no cost types, the user gets a message and the model is never
                        // called.
                        if (allCosts == null || allCosts.isEmpty()) {
                            // ── 情况 1：当前用户无可用成本类型 ──────────────────────
                            onData.accept(ResManager.loadKDString("当前用户无可用的成本类型，请联系管理员配置权限。", "AiCalcForAgentFreameServiceImpl_33", "macc-cad-mservice", new Object[0]));
                            return;
                        }
                        // With several cost types, an HTML-comment SELECT marker is emitted
                        // instead of a reply. For two types it looks like
                        // <!--SELECT:costType:[{"value":"1","label":"N1（A）","costTypeId":"…"},{"value":"2",…}]-->,
                        // where value is the 1-based position.
                        if (allCosts.size() != 1) {
                            // ── 情况 2：多个成本类型，输出 SELECT 选项并暂存原始 userInput ─────────────
                            // 暂存当前 userInput（含原始业务意图），供用户选择后恢复。
                            StringBuilder sb = new StringBuilder("<!--SELECT:costType:[");
                            for (int i = 0; i < allCosts.size(); i++) {
                                Map<String, Object> c = allCosts.get(i);
                                if (i > 0) sb.append(",");
                                sb.append("{\"value\":\"").append(i + 1).append("\",");
                                sb.append("\"label\":\"").append(c.get("number"))
                                        .append("（").append(c.get("name")).append("）\",");
                                sb.append("\"costTypeId\":\"").append(c.get("costTypeId")).append("\"}");
                            }
                            sb.append("]-->");
                            onData.accept(sb.toString());
                            // The input is stored only after the options are sent. The follow-up
                            // request, which carries the chosen ID or the selection phrase, then
                            // gets the original question back.
                            pendingUserInputCache.put(conversationId, userInput);
                            return;
                        }
                        // ── 情况 3：唯一成本类型，缓存供本次及后续请求复用 ──
                        costTypeId = (Long) allCosts.get(0).get("costTypeId");
                        // Caching the single type means later turns in this conversation skip the
                        // query.
                        sessionCostTypeCache.put(conversationId, costTypeId);
                    } catch (Exception preEx) {
                        // Any query failure, including a bad cast of costTypeId, ends the request
                        // with a retry message and no model call.
                        log.error("预查询成本类型失败", preEx);
                        onData.accept(ResManager.loadKDString("查询成本类型失败，请稍后重试。", "AiCalcForAgentFreameServiceImpl_36", "macc-cad-mservice", new Object[0]));
                        return;
                    }
                }
            } else {
                // 调用方已传入 costTypeId（如前端选择器），同步写入会话缓存
                sessionCostTypeCache.put(conversationId, costTypeId);
            }

            // The input is built only after costTypeId is settled, because the cost-type line is
            // added only when an ID is known.
            final String enrichedInput = enrichWithCostType(costTypeId, userInput);

            // 设置本次请求的进度回调，流结束后清理。
            CostRollingTools.setProgressCallback(onData);
            // The callback is registered just before streaming, so tool progress messages go to
            // the same onData as the reply.
            log.info("设置 progressCallback，当前线程={}", Thread.currentThread().getName());

            // [THINKING] 思考状态跨 chunk 状态机，<think> 标签可能被切割到不同 chunk
            final boolean[] inThinking = {false};

            // 使用 Agent 单例 ChatClient 流式调用
            client.request(requestOptions)
                    .conversationId(conversationId)
                    .user(enrichedInput)
                    .stream()
                    .doOnNext(chatResponse -> {
                        // Chunks without a message carry nothing to show and are skipped.
                        if (chatResponse == null || chatResponse.aiMessage() == null) return;

                        // 带 tool_calls 的中间 chunk 不透传至输出
                        if (chatResponse.aiMessage().hasToolCalls()) return;

                        // 最终回答 chunk
                        String aiToken = chatResponse.aiMessage().text();
                        // Empty tokens are dropped so that no bare [THINKING] prefix or empty
                        // converter call is produced.
                        if (aiToken == null || aiToken.isEmpty()) return;

                        // 方案A：判断是否为推理内容
                        Boolean isReasoning = chatResponse.metadata() != null
                                ? (Boolean) chatResponse.metadata().get("reasoning") : null;
                        // When metadata marks a chunk as reasoning, the whole token is sent as
                        // thinking. The tag parser and the converter are bypassed, and the
                        // inThinking state is left untouched.
                        if (Boolean.TRUE.equals(isReasoning)) {
                            onData.accept("[THINKING]" + aiToken);
                        } else {
                            // 方案B：processChunkWithThinking 将文本中 <think>…</think> 段落
                            // 打上 [THINKING] 标记送出，其余正文走 Markdown 转换
                            processChunkWithThinking(aiToken, inThinking, converter, onData);
                        }
                    })
                    .doOnError(error -> {
                        // Flushing first means buffered body text reaches the caller before the
                        // error message.
                        converter.flush();
                        log.error("流式对话异常", error);
                        onData.accept(String.format(ResManager.loadKDString("系统异常：%1$s", "AiCalcForAgentFreameServiceImpl_26", "macc-cad-mservice", new Object[0]), error.getMessage()));
                    })
                    .blockLast();

            // blockLast waits for the stream to complete, so this flush runs after the last chunk
            // has been processed.
            converter.flush();   // 输出缓冲区尾端不足一行的内容
            CostRollingTools.clearProgressCallback();  // 清理回调

        } catch (Exception e) {
            // Exceptions rethrown by blockLast land here and skip the normal cleanup, so the
            // progress callback is cleared again in this block.
            log.error("chatStream异常", e);
            CostRollingTools.clearProgressCallback();
            onData.accept(String.format(ResManager.loadKDString("系统异常：%1$s", "AiCalcForAgentFreameServiceImpl_26", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }


    // ── 单例 ChatClient：双重检查加锁，按需初始化 ────────────
    private ChatClient getChatClient() {
        // This is double-checked locking on a volatile field. The second check inside the lock
        // stops two racing threads from each building a client. If buildChatClient throws, the
        // field stays null and the next call tries again.
        if (chatClientInstance == null) {
            synchronized (AiCalcForAgentFreameServiceImpl.class) {
                if (chatClientInstance == null) {
                    chatClientInstance = buildChatClient();
                }
            }
        }
        return chatClientInstance;
    }

    // ── 构建 ChatClient 实例 ─────────────────────────
    private ChatClient buildChatClient() {
        // 读取 system 提示词文件
        URL resource = this.getClass().getClassLoader().getResource("ai_system_prompt.properties");
        // The file is required; without it no client can be built.
        if (resource == null) {
            throw new IllegalStateException("ai_system_prompt.properties not found in classpath");
        }
        String systemPromptExtend;
        // The whole file is read as UTF-8 text, with lines joined by newlines and the result
        // trimmed. It becomes the system prompt verbatim and is not parsed as key=value
        // properties.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8))) {
            StringBuilder searchQueryBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                searchQueryBuilder.append(line).append("\n");
            }
            systemPromptExtend = searchQueryBuilder.toString().trim();
            if (systemPromptExtend.isEmpty()) {
                // A file holding only whitespace counts as empty and also stops the build.
                throw new IllegalStateException("ai_system_prompt.properties is empty");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load ai_system_prompt.properties", e);
        }

        // modelOptions is assigned in exactly one of the two branches below.
        ModelOptions modelOptions = null;
        // AI 平台开关：默认 1（使用 SCMC 平台），可通过 BgParam 参数 "aiCalcForAicc" 切换为 0（自定义模型）
        boolean isAicc = CadBgParamUtils.getCadParamForInt("aiCalcForAicc", 1) == 1;
        // 其余模型参数（temperature 通用）
        String temperatureStr = CadBgParamUtils.getCadBgParamForString("modelTemp", "0.0");
        // A non-numeric modelTemp raises NumberFormatException, which aborts the build; the client
        // then stays unbuilt until a later call.
        double temperature = Double.parseDouble(temperatureStr);

        // Only the value 1 selects the platform model; any other integer selects the custom
        // endpoint.
        if (isAicc) {
            // ── Option 1: SCMC 平台 ──────────────────────────────
            // 调用 .toModelOptionsBuilder() 得到 ModelOptions.Builder 以续链其他配置
            modelOptions = AiccModelParser.fromNumber(QWEN_PLUS)
                    .sourceCode(CBB_AI_CODE)
                    .toModelOptionsBuilder()
                    .temperature(temperature)
                    .timeout(600000L)
                    .build();
        } else {
            // ── Option 0: 自定义模型 ──────────────────────────────
            // 参数通过 BgParam 表配置：modelUrl / modelKey / modelName
            String modelUrl = CadBgParamUtils.getCadBgParamForString("modelUrl", " ");
            // These parameters default to a single space, not an empty string.
            String modelApiKey = CadBgParamUtils.getCadBgParamForString("modelKey", " ");
            String modelName = CadBgParamUtils.getCadBgParamForString("modelName", " ");

            // The custom branch takes its URL, key and model name only from background parameters;
            // the temperature is shared with the platform branch.
            modelOptions = ModelOptions.builder()
                    .baseUrl(modelUrl)
                    .apiKey(modelApiKey)
                    .model(modelName)
                    .temperature(temperature)
                    .timeout(600000L)
                    .build();
        }

        // 构建分组工具映射：将工具按技能分组，供 SkillAdvisor 使用
        Map<String, List<ToolCallback>> groupedTools = new HashMap<>();
        // The group key matches the skill that enrichWithCostType tells the model to read first.
        groupedTools.put("ai-cost-calculator", Arrays.asList(toolCallbacks));

        // 构建 SkillAdvisor（技能系统：管理工具并执行）
        SkillAdvisor skillAdvisor = SkillAdvisor.builder()
                .skillRegistry(skillRegistry)
                .groupedTools(groupedTools)
                .build();

        // DBMemoryStore：历史消息持久化
        DBMemoryStore dbStore = DBMemoryStore.builder().build();
        // 多轮对话记忆：最大消息数由 BgParam "AiMaxMessages" 配置，默认 10
        int maxChatMessages = CadBgParamUtils.getCadParamForInt("AiMaxMessages", 10);
        // History is persisted through DBMemoryStore and keyed by the conversationId passed in
        // chatStream. AiMaxMessages caps how many messages are kept, with a default of 10.
        ChatMemory chatMemory = ConversationChatMemory.builder()
                .maxMessages(maxChatMessages)
                .chatMemoryStore(dbStore)
                .build();
        // The memory advisor is listed first in defaultAdvisors, ahead of the skill and tool
        // advisors.
        MessageChatMemoryAdvisor memoryAdvisor = MessageChatMemoryAdvisor.builder(chatMemory).build();
        // 构建 ChatClient
        return ChatClient.builder(modelOptions)
                .defaultSystem(systemPromptExtend)
                .defaultAdvisors(memoryAdvisor, skillAdvisor, new ToolCallAdvisor(50))
                .defaultTools(new CostRollingTools())
                .build();
    }

    // ── 将原始 chunk 拆包——<think> 内容打 [THINKING] 标记，正文走普通解析 ─────────
    /**
     * 处理 chunk 的状态机：识别 &lt;think&gt;/&lt;/think&gt; 标签，将思考内容和正文分离。
     *
     * @param chunk      原始 chunk 文本，标签可能跨 chunk
     * @param inThinking 思考状态，跨 chunk 共享
     * @param converter  正文 Markdown 转换器
     * @param onData     输出回调
     */
    private void processChunkWithThinking(String chunk, boolean[] inThinking, StructuredMarkdownConverter converter,
                                          Consumer<String> onData) {
        // Separate buffers let one chunk yield at most one thinking emission and one converter
        // call, however many tag pairs it contains.
        StringBuilder thinkBuf = new StringBuilder();
        StringBuilder textBuf = new StringBuilder();
        int i = 0;
        // Trace with inThinking false and chunk "ab<think>cd</think>ef": "ab" goes to the body,
        // the state flips, "cd" goes to thinking, the state flips back, and "ef" goes to the body.
        // The result is "[THINKING]cd" followed by converter input "abef".
        while (i < chunk.length()) {
            if (inThinking[0]) {
                // 当前在思考块内，寻找 </think> 闭合标签
                int closeIdx = chunk.indexOf("</think>", i);
                // Finding the closing tag in this chunk ends the thinking block and resumes
                // scanning just after the tag.
                if (closeIdx >= 0) {
                    thinkBuf.append(chunk, i, closeIdx);
                    inThinking[0] = false;
                    i = closeIdx + "</think>".length();
                } else {
                    // 思考内容尚未结束：余下内容均为思考内容
                    thinkBuf.append(chunk, i, chunk.length());
                    // With no closing tag, the state stays true, so the next chunk starts inside
                    // the thinking block.
                    break;
                }
            } else {
                // 当前在思考块外，寻找 <think> 起始标签
                int openIdx = chunk.indexOf("<think>", i);
                // The text before the opening tag is body; the tag itself is never emitted.
                if (openIdx >= 0) {
                    textBuf.append(chunk, i, openIdx);
                    inThinking[0] = true;
                    i = openIdx + "<think>".length();
                } else {
                    // 余下内容中无思考标签：全部为正文
                    textBuf.append(chunk, i, chunk.length());
                    break;
                }
            }
        }
        // 输出思考内容（带[THINKING]标签）：前端可识别并特殊渲染
        if (thinkBuf.length() > 0) {
            // Thinking text is sent before body text, even when the body came first in the chunk.
            onData.accept(thinkBuf.insert(0, "[THINKING]").toString());
        }
        // 输出正文：走标准 Markdown 结构转换
        String text = textBuf.toString();
        if (!text.isEmpty()) {
            // Only non-empty body text reaches the converter, so chunks made only of thinking
            // leave its buffer untouched.
            converter.accept(text);
        }
    }

    // ── 在用户输入之前注入系统指令和成本类型上下文 ────────────────────────────────────
    /**
     * 将已确定的成本类型名称注入到用户输入之前。
     *
     * @param userInput  用户的原始提问
     * @return 注入上下文前缀后的用户输入
     */
    private String enrichWithCostType(Long costTypeId, String userInput) {
        // The prompt order is the skill instruction line, then the cost-type line when an ID is
        // known, then the original user text. For ID 5 named "01-Std" the model sees the
        // instruction, then "current cost type=01-Std, pass 5 as costTypeId", then the question.
        StringBuilder sb = new StringBuilder();
        // 系统指令：要求先读取 ai-cost-calculator 技能，再响应用户请求
        sb.append(ResManager.loadKDString("[系统指令：请先调用 read_skill 工具读取 ai-cost-calculator 技能，然后再处理用户请求]\n", "AiCalcForAgentFreameServiceImpl_34", "macc-cad-mservice", new Object[0]));

        // A null ID drops only the cost-type line; the skill instruction is always added.
        if (costTypeId != null) {
            String costTypeName = loadCostTypeDisplay(costTypeId);
            // The ID goes into the %2$d placeholder so tool calls get the exact number, while the
            // name is the text meant for display.
            sb.append(String.format(ResManager.loadKDString("[系统信息：当前成本类型=%1$s，工具调用时costTypeId参数传%2$d。注意：回复中只展示成本类型名称，严禁输出数字ID]\n", "AiCalcForAgentFreameServiceImpl_32", "macc-cad-mservice", new Object[0]), costTypeName, costTypeId));
        }
        sb.append(userInput);
        return sb.toString();
    }

    /**
     * 加载成本类型显示名称（供 AI 参考，防止其在回复中泄露数字 ID）。
     *
     * @param costTypeId 成本类型 ID
     * @return "编码-名称" 格式显示名称，加载失败时返回"已选定的成本类型"
     */
    private String loadCostTypeDisplay(Long costTypeId) {
        try {
            // The cost-type list is queried again on each call; nothing here caches the display
            // name.
            List<Map<String, Object>> costTypes = CostTypeRangeHelper.queryOrgCostTypes();
            if (costTypes != null) {
                for (Map<String, Object> ct : costTypes) {
                    Object idObj = ct.get("costTypeId");
                    // Going through Number.longValue lets Integer or Long map values match the
                    // Long ID.
                    if (idObj != null && costTypeId.equals(((Number) idObj).longValue())) {
                        return ct.get("number") + "-" + ct.get("name");
                    }
                }
            }
        } catch (Exception e) {
            log.warn("查询成本类型名称失败，costTypeId={}", costTypeId, e);
        }
        // This generic label is returned when the ID is missing from the list, the list is null,
        // or the query throws.
        return ResManager.loadKDString("已选定的成本类型", "AiCalcForAgentFreameServiceImpl_37", "macc-cad-mservice", new Object[0]);
    }
}
