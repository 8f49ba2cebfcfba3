/*
 * Looks up accounting periods for cost accounts: the period holding a date, the current period,
 * the span of several periods and the next period. Lookups by date stay within one period type,
 * taken from the cost account's policy or the given period, and order by begindate to pick the
 * earliest match. getCurrentPeriod gets the id through getAccountCurrentPeriod, then loads the
 * period row.
 */
package kd.macc.cad.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Accounting periods (bd_period, each of a period type and spanning begindate to enddate) of cost
 * accounts: a cost account (cal_bd_costaccount) counts in the period type of its accounting
 * policy, and its current period is kept in the system control (cal_sysctrlentity, one entry per
 * cost account).
 */
public class PeriodHelper {

    private static final String PERIOD = "bd_period";

    /**
     * The fields of a whole period row, as returned by getPeriodByDate, getCurrentPeriod and
     * getNextPeriodId.
     */
    private static final String PERIOD_FIELDS = "id,number,name,periodyear,periodnumber,begindate,enddate,periodtype";

    private PeriodHelper() {
    }

    /**
     * The period of the cost account's period type that holds the date's day; null when the
     * date is null, the cost account is unknown or no period holds it.
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        if (date == null || costAccountId == null) {
            return null;
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.periodtype periodtype", new QFilter("id", "=", costAccountId).toArray());
        if (costAccount == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", costAccount.getLong("periodtype"));
        // begindate is compared with the full date but enddate with that day's start. So a time
        // late on a period's last day still falls in the period when enddate is stored at
        // midnight.
        filter.and("begindate", "<=", date);
        filter.and("enddate", ">=", DateUtils.getDayStartTime(date));
        // Limit 1 in begindate order gives the earliest period when periods overlap.
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, PERIOD_FIELDS, filter.toArray(), "begindate asc", 1);
        return periods.isEmpty() ? null : periods.get(0);
    }

    /** The current period of the cost account; null when it has none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        Long periodId = getAccountCurrentPeriod(Collections.singleton(costAccountId)).get(costAccountId);
        // A cost account missing from the control entries gives null here and returns without a
        // second query.
        if (periodId == null || periodId == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(PERIOD, PERIOD_FIELDS, new QFilter("id", "=", periodId).toArray());
    }

    /** The current period id of each of the cost accounts that has one. */
    public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIds) {
        // costAccountIds must not be null, since its size sizes the map before the query.
        Map<Long, Long> result = new HashMap<>(costAccountIds.size());
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount costaccount,entry.currentperiod currentperiod",
                new QFilter("entry.costaccount", "in", costAccountIds).toArray());
        for (DynamicObject row : rows) {
            long periodId = row.getLong("currentperiod");
            // Entries without a current period are left out. If one account has several entries,
            // the last one read wins.
            if (periodId != 0L) {
                result.put(row.getLong("costaccount"), periodId);
            }
        }
        return result;
    }

    /**
     * The span the periods cover together: the earliest "begindate" and the latest "enddate";
     * empty when none of the periods exists.
     */
    public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
        Map<String, Date> result = new HashMap<>(2);
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, "begindate,enddate",
                new QFilter("id", "in", periodIds).toArray());
        for (DynamicObject period : periods) {
            Date begin = period.getDate("begindate");
            Date end = period.getDate("enddate");
            // Null dates are skipped, and order does not matter: periods spanning days 1–31 and
            // 32–59 give begin day 1 and end day 59 either way.
            if (begin != null && (result.get("begindate") == null || begin.before(result.get("begindate")))) {
                result.put("begindate", begin);
            }
            if (end != null && (result.get("enddate") == null || end.after(result.get("enddate")))) {
                result.put("enddate", end);
            }
        }
        return result;
    }

    /** The id of the period of the same type that follows the period; null when there is none. */
    public static Long getNextPeriodId(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne(PERIOD, PERIOD_FIELDS, new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        // The next period is the earliest of the same type that starts after this one ends. A gap
        // is jumped over, and an overlapping period is never taken as next.
        filter.and("begindate", ">", period.getDate("enddate"));
        DynamicObjectCollection next = QueryServiceHelper.query(PERIOD, "id", filter.toArray(), "begindate asc", 1);
        return next.isEmpty() ? null : next.get(0).getLong("id");
    }
}
