/*
 * Declares a completion import over manufacturing order entries for one accounting org and cost
 * account, tracked by a progress id and returning a string map.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * The cad app's FactnedOutputService, served by name through the app's service registry.
 */
public interface FactnedOutputService {

    Map<String, String> importCompletion(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, Long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId);
}
