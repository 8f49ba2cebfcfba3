package kd.ai.nova.core.tool;

/**
 * Stand-in of the AI library's tool callback: a tool the model can call, with its definition and
 * a call taking the arguments as a JSON object text and giving the result text.
 */
public interface ToolCallback {

    ToolDefinition getToolDefinition();

    String call(String toolInput);
}
