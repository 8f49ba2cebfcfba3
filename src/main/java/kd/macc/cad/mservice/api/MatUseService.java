/*
 * Declares two material use imports: one over an org and a list of org/cost-account maps, the
 * other over manufacturing order entries, cost centers and manufacturing orgs. Both take a
 * progress id.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * The cad app's MatUseService, served by name through the app's service registry.
 */
public interface MatUseService {

    Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> orgCostAccountList, String progressId, String appNum, String entityId);

    Map<String, String> importMatUse(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, Long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String entityId, String progressId);
}
