/*
 * Declares one operation: closing cost objects for a cost account and period.
 */
package kd.macc.cad.mservice.api;

/**
 * The cad app's CostObjectService, served by name through the app's service registry.
 */
public interface CostObjectService {

    void closeCostObject(Long costAccountId, Long periodId);
}
