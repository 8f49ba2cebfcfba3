package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

/**
 * Stand-in of the platform's service dispatcher. A business service is found in its app's registry
 * {@code kd.<cloud>.<app>.servicehelper.ServiceFactory.getService(name)}; a platform service in the
 * platform's registry {@link kd.bos.service.ServiceFactory}. The method is called with the
 * arguments as they are.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String factory = "kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory";
        Object service;
        try {
            service = Class.forName(factory).getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new KDBizException("No service registry for app " + cloudId + "." + appId);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
        return invoke(service, serviceName, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(kd.bos.service.ServiceFactory.getService(serviceName), serviceName, methodName, args);
    }

    public static Object invoke(Object service, String serviceName, String methodName, Object... args) {
        if (service == null) {
            throw new KDBizException("Service not found: " + serviceName);
        }
        Object[] params = args == null ? new Object[0] : args;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                try {
                    return method.invoke(service, params);
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e, e.getMessage());
                } catch (InvocationTargetException e) {
                    throw rethrow(e);
                }
            }
        }
        throw new KDBizException("Method not found: " + serviceName + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        return Object.class;
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new KDBizException(cause, String.valueOf(cause.getMessage()));
    }
}
