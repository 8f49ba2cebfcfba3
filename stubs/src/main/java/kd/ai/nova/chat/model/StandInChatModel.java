package kd.ai.nova.chat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.nova.chat.ChatRequest;
import kd.ai.nova.chat.ChatResponse;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.core.message.Message;
import kd.ai.nova.core.message.ToolCall;
import kd.ai.nova.core.tool.ToolDefinition;
import reactor.core.publisher.Flux;

/**
 * Stand-in of the language model: no model can be had here, so this plain one answers by rule.
 * <ul>
 * <li>The user's request is the last user message less its context lines (whole lines in
 * {@code [...]}). The tools named in the request (whole words), in the order first named, are
 * called one per round; each call's arguments are the {@code name=value} pairs of the request, and
 * a required argument not given there is taken from the context lines or the system text, where it
 * may also read {@code name<words>value} (e.g. the cost type line's {@code costTypeId参数传101}).</li>
 * <li>With reasoning asked for ({@link kd.ai.nova.chat.RequestOptions#isEnableThinking()}), a call is
 * preceded by its reasoning, the tool's name and arguments: inline as {@code <think>…</think>}, or
 * flagged {@code reasoning} in the metadata when reasoning content is taken as thinking.</li>
 * <li>Once every named tool has answered, the answer is their results, in order; when the request
 * names no tool, the answer is the names of the tools it has, one a line.</li>
 * <li>Text is streamed in pieces of {@value #PIECE} characters; a {@code <think>} or {@code </think>} tag
 * is never cut (a model's tokenizer gives each as one token), the piece it ends runs to its end.</li>
 * </ul>
 * The model options are kept but not used: nothing is reached over the network.
 */
public class StandInChatModel {

    private static final int PIECE = 8;
    private static final String[] TAGS = {"<think>", "</think>"};
    private static final String VALUE = "(\\[\\S*\\]|\\{\\S*\\}|\"[^\"]*\"|[^\\s，。；;]*[^\\s，。；;,])";

    private final ModelOptions options;

    public StandInChatModel(ModelOptions options) {
        this.options = options;
    }

    public Flux<ChatResponse> stream(ChatRequest request) {
        return Flux.defer(() -> Flux.fromIterable(respond(request)));
    }

    private List<ChatResponse> respond(ChatRequest request) {
        List<Message> messages = request.messages();
        int last = messages.size() - 1;
        while (last >= 0 && messages.get(last).role() != Message.Role.USER) {
            last--;
        }
        StringBuilder asked = new StringBuilder();
        StringBuilder context = new StringBuilder();
        for (String line : (last < 0 ? "" : String.valueOf(messages.get(last).text())).split("\n")) {
            String trimmed = line.trim();
            (trimmed.startsWith("[") && trimmed.endsWith("]") ? context : asked).append(line).append('\n');
        }
        for (Message m : messages) {
            if (m.role() == Message.Role.SYSTEM) {
                context.append(m.text()).append('\n');
            }
        }
        Set<String> called = new HashSet<>();
        StringBuilder results = new StringBuilder();
        for (Message m : messages.subList(last + 1, messages.size())) {
            if (m.role() == Message.Role.TOOL) {
                called.add(m.toolCall().name());
                results.append(results.length() > 0 ? "\n" : "").append(m.text());
            }
        }
        Map<Integer, String> named = new TreeMap<>();
        for (String tool : request.tools().keySet()) {
            Matcher matcher = word(tool).matcher(asked);
            if (matcher.find()) {
                named.put(matcher.start(), tool);
            }
        }
        for (String tool : named.values()) {
            if (!called.contains(tool)) {
                JSONObject args = arguments(request.tools().get(tool).getToolDefinition(), asked, context);
                List<ChatResponse> out = new ArrayList<>();
                if (request.options() != null && request.options().isEnableThinking()) {
                    String reasoning = tool + " " + args.toJSONString();
                    boolean flagged = request.options().isReasoningContentAsThinking();
                    out.addAll(pieces(flagged ? reasoning : "<think>" + reasoning + "</think>\n", flagged));
                }
                ToolCall call = new ToolCall("call_" + (called.size() + 1), tool, args.toJSONString());
                out.add(new ChatResponse(Message.ai("", Collections.singletonList(call)), Collections.emptyMap()));
                return out;
            }
        }
        return pieces(named.isEmpty() ? String.join("\n", request.tools().keySet()) : results.toString(), false);
    }

    private static JSONObject arguments(ToolDefinition definition, CharSequence asked, CharSequence context) {
        JSONObject schema = JSON.parseObject(definition.getInputSchema(), Feature.OrderedField);
        JSONArray required = schema.getJSONArray("required");
        JSONObject args = new JSONObject(true);
        for (String name : schema.getJSONObject("properties").keySet()) {
            String value = find(Pattern.compile(word(name).pattern() + "\\s*=\\s*" + VALUE), asked);
            if (value == null && required != null && required.contains(name)) {
                value = find(Pattern.compile(word(name).pattern()
                        + "\\s*(?:[=:：]|[\\u4e00-\\u9fff]{1,6})\\s*([A-Za-z0-9_.\\-]+)"), context);
            }
            if (value == null) {
                continue;
            }
            String type = schema.getJSONObject("properties").getJSONObject(name).getString("type");
            try {
                args.put(name, "string".equals(type) ? unquote(value) : JSON.parse(value));
            } catch (RuntimeException e) {
                args.put(name, unquote(value));
            }
        }
        return args;
    }

    private static String unquote(String value) {
        return value.length() > 1 && value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    private static String find(Pattern pattern, CharSequence text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Pattern word(String name) {
        return Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(name) + "(?![A-Za-z0-9_])");
    }

    private static List<ChatResponse> pieces(String text, boolean reasoning) {
        List<ChatResponse> out = new ArrayList<>();
        for (int i = 0, end; i < text.length(); i = end) {
            end = Math.min(text.length(), i + PIECE);
            for (String tag : TAGS) {
                int at = text.lastIndexOf(tag, end - 1);
                end = at >= 0 && at + tag.length() > end ? at + tag.length() : end;
            }
            out.add(new ChatResponse(Message.of(Message.Role.AI, text.substring(i, end)),
                    reasoning ? Collections.<String, Object>singletonMap("reasoning", Boolean.TRUE)
                            : Collections.<String, Object>emptyMap()));
        }
        return out;
    }
}
