/*
 * Holds one streamed piece and its metadata as given.
 */
package kd.ai.nova.chat;

import java.util.Map;

import kd.ai.nova.core.message.Message;

/**
 * Stand-in of the AI library's streamed response: one piece of the AI message and its metadata
 * (e.g. {@code reasoning}).
 */
public class ChatResponse {

    private final Message aiMessage;
    private final Map<String, Object> metadata;

    public ChatResponse(Message aiMessage, Map<String, Object> metadata) {
        this.aiMessage = aiMessage;
        this.metadata = metadata;
    }

    public Message aiMessage() {
        return aiMessage;
    }

    public Map<String, Object> metadata() {
        return metadata;
    }
}
