package kd.macc.cad.mservice.api;

/**
 * The cad app's PlanResourceService, served by name through the app's service registry.
 */
public interface PlanResourceService {

}
