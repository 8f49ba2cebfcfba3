/*
 * Both flags are false unless the builder sets them, and build copies them into a fixed object.
 */
package kd.ai.nova.chat;

/**
 * Stand-in of the AI library's per-request options. {@code enableThinking} asks the model for its
 * reasoning as well; {@code reasoningContentAsThinking} chooses how reasoning arrives: true, as
 * responses whose metadata {@code reasoning} is true; false, inline in the text between
 * {@code <think>} and {@code </think>}.
 */
public class RequestOptions {

    private final boolean enableThinking;
    private final boolean reasoningContentAsThinking;

    private RequestOptions(boolean enableThinking, boolean reasoningContentAsThinking) {
        this.enableThinking = enableThinking;
        this.reasoningContentAsThinking = reasoningContentAsThinking;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isEnableThinking() {
        return enableThinking;
    }

    public boolean isReasoningContentAsThinking() {
        return reasoningContentAsThinking;
    }

    /** Builder of the options. */
    public static class Builder {

        private boolean enableThinking;
        private boolean reasoningContentAsThinking;

        public Builder enableThinking(boolean enableThinking) {
            this.enableThinking = enableThinking;
            return this;
        }

        public Builder reasoningContentAsThinking(boolean reasoningContentAsThinking) {
            this.reasoningContentAsThinking = reasoningContentAsThinking;
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions(enableThinking, reasoningContentAsThinking);
        }
    }
}
