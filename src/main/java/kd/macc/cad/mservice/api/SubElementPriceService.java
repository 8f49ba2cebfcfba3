/*
 * Declares a lookup of sub-element prices, as rows of maps, for a material, version and auxiliary
 * property under a cost type.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * The cad app's SubElementPriceService, served by name through the app's service registry.
 */
public interface SubElementPriceService {

    List<Map<String, Object>> getSubElementPrice(Long costTypeId, Long matId, Long matVersion, Long auxpty);
}
