/*
 * Declares a planned cost calculation over a list of parameter maps that returns a result map.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * The cad app's PlanCostService, served by name through the app's service registry.
 */
public interface PlanCostService {

    Map<String, Object> planCostCalc(List<Map<String, Object>> params);
}
