/*
 * with keeps the conversation and options but swaps messages and tools, giving advisors a new
 * request.
 */
package kd.ai.nova.chat;

import java.util.List;
import java.util.Map;

import kd.ai.nova.core.message.Message;
import kd.ai.nova.core.tool.ToolCallback;

/**
 * Stand-in of the AI library's chat request as it passes through the advisors to the model: the
 * conversation, the messages, the tools by name and the request options.
 */
public class ChatRequest {

    private final String conversationId;
    private final List<Message> messages;
    private final Map<String, ToolCallback> tools;
    private final RequestOptions options;

    public ChatRequest(String conversationId, List<Message> messages, Map<String, ToolCallback> tools,
                       RequestOptions options) {
        this.conversationId = conversationId;
        this.messages = messages;
        this.tools = tools;
        this.options = options;
    }

    public ChatRequest with(List<Message> newMessages, Map<String, ToolCallback> newTools) {
        return new ChatRequest(conversationId, newMessages, newTools, options);
    }

    public String conversationId() {
        return conversationId;
    }

    public List<Message> messages() {
        return messages;
    }

    public Map<String, ToolCallback> tools() {
        return tools;
    }

    public RequestOptions options() {
        return options;
    }
}
