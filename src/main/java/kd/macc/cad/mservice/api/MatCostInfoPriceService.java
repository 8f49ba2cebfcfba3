/*
 * Declares material cost lookups: costs for parameter maps under an org and cost account, and a
 * dimension string per material id under a cost type.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * The cad app's MatCostInfoPriceService, served by name through the app's service registry.
 */
public interface MatCostInfoPriceService {

    Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long org, Long costAccount, String datatype, String appId);

    Map<Long, String> getMaterialDimension(Long costType, List<Long> materialIds);
}
