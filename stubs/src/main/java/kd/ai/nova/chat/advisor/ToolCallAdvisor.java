package kd.ai.nova.chat.advisor;

import java.util.ArrayList;
import java.util.List;

import kd.ai.nova.chat.ChatRequest;
import kd.ai.nova.chat.ChatResponse;
import kd.ai.nova.core.message.Message;
import kd.ai.nova.core.message.ToolCall;
import kd.ai.nova.core.tool.ToolCallback;
import reactor.core.publisher.Flux;

/**
 * Stand-in of the AI library's tool-call advisor: the tool-call loop. Every response passes on as it
 * comes; when the model's answer asked for tools, each is called, the AI message and the results
 * are added to the request and the model is asked again, at most {@code maxIterations} times. A
 * tool that throws, or one the request does not have, gives its error text as the result.
 */
public class ToolCallAdvisor implements Advisor {

    private final int maxIterations;

    public ToolCallAdvisor(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    @Override
    public Flux<ChatResponse> adviseStream(ChatRequest request, AdvisorChain chain) {
        return round(request, chain, 0);
    }

    private Flux<ChatResponse> round(ChatRequest request, AdvisorChain chain, int done) {
        List<ToolCall> calls = new ArrayList<>();
        return chain.next(request)
                .doOnNext(r -> {
                    if (r.aiMessage() != null) {
                        calls.addAll(r.aiMessage().toolCalls());
                    }
                })
                .concatWith(Flux.defer(() -> {
                    if (calls.isEmpty()) {
                        return Flux.empty();
                    }
                    if (done >= maxIterations) {
                        return Flux.error(new IllegalStateException("more than " + maxIterations + " tool-call rounds"));
                    }
                    List<Message> messages = new ArrayList<>(request.messages());
                    messages.add(Message.ai("", calls));
                    for (ToolCall call : calls) {
                        messages.add(Message.toolResult(call, execute(request, call)));
                    }
                    return round(request.with(messages, request.tools()), chain, done + 1);
                }));
    }

    private static String execute(ChatRequest request, ToolCall call) {
        ToolCallback callback = request.tools().get(call.name());
        if (callback == null) {
            return "no tool named " + call.name() + "; tools: " + request.tools().keySet();
        }
        try {
            return callback.call(call.arguments());
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }
}
