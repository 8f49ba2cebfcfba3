/*
 * Declares one streaming advice method.
 */
package kd.ai.nova.chat.advisor;

import kd.ai.nova.chat.ChatRequest;
import kd.ai.nova.chat.ChatResponse;
import reactor.core.publisher.Flux;

/**
 * Stand-in of the AI library's advisor: sees each request on its way to the model (and may change
 * it) and the streamed responses on their way back.
 */
public interface Advisor {

    Flux<ChatResponse> adviseStream(ChatRequest request, AdvisorChain chain);
}
