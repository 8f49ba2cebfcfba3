package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the platform's own service registry: the platform services the code reaches, by
 * name or by interface, each a stand-in in stubs/.
 */
public class ServiceFactory {

    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("ILicenseGrayService", "kd.bos.basedata.service.LicenseGrayService");
        SERVICES.put("ICodeRuleService", "kd.bos.coderule.service.CodeRuleServiceImp");
        SERVICES.put("IMessageCenterService", "kd.bos.workflow.message.service.MessageCenterServiceImpl");
    }

    public static Object getService(String name) {
        String className = SERVICES.get(name);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }
}
