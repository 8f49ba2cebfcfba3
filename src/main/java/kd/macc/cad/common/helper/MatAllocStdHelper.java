/*
 * getMatAllocStdMap reads the standard rows once into a map keyed by an "@"-joined id path, and
 * getMatAllocStdCostDriver probes that map from the full key toward keys with trailing parts set
 * to 0. Both use getKey, so their key layouts always agree. The map's last key part is always 0,
 * so a lookup finds something only when otherId is 0 or null.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Material allocation standards (sca_matallocstd): for an accounting org and app (and a cost
 * account, or none), rows (entryentity) naming the cost driver (costdriver) and allocation
 * dimension (allocdim, a field of the allocation bill) that public material cost is shared by,
 * for a production org, cost center, material, material version and auxiliary property — each
 * empty on a row meaning any.
 */
public class MatAllocStdHelper {

    private static final String MAT_ALLOC_STD = "sca_matallocstd";

    private MatAllocStdHelper() {
    }

    /**
     * The enabled standards of the org and app for the cost account (or none), and of the cost
     * centers when given: keyed "org@manuorg@costcenter@material@matversion@auxpty@0" (0 for an
     * empty part), each "costdriverId@allocdim". The allocation dimensions found are added to
     * allocDimSet.
     */
    public static Map<String, String> getMatAllocStdMap(Long orgId, Long costAccountId, String appNum, Set<Long> costCenterIds,
                                                        Set<String> allocDimSet) {
        Map<String, String> result = new HashMap<>(16);
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appNum);
        filter.and("enable", "=", Boolean.TRUE);
        // With a cost account, standards of that account and standards with no account (0 or null)
        // both load. Without one, standards of every account load.
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            filter.and(new QFilter("costaccount", "in", new Long[]{0L, costAccountId}).or("costaccount", "is null", null));
        }
        String selector = "id,entryentity.manuorg,entryentity.costcenter,entryentity.material,entryentity.matversion,"
                + "entryentity.auxpty,entryentity.costdriver,entryentity.allocdim";
        // Ordered by id, so with putIfAbsent below the lowest-id standard wins when two rows give
        // the same key.
        for (DynamicObject std : BusinessDataServiceHelper.load(MAT_ALLOC_STD, selector, filter.toArray(), "id asc")) {
            for (DynamicObject row : std.getDynamicObjectCollection("entryentity")) {
                Long costCenter = CostCenterAllocHelper.getLongValue(row, "costcenter");
                // A row cost center of 0 means any and always passes, and null costCenterIds keeps
                // every row. A skipped row adds nothing to allocDimSet.
                if (costCenterIds != null && costCenter != 0L && !costCenterIds.contains(costCenter)) {
                    continue;
                }
                String allocDim = row.getString("allocdim");
                if (!CadEmptyUtils.isEmpty(allocDim)) {
                    allocDimSet.add(allocDim);
                }
                String key = getKey(orgId, CostCenterAllocHelper.getLongValue(row, "manuorg"), costCenter,
                        CostCenterAllocHelper.getLongValue(row, "material"), CostCenterAllocHelper.getLongValue(row, "matversion"),
                        CostCenterAllocHelper.getLongValue(row, "auxpty"), 0L);
                // A null allocDim becomes empty text, so the value always holds the separator:
                // driver 5 with no dimension gives "5@".
                result.putIfAbsent(key, CostCenterAllocHelper.getLongValue(row, "costdriver") + "@" + (allocDim == null ? "" : allocDim));
            }
        }
        return result;
    }

    /**
     * The "costdriverId@allocdim" of the most specific standard of the map that fits: the exact
     * key first, then with the auxiliary property, the version, the material, the cost center and
     * the production org left open in turn. Null when none fits.
     */
    public static String getMatAllocStdCostDriver(Long orgId, Long manuOrgId, Long costCenterId, Long materialId, Long matVersionId,
                                                  Long auxptyId, Long otherId, Map<String, String> matAllocStdMap) {
        Long[] parts = {manuOrgId, costCenterId, materialId, matVersionId, auxptyId};
        // With all five parts set, open=5 tries the exact key, open=4 zeroes auxpty, open=3 also
        // matversion, and so on down to open=0, the org-wide key. Only trailing parts are opened,
        // so a standard with a material but no cost center is never found when a cost center is
        // passed.
        for (int open = parts.length; open >= 0; open--) {
            Long[] tried = parts.clone();
            for (int i = open; i < parts.length; i++) {
                tried[i] = 0L;
            }
            String value = matAllocStdMap.get(getKey(orgId, tried[0], tried[1], tried[2], tried[3], tried[4], otherId));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static String getKey(Long orgId, Long manuOrgId, Long costCenterId, Long materialId, Long matVersionId, Long auxptyId,
                                 Long otherId) {
        // Null parts print as 0, so null and 0 give the same key, while orgId is written as it is.
        return orgId + "@" + zero(manuOrgId) + "@" + zero(costCenterId) + "@" + zero(materialId) + "@" + zero(matVersionId)
                + "@" + zero(auxptyId) + "@" + zero(otherId);
    }

    private static long zero(Long id) {
        return id == null ? 0L : id;
    }
}
