/*
 * Answers profit-center questions with single read-only queries and caches nothing. The two
 * boolean checks put the flag into the filter and use exists. The list read flattens a cost
 * account's profit center entry rows into ids. Every method guards an empty id first and returns
 * false or an empty list without querying.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Profit center accounting of accounting orgs and cost accounts: an org calculates by profit
 * center when its org-level system parameter row (cad_sysparam with cost center 0) has
 * enableprofitcenter on; a cost account is a profit-center cost account when it says so
 * (cal_bd_costaccount isprofitcenter).
 */
public class ProfitCenterHelper {

    private ProfitCenterHelper() {
    }

    /** Whether the accounting org calculates by profit center; false for an empty org. */
    public static boolean isEnableProfitCenter(Long orgId) {
        if (CadEmptyUtils.isEmpty(orgId)) {
            return false;
        }
        QFilter filter = new QFilter("accountorg", "=", orgId);
        // Cost center 0 selects the org-level row; rows kept per cost center are not consulted.
        filter.and("costcenter", "=", 0L);
        // Because the flag is part of the filter, a row with the flag off and no row at all both
        // give false.
        filter.and("enableprofitcenter", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /** Whether the cost account is a profit-center cost account; false for an unknown one. */
    public static boolean isProfitCenterCostAccount(Long costAccountId) {
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", costAccountId);
        filter.and("isprofitcenter", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }

    /**
     * The profit centers the cost account collects for (cal_bd_costaccount entry profitcenterentry,
     * field profitcenter); empty when it names none, or for an empty cost account.
     */
    public static List<Long> getProfitCenterIdsByCostAccount(Long costAccountId) {
        // Created before the guard, so even the empty case returns a mutable, non-null list.
        List<Long> profitCenterIds = new ArrayList<>(8);
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return profitCenterIds;
        }
        // Selecting an entry field returns one row per entry row of the cost account, aliased as
        // profitcenter.
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "profitcenterentry.profitcenter profitcenter",
                new QFilter("id", "=", costAccountId).toArray())) {
            // Rows without a profit center read as 0 and are skipped, so only set ids are
            // collected; a profit center named twice in the entry is added twice.
            if (!CadEmptyUtils.isEmpty(row.getLong("profitcenter"))) {
                profitCenterIds.add(row.getLong("profitcenter"));
            }
        }
        return profitCenterIds;
    }
}
