/*
 * Declares allocation of material costs to cost centers for one org, cost account and period, over
 * the given allocation ids.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * The cad app's MatCostcenterAllocService, served by name through the app's service registry.
 */
public interface MatCostcenterAllocService {

    Map<String, Object> matCostcenterAlloc(Long orgId, Long costaccountId, Long periodId, List<Long> allocIds, Map<String, Object> params);
}
