package kd.ai.nova.cosmic.chat;

import kd.ai.nova.chat.ModelOptions;

/**
 * Stand-in of the AI library's platform model parser: names a model of the platform's AI service by
 * its number and the caller's calling code, and hands them on as {@link ModelOptions}. There is no
 * such service here; the options go to the stand-in model.
 */
public class AiccModelParser {

    private final String number;
    private String sourceCode;

    private AiccModelParser(String number) {
        this.number = number;
    }

    public static AiccModelParser fromNumber(String number) {
        return new AiccModelParser(number);
    }

    public AiccModelParser sourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
        return this;
    }

    public ModelOptions.Builder toModelOptionsBuilder() {
        return ModelOptions.builder().model(number).sourceCode(sourceCode);
    }
}
