package kd.ai.nova.core.tool;

/**
 * Stand-in of the AI library's tool definition: what the model is told about a tool, its name, its
 * description and a JSON schema of its arguments ({@code properties}, {@code required}).
 */
public class ToolDefinition {

    private final String name;
    private final String description;
    private final String inputSchema;

    public ToolDefinition(String name, String description, String inputSchema) {
        this.name = name;
        this.description = description;
        this.inputSchema = inputSchema;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getInputSchema() {
        return inputSchema;
    }
}
