/*
 * Copies the builder's settings into final fields; temperature and timeout are 0 unless set.
 */
package kd.ai.nova.chat;

/**
 * Stand-in of the AI library's model options: which model a {@link ChatClient} talks to. There is no
 * model service here, so the stand-in model ({@link kd.ai.nova.chat.model.StandInChatModel}) is
 * given these options and does not reach out with them.
 */
public class ModelOptions {

    private final String baseUrl;
    private final String apiKey;
    private final String model;
    private final String sourceCode;
    private final double temperature;
    private final long timeout;

    private ModelOptions(Builder b) {
        this.baseUrl = b.baseUrl;
        this.apiKey = b.apiKey;
        this.model = b.model;
        this.sourceCode = b.sourceCode;
        this.temperature = b.temperature;
        this.timeout = b.timeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builder of the options. */
    public static class Builder {

        private String baseUrl;
        private String apiKey;
        private String model;
        private String sourceCode;
        private double temperature;
        private long timeout;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        /** The platform's calling code of the model (set by {@link kd.ai.nova.cosmic.chat.AiccModelParser}). */
        public Builder sourceCode(String sourceCode) {
            this.sourceCode = sourceCode;
            return this;
        }

        public Builder temperature(double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder timeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public ModelOptions build() {
            return new ModelOptions(this);
        }
    }
}
