package kd.macc.cad.mservice.api;

/**
 * The cad app's PlannedOutputService, served by name through the app's service registry.
 */
public interface PlannedOutputService {

}
