package kd.ai.nova.core.memory;

import java.util.List;

import kd.ai.nova.core.message.Message;

/**
 * Stand-in of the AI library's chat memory store: keeps every message of a conversation, in order.
 */
public interface ChatMemoryStore {

    List<Message> getMessages(String conversationId);

    void addMessages(String conversationId, List<Message> messages);
}
