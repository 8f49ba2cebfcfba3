package kd.macc.cad.mservice.api;

/**
 * The cad app's DiyCostDriverService, served by name through the app's service registry.
 */
public interface DiyCostDriverService {

}
