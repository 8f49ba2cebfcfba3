package kd.scmc.ism.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * Stand-in of the internal settlement app's (scmc.ism) service registry: the ism services this
 * app dispatches to, by name, each a stand-in in stubs/.
 */
public class ServiceFactory {

    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("ProfitCenterGetPriceService", "kd.scmc.ism.mservice.ProfitCenterGetPriceServiceImpl");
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
