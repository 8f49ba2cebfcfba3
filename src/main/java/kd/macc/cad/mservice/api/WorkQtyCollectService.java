/*
 * Declares a work quantity import for one org and cost account over the given cost centers and
 * manufacturing orgs, tracked by a progress id.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * The cad app's WorkQtyCollectService, served by name through the app's service registry.
 */
public interface WorkQtyCollectService {

    Map<String, String> importWorkQtyCollect(Long orgId, Long costAccountId, List<Long> costCenters, List<Long> manuOrgIds, String appNum, String progressId);
}
