/*
 * Resolves a service name to one shared instance of its class. The static table maps names to
 * class names, getService looks the name up, and the instance is created by reflection on first
 * use and then cached by class name for every later call.
 */
package kd.macc.cad.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * The cad app's service registry: every service this app offers, by the name other apps and the
 * platform dispatch to, with the class that implements it.
 */
public class ServiceFactory {

    /**
     * Filled once in the static block and only read afterwards, which is why a plain HashMap
     * suffices next to the concurrent cache.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    /**
     * Keyed by class name, so names that point at one class share one instance; computeIfAbsent on
     * a ConcurrentHashMap creates each instance once even when callers race.
     */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        SERVICE_MAP.put("BaseInfoService", "kd.macc.cad.mservice.BaseInfoServiceImpl");
        SERVICE_MAP.put("CostObjectService", "kd.macc.cad.mservice.CostObjectServiceImpl");
        SERVICE_MAP.put("DiyCostDriverService", "kd.macc.cad.mservice.DiyCostDriverServiceImpl");
        SERVICE_MAP.put("FactnedOutputService", "kd.macc.cad.mservice.FactnedOutPutServiceImpl");
        SERVICE_MAP.put("MatAllocConfigService", "kd.macc.cad.mservice.MatAllocConfigServiceImpl");
        SERVICE_MAP.put("MatCostInfoPriceService", "kd.macc.cad.mservice.MatCostInfoPriceServiceImpl");
        SERVICE_MAP.put("MatCostcenterAllocService", "kd.macc.cad.mservice.MatCostcenterAllocServiceImpl");
        SERVICE_MAP.put("MatUseService", "kd.macc.cad.mservice.MatUseServiceImpl");
        SERVICE_MAP.put("MfgfeeService", "kd.macc.cad.mservice.MfgFeeServiceImpl");
        SERVICE_MAP.put("PlanCostService", "kd.macc.cad.mservice.PlanCostServiceImpl");
        SERVICE_MAP.put("PlanResourceService", "kd.macc.cad.mservice.PlanResourceServiceImpl");
        SERVICE_MAP.put("PlannedOutputService", "kd.macc.cad.mservice.PlannedOutputServiceImpl");
        SERVICE_MAP.put("ProcessStructureService", "kd.macc.cad.mservice.ProcessStructureServiceImpl");
        SERVICE_MAP.put("ResourceUseService", "kd.macc.cad.mservice.ResourceUseServiceImpl");
        SERVICE_MAP.put("StdCostService", "kd.macc.cad.mservice.StdCostServiceImpl");
        SERVICE_MAP.put("SubElementAndMatService", "kd.macc.cad.mservice.SubElementAndMatServiceImpl");
        SERVICE_MAP.put("SubElementPriceService", "kd.macc.cad.mservice.SubElementPriceServiceImpl");
        SERVICE_MAP.put("TaskStartInfoService", "kd.macc.cad.mservice.TaskStartInfoServiceImpl");
        SERVICE_MAP.put("WorkQtyCollectService", "kd.macc.cad.mservice.WorkQtyCollectServiceImpl");
        SERVICE_MAP.put("GroupCostAccountImportService", "kd.macc.cad.mservice.GroupCostAccountImportServiceImpl");
        SERVICE_MAP.put("MaccFrmService", "kd.macc.cad.mservice.MaccFrmService");
        SERVICE_MAP.put("AiCalcService", "kd.macc.cad.mservice.ai.AiCalcServiceImpl");
    }

    /**
     * Example: "WorkQtyCollectService" gives a WorkQtyCollectServiceImpl on the first call and
     * that same object on every later call.
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name fails at once with KDBizException, before any class is loaded.
        if (className == null) {
            throw new KDBizException(String.format("%s service not found", serviceName));
        }
        return INSTANCES.computeIfAbsent(className, ServiceFactory::create);
    }

    /**
     * Needs a no-argument constructor the factory can reach. Any reflective failure, such as a
     * missing class or constructor, is rethrown as KDBizException with its cause kept, and
     * computeIfAbsent then stores nothing, so the next call tries again.
     */
    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, String.format("%s service cannot be created", className));
        }
    }
}
