package kd.ai.nova.core.message;

/**
 * Stand-in of the AI library's tool call: the model asks for tool {@code name} with arguments given
 * as a JSON object text.
 */
public class ToolCall {

    private final String id;
    private final String name;
    private final String arguments;

    public ToolCall(String id, String name, String arguments) {
        this.id = id;
        this.name = name;
        this.arguments = arguments;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String arguments() {
        return arguments;
    }
}
