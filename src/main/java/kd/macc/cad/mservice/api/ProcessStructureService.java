/*
 * Declares an import of manufacturing technology data for order entries under one org, cost
 * account and set of cost centers, tracked by a progress id.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * The cad app's ProcessStructureService, served by name through the app's service registry.
 */
public interface ProcessStructureService {

    Map<String, String> importManftech(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long org, Long costAccount, List<Long> costCenters, String appNum, String progressId);
}
