/*
 * Declares a task info lookup for an org and the first day of a month.
 */
package kd.macc.cad.mservice.api;

import java.util.Date;
import java.util.Map;

/**
 * The cad app's TaskStartInfoService, served by name through the app's service registry.
 */
public interface TaskStartInfoService {

    Map<String, Object> getTaskInfo(Long orgId, Date monthFirstDay, Map<String,Object> paramMap);
}
