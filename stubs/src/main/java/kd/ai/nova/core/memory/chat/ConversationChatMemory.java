package kd.ai.nova.core.memory.chat;

import java.util.ArrayList;
import java.util.List;

import kd.ai.nova.core.memory.ChatMemory;
import kd.ai.nova.core.memory.ChatMemoryStore;
import kd.ai.nova.core.message.Message;

/**
 * Stand-in of the AI library's conversation memory: a window of the last {@code maxMessages}
 * messages of a conversation, over a store that keeps them all.
 */
public class ConversationChatMemory implements ChatMemory {

    private final int maxMessages;
    private final ChatMemoryStore store;

    private ConversationChatMemory(int maxMessages, ChatMemoryStore store) {
        this.maxMessages = maxMessages;
        this.store = store;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<Message> get(String conversationId) {
        List<Message> all = store.getMessages(conversationId);
        return new ArrayList<>(all.subList(Math.max(0, all.size() - maxMessages), all.size()));
    }

    @Override
    public void add(String conversationId, List<Message> messages) {
        store.addMessages(conversationId, messages);
    }

    /** Builder of the memory. */
    public static class Builder {

        private int maxMessages = 10;
        private ChatMemoryStore store;

        public Builder maxMessages(int maxMessages) {
            this.maxMessages = maxMessages;
            return this;
        }

        public Builder chatMemoryStore(ChatMemoryStore store) {
            this.store = store;
            return this;
        }

        public ConversationChatMemory build() {
            return new ConversationChatMemory(maxMessages, store);
        }
    }
}
