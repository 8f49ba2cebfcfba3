package kd.ai.nova.chat.advisor;

import java.util.ArrayList;
import java.util.List;

import kd.ai.nova.chat.ChatRequest;
import kd.ai.nova.chat.ChatResponse;
import kd.ai.nova.core.memory.ChatMemory;
import kd.ai.nova.core.message.Message;
import reactor.core.publisher.Flux;

/**
 * Stand-in of the AI library's chat memory advisor: puts the conversation's remembered messages
 * after the system messages and before the new ones; when the answer is complete, remembers the
 * user's text and the answer's text (the pieces that are neither tool calls nor flagged reasoning).
 * A request without a conversation id passes through unchanged.
 */
public class MessageChatMemoryAdvisor implements Advisor {

    private final ChatMemory chatMemory;

    private MessageChatMemoryAdvisor(ChatMemory chatMemory) {
        this.chatMemory = chatMemory;
    }

    public static Builder builder(ChatMemory chatMemory) {
        return new Builder(chatMemory);
    }

    @Override
    public Flux<ChatResponse> adviseStream(ChatRequest request, AdvisorChain chain) {
        String conversationId = request.conversationId();
        if (conversationId == null) {
            return chain.next(request);
        }
        List<Message> system = new ArrayList<>();
        List<Message> fresh = new ArrayList<>();
        for (Message m : request.messages()) {
            (m.role() == Message.Role.SYSTEM ? system : fresh).add(m);
        }
        List<Message> messages = new ArrayList<>(system);
        messages.addAll(chatMemory.get(conversationId));
        messages.addAll(fresh);
        StringBuilder answer = new StringBuilder();
        return chain.next(request.with(messages, request.tools()))
                .doOnNext(r -> {
                    if (r.aiMessage() != null && !r.aiMessage().hasToolCalls() && r.aiMessage().text() != null
                            && (r.metadata() == null || !Boolean.TRUE.equals(r.metadata().get("reasoning")))) {
                        answer.append(r.aiMessage().text());
                    }
                })
                .doOnComplete(() -> {
                    fresh.add(Message.ai(answer.toString(), null));
                    chatMemory.add(conversationId, fresh);
                });
    }

    /** Builder of the advisor. */
    public static class Builder {

        private final ChatMemory chatMemory;

        private Builder(ChatMemory chatMemory) {
            this.chatMemory = chatMemory;
        }

        public MessageChatMemoryAdvisor build() {
            return new MessageChatMemoryAdvisor(chatMemory);
        }
    }
}
