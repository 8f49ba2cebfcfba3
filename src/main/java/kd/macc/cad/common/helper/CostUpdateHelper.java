/*
 * Collects the cost accounts of a cost type's active org links, in link order and each once, then
 * maps them to their current periods through PeriodHelper.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost accounts and periods of cost update bills: a cost type is used by the cost accounts of its
 * active org links (cal_bd_costtypeorg), and an update lands in their current periods.
 */
public class CostUpdateHelper {

    private CostUpdateHelper() {
    }

    /** The cost account of the cost type's first active org link; null when it has none. */
    public static Long getCostAccountByCostType(Long costTypeId) {
        Set<Long> costAccounts = getCostAccounts(costTypeId);
        // The set keeps link order, so this is the account of the lowest link id.
        return costAccounts.isEmpty() ? null : costAccounts.iterator().next();
    }

    /** The current periods of the cost accounts that use the cost type, in link order. */
    public static List<Long> getPeriodIds(Long costTypeId) {
        Set<Long> costAccounts = getCostAccounts(costTypeId);
        Map<Long, Long> currentPeriods = PeriodHelper.getAccountCurrentPeriod(costAccounts);
        Set<Long> periodIds = new LinkedHashSet<>(4);
        for (Long costAccount : costAccounts) {
            // Accounts with no current period are skipped. The set keeps a period shared by
            // several accounts only once.
            if (currentPeriods.containsKey(costAccount)) {
                periodIds.add(currentPeriods.get(costAccount));
            }
        }
        return new ArrayList<>(periodIds);
    }

    private static Set<Long> getCostAccounts(Long costTypeId) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("bizstatus", "=", "1");
        Set<Long> costAccounts = new LinkedHashSet<>(4);
        for (DynamicObject link : QueryServiceHelper.query("cal_bd_costtypeorg", "costaccount", filter.toArray(), "id asc")) {
            // Links without a cost account (0) are ignored, so they never yield a 0 account or
            // period.
            if (link.getLong("costaccount") != 0L) {
                costAccounts.add(link.getLong("costaccount"));
            }
        }
        return costAccounts;
    }
}
