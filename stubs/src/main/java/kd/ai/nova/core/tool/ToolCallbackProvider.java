package kd.ai.nova.core.tool;

/**
 * Stand-in of the AI library's source of tool callbacks.
 */
public interface ToolCallbackProvider {

    ToolCallback[] getToolCallbacks();
}
