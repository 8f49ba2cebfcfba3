package kd.ai.nova.core.memory;

import java.util.List;

import kd.ai.nova.core.message.Message;

/**
 * Stand-in of the AI library's chat memory: the messages of a conversation that the model is shown
 * again on the next request.
 */
public interface ChatMemory {

    List<Message> get(String conversationId);

    void add(String conversationId, List<Message> messages);
}
