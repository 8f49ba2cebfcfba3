/*
 * Provides cost-object helpers for the collections: a dimension string per cost calc dimension, a
 * check for non-order calc methods per org, and two entry points that ask the cad app's
 * CostObjectService to import cost objects. Both entry points end in importCostObject, which makes
 * the remote call and turns a non-success answer into a tip on the given report rather than an
 * exception.
 */
package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost objects as the other collections need them: the dimension each cost calc dimension
 * (cad_costcalcdimension) stands for, and the cost objects made before collecting into them,
 * through this app's cost object collection (macc.cad CostObjectService.importCostObject).
 */
public class CostObjectService {

    private CostObjectService() {
    }

    /**
     * Each cost calc dimension's dimension string: its calc rule (calcrule) followed by the field
     * of each entry row (entryentity.field), each field followed by a comma.
     */
    public static Map<Long, String> getDimensionAndRuleMap() {
        Map<Long, String> result = new HashMap<>(16);
        // The query returns one row per dimension entry row, and rows that share an id are folded
        // into a single string.
        for (DynamicObject row : QueryServiceHelper.query("cad_costcalcdimension", "id,calcrule,entryentity.field field", null, "id asc")) {
            long id = row.getLong("id");
            // The first row of an id seeds the string with calcrule, or "" when it is null, and
            // later rows append to it; calcrule R with fields material then bom gives
            // "Rmaterial,bom,".
            String dimension = result.containsKey(id) ? result.get(id)
                    : (row.getString("calcrule") == null ? "" : row.getString("calcrule"));
            // A row with an empty field adds nothing, so the string keeps just what it already
            // holds.
            if (!CadEmptyUtils.isEmpty(row.getString("field"))) {
                dimension = dimension.concat(row.getString("field")).concat(",");
            }
            result.put(id, dimension);
        }
        return result;
    }

    /**
     * Whether the org has cost centers of a calc method other than the order method (RO) among
     * the cost centers grouped by calc method (keys org id followed by the calc method).
     */
    public static boolean containNotOrderTypeRule(Long orgId, Map<String, List<Long>> costCenterByRules) {
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            return false;
        }
        // For org 100, the key "100" followed by the RO value is skipped, and any other key
        // starting with "100" that has a non-empty list gives true.
        String prefix = String.valueOf(orgId);
        for (Map.Entry<String, List<Long>> group : costCenterByRules.entrySet()) {
            if (group.getKey().startsWith(prefix) && !group.getKey().equals(prefix + CostObjectEnum.BIZTYPE_RO.getValue())
                    && !CadEmptyUtils.isEmpty(group.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the org's cost objects (of the order entries when given) before a collection that
     * needs them; what stops it is kept as a tip on the collection's report.
     */
    public static void generateCostObject(Long orgId, Long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                          List<Long> mftOrderEntryIds, String appNum, CollectReport collectReport) {
        importCostObject(orgId, costAccountId, costCenterIds, manuOrgIds, mftOrderEntryIds, appNum, collectReport);
    }

    /**
     * Collects the cost objects of the order entries a collection reads (when there are any)
     * before collecting into them; what stops it is kept as a tip on the collection's report.
     */
    public static void autoGenerateCostobject(Long orgId, Long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                              CollectReport collectReport, String appNum, Set<Long> mftOrderEntryIds) {
        // An empty set skips the remote call entirely, while generateCostObject calls it with
        // whatever list it is given.
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            return;
        }
        // The set is copied into a list to fit importCostObject's parameter type.
        importCostObject(orgId, costAccountId, costCenterIds, manuOrgIds, new ArrayList<>(mftOrderEntryIds), appNum, collectReport);
    }

    @SuppressWarnings("unchecked")
    private static void importCostObject(Long orgId, Long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                         List<Long> mftOrderEntryIds, String appNum, CollectReport collectReport) {
        // Arguments are passed in the remote method's order, with the first and last as null, and
        // the answer is cast unchecked to a string map read for "type" and "msg".
        Map<String, String> answer = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "CostObjectService",
                "importCostObject", null, mftOrderEntryIds, orgId, costAccountId, costCenterIds, manuOrgIds, appNum, null);
        // A tip is logged only when there is a report, a non-success type and a message, so a
        // success or a missing msg leaves the report unchanged.
        if (collectReport != null && answer != null && !"success".equals(answer.get("type")) && answer.get("msg") != null) {
            collectReport.logTip(ResManager.loadKDString("生成成本核算对象", "CostObjectService_0", "macc-cad-business"), answer.get("msg"));
        }
    }
}
