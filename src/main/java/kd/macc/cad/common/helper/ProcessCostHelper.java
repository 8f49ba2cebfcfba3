/*
 * Reads accounting-org calculation switches from the system parameter table through read-only
 * queries and keeps no state between calls. The standard-cost settings are read for a list of orgs
 * in one query, with the three flags of STD_CALC_PARAMS per row. The cost-type variant first turns
 * the cost type into its orgs through CostTypeHelper and then takes the same list path. The
 * process-cost check goes from a cost account to its calculating org, then asks whether any
 * parameter row of that org has processcost on.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Process cost and standard cost calculation settings of accounting orgs, kept on the org-level
 * system parameter rows of the standard cost app (cad_sysparam with appnum "sca" and cost center
 * 0): whether standard costs roll up by process route (stdcalcbyroute), relate materials by
 * product group (relatmatbygroup) and roll up by summary element (itembysubelement).
 */
public class ProcessCostHelper {

    /**
     * The flag names are both the selected fields of the query and the keys of each org's settings
     * map, so adding a name here adds both the column read and the map key.
     */
    private static final String[] STD_CALC_PARAMS = {"stdcalcbyroute", "relatmatbygroup", "itembysubelement"};

    private ProcessCostHelper() {
    }

    /** The standard calculation settings of each of the orgs that has a parameter row, by org id. */
    public static Map<Long, Map<String, Boolean>> getStdCalcParamMap(List<Long> orgIds) {
        // Never null; an org without a matching parameter row is simply absent, so callers must
        // treat a missing key as having no settings.
        Map<Long, Map<String, Boolean>> result = new HashMap<>(8);
        if (CadEmptyUtils.isEmpty(orgIds)) {
            return result;
        }
        QFilter filter = new QFilter("accountorg", "in", orgIds);
        filter.and("appnum", "=", "sca");
        // Cost center 0 selects the org-level row, not the rows kept per cost center.
        filter.and("costcenter", "=", 0L);
        // The selected columns are accountorg followed by the flags, e.g.
        // "accountorg,stdcalcbyroute,relatmatbygroup,itembysubelement".
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam",
                "accountorg," + String.join(",", STD_CALC_PARAMS), filter.toArray())) {
            Map<String, Boolean> params = new HashMap<>(4);
            for (String param : STD_CALC_PARAMS) {
                params.put(param, row.getBoolean(param));
            }
            // putIfAbsent keeps the first row met for an org, so a later row for the same org does
            // not overwrite its settings.
            result.putIfAbsent(row.getLong("accountorg"), params);
        }
        return result;
    }

    /**
     * The standard calculation settings of the accounting orgs actively linked to the cost type, by
     * org id; the asking app (appNum) reads the standard cost app's settings like every caller.
     */
    public static Map<Long, Map<String, Boolean>> getStdCalcParamMap(Long costTypeId, String appNum) {
        // Delegates to the list overload, so a cost type with no linked orgs yields an empty map.
        return getStdCalcParamMap(CostTypeHelper.getOrgByCostType(costTypeId));
    }

    /**
     * Whether process cost is calculated for the cost account: its accounting org (calorg) has
     * process cost on (cad_sysparam org, processcost), as the process cost look-ups of the org read
     * it. False for an unknown cost account.
     */
    public static boolean processCostCalc(Long costAccountId) {
        // A null or empty id returns before any query is made.
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return false;
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calorg",
                new QFilter("id", "=", costAccountId).toArray());
        // A cost account without a calculating org is treated like an unknown one.
        if (costAccount == null || CadEmptyUtils.isEmpty(costAccount.getLong("calorg"))) {
            return false;
        }
        QFilter filter = new QFilter("org", "=", costAccount.getLong("calorg"));
        filter.and("processcost", "=", Boolean.TRUE);
        // exists only asks whether a matching row is there, so several matching rows still give
        // true.
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /** Whether process cost is enabled for the cost account, as {@link #processCostCalc} reads it. */
    public static boolean isEnableProcessCost(Long costAccountId) {
        return processCostCalc(costAccountId);
    }
}
