package kd.ai.nova.core.tool.method;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolCallbackProvider;
import kd.ai.nova.core.tool.annotation.Tool;

/**
 * Stand-in of the AI library's method tool provider: one {@link MethodToolCallback} for each public
 * {@link Tool} method of the given objects, ordered by tool name.
 */
public class MethodToolCallbackProvider implements ToolCallbackProvider {

    private final List<Object> toolObjects;

    private MethodToolCallbackProvider(List<Object> toolObjects) {
        this.toolObjects = toolObjects;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ToolCallback[] getToolCallbacks() {
        List<MethodToolCallback> callbacks = new ArrayList<>();
        for (Object target : toolObjects) {
            for (Method method : target.getClass().getMethods()) {
                if (method.isAnnotationPresent(Tool.class)) {
                    callbacks.add(new MethodToolCallback(target, method));
                }
            }
        }
        callbacks.sort(Comparator.comparing(c -> c.getToolDefinition().getName()));
        return callbacks.toArray(new ToolCallback[0]);
    }

    /** Builder of the provider. */
    public static class Builder {

        private final List<Object> toolObjects = new ArrayList<>();

        public Builder toolObjects(Object... objects) {
            toolObjects.addAll(Arrays.asList(objects));
            return this;
        }

        public MethodToolCallbackProvider build() {
            return new MethodToolCallbackProvider(toolObjects);
        }
    }
}
