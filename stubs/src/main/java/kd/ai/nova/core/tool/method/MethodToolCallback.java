package kd.ai.nova.core.tool.method;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolDefinition;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;

/**
 * Stand-in of the AI library's method tool callback: calls one {@link Tool} method by reflection.
 * The call's JSON arguments are matched to the parameters by name ({@link ToolParam#name()} or the
 * parameter's name) and converted to the parameter types with fastjson; an argument not given is
 * null (a primitive's default). A String result is returned as is, any other as JSON, none as an empty text.
 */
public class MethodToolCallback implements ToolCallback {

    private final Object target;
    private final Method method;
    private final String[] names;
    private final ToolDefinition definition;

    public MethodToolCallback(Object target, Method method) {
        this.target = target;
        this.method = method;
        method.setAccessible(true);
        String[] own = ParameterNames.of(method);
        Class<?>[] types = method.getParameterTypes();
        names = new String[types.length];
        JSONObject properties = new JSONObject(true);
        JSONArray required = new JSONArray();
        for (int i = 0; i < types.length; i++) {
            ToolParam param = method.getParameters()[i].getAnnotation(ToolParam.class);
            names[i] = param != null && !param.name().isEmpty() ? param.name() : own[i];
            JSONObject property = new JSONObject(true);
            property.put("type", jsonType(types[i]));
            if (param != null && !param.description().isEmpty()) {
                property.put("description", param.description());
            }
            properties.put(names[i], property);
            if (param == null || param.required()) {
                required.add(names[i]);
            }
        }
        JSONObject schema = new JSONObject(true);
        schema.put("type", "object");
        schema.put("properties", properties);
        schema.put("required", required);
        Tool tool = method.getAnnotation(Tool.class);
        String name = tool.name().isEmpty() ? method.getName() : tool.name();
        definition = new ToolDefinition(name, tool.description(), schema.toJSONString());
    }

    @Override
    public ToolDefinition getToolDefinition() {
        return definition;
    }

    @Override
    public String call(String toolInput) {
        JSONObject input = toolInput == null || toolInput.trim().isEmpty()
                ? new JSONObject() : JSON.parseObject(toolInput);
        Type[] types = method.getGenericParameterTypes();
        Class<?>[] classes = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = input.get(names[i]) == null
                    ? (classes[i].isPrimitive() ? Array.get(Array.newInstance(classes[i], 1), 0) : null)
                    : input.getObject(names[i], types[i]);
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(definition.getName() + ": " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return result == null ? "" : result instanceof String ? (String) result : JSON.toJSONString(result);
    }

    private static String jsonType(Class<?> type) {
        if (type == String.class || type == Character.class || type == char.class) {
            return "string";
        }
        if (type == Boolean.class || type == boolean.class) {
            return "boolean";
        }
        if (Number.class.isAssignableFrom(type) || type.isPrimitive()) {
            return "number";
        }
        return type.isArray() || Collection.class.isAssignableFrom(type) ? "array" : "object";
    }
}
