/*
 * Declares the group cost collection import, which returns message texts keyed by message type.
 */
package kd.macc.cad.mservice;

import java.util.List;
import java.util.Map;

public interface GroupCostAccountImportService {
	
	Map<String, String> importGroupCostAccount(final Long orgId,final Long costAccountId,
			final List<Long> costCenterIds,final List<Long> manuOrgIds,final String entity,final String appNum,final String progressId);
}
