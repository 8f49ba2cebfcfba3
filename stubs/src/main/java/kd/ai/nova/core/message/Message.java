package kd.ai.nova.core.message;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the AI library's chat message: a system text, a user text, an AI answer (possibly
 * asking for tool calls) or the result of one tool call.
 */
public class Message {

    /** Who a message comes from. */
    public enum Role { SYSTEM, USER, AI, TOOL }

    private final Role role;
    private final String text;
    private final List<ToolCall> toolCalls;
    /** For a TOOL message: the call it answers. */
    private final ToolCall toolCall;

    private Message(Role role, String text, List<ToolCall> toolCalls, ToolCall toolCall) {
        this.role = role;
        this.text = text;
        this.toolCalls = toolCalls == null ? Collections.<ToolCall>emptyList() : toolCalls;
        this.toolCall = toolCall;
    }

    public static Message of(Role role, String text) {
        return new Message(role, text, null, null);
    }

    public static Message ai(String text, List<ToolCall> toolCalls) {
        return new Message(Role.AI, text, toolCalls, null);
    }

    public static Message toolResult(ToolCall call, String result) {
        return new Message(Role.TOOL, result, null, call);
    }

    public Role role() {
        return role;
    }

    public String text() {
        return text;
    }

    public List<ToolCall> toolCalls() {
        return toolCalls;
    }

    public boolean hasToolCalls() {
        return !toolCalls.isEmpty();
    }

    public ToolCall toolCall() {
        return toolCall;
    }
}
