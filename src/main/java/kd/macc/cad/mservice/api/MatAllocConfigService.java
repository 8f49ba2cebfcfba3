/*
 * Declares a material allocation import for one accounting org, cost account and target entity,
 * tracked by a progress id.
 */
package kd.macc.cad.mservice.api;

import java.util.Map;

/**
 * The cad app's MatAllocConfigService, served by name through the app's service registry.
 */
public interface MatAllocConfigService {

    Map<String, String> importMatAlloc(Long acctOrgId, Long costAccountId, String appNum, String entityId, String progressId);
}
