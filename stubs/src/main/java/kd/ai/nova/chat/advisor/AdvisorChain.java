/*
 * The advisor at index gets the request and a chain one further; past the last advisor, the model
 * streams.
 */
package kd.ai.nova.chat.advisor;

import java.util.List;

import kd.ai.nova.chat.ChatRequest;
import kd.ai.nova.chat.ChatResponse;
import kd.ai.nova.chat.model.StandInChatModel;
import reactor.core.publisher.Flux;

/**
 * Stand-in of the AI library's advisor chain: the advisors after the current one, then the model.
 * {@link #next} may be called more than once (the tool-call loop does).
 */
public class AdvisorChain {

    private final List<Advisor> advisors;
    private final int index;
    private final StandInChatModel model;

    public AdvisorChain(List<Advisor> advisors, int index, StandInChatModel model) {
        this.advisors = advisors;
        this.index = index;
        this.model = model;
    }

    public Flux<ChatResponse> next(ChatRequest request) {
        if (index < advisors.size()) {
            return advisors.get(index).adviseStream(request, new AdvisorChain(advisors, index + 1, model));
        }
        return model.stream(request);
    }
}
