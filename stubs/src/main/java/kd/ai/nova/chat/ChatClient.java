/*
 * Copies the tool map into each request, so an advisor that changes a request's tools leaves the
 * client's map alone. Flux.defer builds the advisor chain only on subscription, and the system
 * message is left out when no default text is set.
 */
package kd.ai.nova.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.chat.advisor.Advisor;
import kd.ai.nova.chat.advisor.AdvisorChain;
import kd.ai.nova.chat.model.StandInChatModel;
import kd.ai.nova.core.message.Message;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.method.MethodToolCallbackProvider;
import reactor.core.publisher.Flux;

/**
 * Stand-in of the AI library's chat client: a default system text, default advisors and default
 * tools around a model. Each request (system text and user text) passes through the advisors in
 * the order given, then to the model; {@link RequestSpec#stream()} gives the answer as a Reactor
 * {@link Flux} of pieces. The model is the stand-in {@link StandInChatModel}.
 */
public class ChatClient {

    private final StandInChatModel model;
    private final String defaultSystem;
    private final List<Advisor> advisors;
    private final Map<String, ToolCallback> tools;

    private ChatClient(Builder b) {
        this.model = new StandInChatModel(b.modelOptions);
        this.defaultSystem = b.defaultSystem;
        this.advisors = b.advisors;
        this.tools = b.tools;
    }

    public static Builder builder(ModelOptions modelOptions) {
        return new Builder(modelOptions);
    }

    public RequestSpec request(RequestOptions options) {
        return new RequestSpec(options);
    }

    /** One request: its conversation and the user's text. */
    public class RequestSpec {

        private final RequestOptions options;
        private String conversationId;
        private String user;

        private RequestSpec(RequestOptions options) {
            this.options = options;
        }

        public RequestSpec conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public RequestSpec user(String user) {
            this.user = user;
            return this;
        }

        public Flux<ChatResponse> stream() {
            List<Message> messages = new ArrayList<>();
            if (defaultSystem != null) {
                messages.add(Message.of(Message.Role.SYSTEM, defaultSystem));
            }
            messages.add(Message.of(Message.Role.USER, user));
            ChatRequest request = new ChatRequest(conversationId, messages, new LinkedHashMap<>(tools), options);
            return Flux.defer(() -> new AdvisorChain(advisors, 0, model).next(request));
        }
    }

    /** Builder of the client. */
    public static class Builder {

        private final ModelOptions modelOptions;
        private String defaultSystem;
        private final List<Advisor> advisors = new ArrayList<>();
        private final Map<String, ToolCallback> tools = new LinkedHashMap<>();

        private Builder(ModelOptions modelOptions) {
            this.modelOptions = modelOptions;
        }

        public Builder defaultSystem(String text) {
            this.defaultSystem = text;
            return this;
        }

        public Builder defaultAdvisors(Advisor... advisors) {
            this.advisors.addAll(Arrays.asList(advisors));
            return this;
        }

        /** The {@code @Tool} methods of the given objects become tools of every request. */
        public Builder defaultTools(Object... toolObjects) {
            for (ToolCallback callback : MethodToolCallbackProvider.builder().toolObjects(toolObjects).build()
                    .getToolCallbacks()) {
                tools.put(callback.getToolDefinition().getName(), callback);
            }
            return this;
        }

        public ChatClient build() {
            return new ChatClient(this);
        }
    }
}
