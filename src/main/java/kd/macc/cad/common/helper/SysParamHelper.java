/*
 * Supplies the settings a collection run reads before it takes source bills. getImportTimeScope
 * resolves the cost account, either the one given or the org's main one via getMainCostAccount. It
 * takes that account's current period through getPctImportScopeDate, widens it to whole days and
 * turns it into an inclusive date filter, failing when there is no window. The other methods read
 * the org-level cad_sysparam row of an app, always filtering on accountorg, appnum and cost center
 * 0. They answer whether dates take effect by time and which business ids a source-to-target
 * collection leaves out.
 */
package kd.macc.cad.common.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * The collection parameters of an accounting org: the time window a collection run takes source
 * bills from (the current period of the cost account, from its first day to the end of its last
 * day) and the org-level system parameter row (cad_sysparam with cost center 0).
 */
public class SysParamHelper {

    private SysParamHelper() {
    }

    /**
     * The collection window of the org as a list of one map with "start" and "end": the current
     * period of the cost account, or of the org's main enabled cost account when none is given
     * (0 or null). Empty when there is no cost account or no current period.
     */
    public static List<Map<String, Date>> getImportScopeDate(Long orgId, Long costAccountId, String appNum) {
        // The org is consulted only when no cost account is given.
        Long costAccount = CadEmptyUtils.isEmpty(costAccountId) ? getMainCostAccount(orgId) : costAccountId;
        return getPctImportScopeDate(costAccount);
    }

    /**
     * The collection window of a cost account (the project cost app names the cost account
     * directly): its current period as one map with "start" and "end"; empty when it has none.
     */
    public static List<Map<String, Date>> getPctImportScopeDate(Long costAccountId) {
        // Capacity 1: the list holds at most one window.
        List<Map<String, Date>> scope = new ArrayList<>(1);
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return scope;
        }
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        // A period missing either date yields no window, which getImportTimeScope turns into an
        // error.
        if (period == null || period.getDate("begindate") == null || period.getDate("enddate") == null) {
            return scope;
        }
        Map<String, Date> window = new HashMap<>(2);
        // Day start and day end make the window cover whole days: a period from the 1st to the
        // 30th runs from the first moment of the 1st to the last moment of the 30th.
        window.put("start", DateUtils.getDayStartTime(period.getDate("begindate")));
        window.put("end", DateUtils.getDayEndTime(period.getDate("enddate")));
        scope.add(window);
        return scope;
    }

    /**
     * The filter that keeps the date field inside the collection window (both ends included).
     * The report, when given, records the window as "yyyy-MM-dd～yyyy-MM-dd". Without a window
     * the run cannot go on, and a KDBizException says so.
     */
    public static QFilter getImportTimeScope(Long orgId, Long costAccountId, String dateField, String appNum,
                                             CollectReport report) {
        List<Map<String, Date>> scope = getImportScopeDate(orgId, costAccountId, appNum);
        if (scope.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("核算组织的成本账簿没有当前期间，无法确定归集时间范围。",
                    "SysParamHelper_0", "macc-cad-common"));
        }
        Date start = scope.get(0).get("start");
        Date end = scope.get(0).get("end");
        if (report != null) {
            // A fresh SimpleDateFormat per call, as that class is not thread-safe; it formats in
            // the JVM's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            report.setDateRange(format.format(start).concat("～").concat(format.format(end)));
        }
        // Both bounds are inclusive, matching the day-end time the window carries.
        return new QFilter(dateField, ">=", start).and(new QFilter(dateField, "<=", end));
    }

    /** The org-level system parameter row of the org and app; null when there is none. */
    public static DynamicObject getSysParamDynamicObject(Long orgId, Long costAccountId, String appNum) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("appnum", "=", appNum);
        // Cost center 0 selects the org-level row rather than a cost-center row.
        filter.and("costcenter", "=", 0L);
        return QueryServiceHelper.queryOne("cad_sysparam", "id,accountorg,costcenter,appnum", filter.toArray());
    }

    /**
     * Whether the org's system parameter of the app turns on the effect-by-time rule
     * (enableeffect on the org-level cad_sysparam row): the bills that keep effect dates (such as
     * the entity asking, e.g. sca_diycostdriver) then take effect by date and a collection run
     * keeps the earlier ones instead of replacing them. Off when there is no such row.
     */
    public static boolean getEnableEffectByOrg(Long orgId, String appNum, String entity) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("appnum", "=", appNum);
        filter.and("costcenter", "=", 0L);
        filter.and("enableeffect", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /**
     * The ids the org's parameter (org-level cad_sysparam of the app) sets aside from collecting
     * the source entity into the target entity: its business settings (bizsettingentry with
     * targetbill and sourcebill) list them under the paths given (comma-separated, e.g.
     * "bizsettingentry.biztype.fbasedataid.id"); each path gets its set, empty when none.
     */
    public static Map<String, Set<Long>> getNotNeedCollectBillBizIdsMap(Long orgId, String targetEntity, String sourceEntity,
                                                                     String fields, String appNum) {
        Map<String, Set<Long>> result = new HashMap<>(4);
        // Every requested path gets an entry up front, so callers can read any path without a null
        // check even when no row matches.
        for (String field : fields.split(",")) {
            result.put(field, new HashSet<>(8));
        }
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("appnum", "=", appNum);
        filter.and("costcenter", "=", 0L);
        // Filtering on entry fields returns one row per matching business-setting entry; the
        // select list is the paths themselves.
        filter.and("bizsettingentry.targetbill", "=", targetEntity);
        filter.and("bizsettingentry.sourcebill", "=", sourceEntity);
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", fields, filter.toArray())) {
            for (Map.Entry<String, Set<Long>> field : result.entrySet()) {
                // 0 marks an empty value and is not collected; the sets absorb duplicates across
                // rows.
                long id = row.getLong(field.getKey());
                if (id != 0L) {
                    field.getValue().add(id);
                }
            }
        }
        return result;
    }

    /** The ids under the one path given that the org's parameter sets aside (see getNotNeedCollectBillBizIdsMap). */
    public static Set<Long> getNotNeedCollectBillBizIds(Long orgId, String targetEntity, String sourceEntity, String field,
                                                        String appNum) {
        // The single path is passed as the comma list, so it must not itself contain a comma.
        return getNotNeedCollectBillBizIdsMap(orgId, targetEntity, sourceEntity, field, appNum).get(field);
    }

    /** The org's main enabled cost account, else its first enabled one; null when it has none. */
    private static Long getMainCostAccount(Long orgId) {
        QFilter filter = new QFilter("calorg", "=", orgId).and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,ismainaccount",
                filter.toArray(), "id asc");
        Long costAccount = null;
        for (DynamicObject row : costAccounts) {
            // The first enabled account is the fallback, and a main account overrides it and ends
            // the scan. Ids 3, 5 (main), 8 give 5; ids 3 and 8 with no main account give 3.
            if (costAccount == null || row.getBoolean("ismainaccount")) {
                costAccount = row.getLong("id");
            }
            if (row.getBoolean("ismainaccount")) {
                break;
            }
        }
        return costAccount;
    }
}
