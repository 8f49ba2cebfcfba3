/*
 * Answers base-info lookups for an org, and yes/no checks over lists of work center and
 * manufacturing org ids, all as string-keyed maps.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * The cad app's BaseInfoService, served by name through the app's service registry.
 */
public interface BaseInfoService {

    Map<String, Object> getBaseInfo(Long orgId, Map<String, Object> paramMap);

    Map<String, Object> isWorkCenterRef(List<Long> workCenterIds);

    Map<String, Object> isStartProcessCost(List<Long> manuOrgIds);
}
