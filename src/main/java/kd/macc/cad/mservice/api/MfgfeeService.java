/*
 * Declares manufacturing fee imports: an in-system import for an accounting org's cost centers
 * under an OperateOption, and a bill import across a set of cost accounts into a target entity.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;

/**
 * The cad app's MfgfeeService, served by name through the app's service registry.
 */
public interface MfgfeeService {

    Map<String, Object> inSysImport(Long acctOrgId, Long[] costCenterIds, OperateOption option);

    Map<String, String> importMfgBills(Long acctOrg, Set<Long> costAccountSet, List<Long> costCenters, String targetEntity, Map<String, Object> paramMap);
}
