package kd.macc.pct.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * Stand-in of the project cost app's (macc.pct) service registry: the pct services this
 * app dispatches to, by name, each a stand-in in stubs/.
 */
public class ServiceFactory {

    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("PctMatAllocService", "kd.macc.pct.mservice.PctMatAllocServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            throw new KDBizException(String.format("%s service not found", serviceName));
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, String.format("%s service cannot be created", className));
        }
    }
}
