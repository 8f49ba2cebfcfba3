/*
 * Maps cost centers to the work centers, departments or production orgs they stand for. The three
 * public readers differ only in the source type they pass to one shared query. That query reads
 * the relation rows and drops those outside the collection window. It returns the distinct ids in
 * the order met and, when a report is given, also appends each match to that report's
 * per-cost-center text.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The business objects cost centers stand for (cost center relations, bos_costcentersourcemap):
 * work centers (mpdm_workcentre), departments (bos_adminorg) and production orgs (bos_org), each
 * relation valid from effectdate to expdate (either may be empty). A collection reads them for
 * the cost centers it collects for, within its collection window, and records on its collect
 * report what each cost center stands for.
 */
public class CostCenterHelper {

    private CostCenterHelper() {
    }

    /** The work centers the cost centers stand for within the window. */
    public static List<Long> getWorkCenter(List<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport report) {
        return getSourceData(costCenterIds, "mpdm_workcentre", importScopeDate, report);
    }

    /** The departments the cost centers stand for within the window. */
    public static List<Long> getAdminOrg(List<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport report) {
        return getSourceData(costCenterIds, "bos_adminorg", importScopeDate, report);
    }

    /** The production orgs the cost centers stand for within the window. */
    public static List<Long> getBosOrgs(List<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport report) {
        return getSourceData(costCenterIds, "bos_org", importScopeDate, report);
    }

    /**
     * The objects of the source type the cost centers stand for within the window (relations that
     * end before it or start after it are left out). The report, when given, keeps per cost center
     * the lines "sourcetype:id,id".
     */
    private static List<Long> getSourceData(List<Long> costCenterIds, String sourceType, List<Map<String, Date>> importScopeDate,
                                            CollectReport report) {
        // The linked set drops ids repeated across cost centers and keeps the cost-center order of
        // the query.
        Set<Long> result = new LinkedHashSet<>(16);
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            return new ArrayList<>(result);
        }
        // Only the first window map is used. With no window, both bounds stay null and every
        // relation passes the date test.
        Date start = CadEmptyUtils.isEmpty(importScopeDate) ? null : importScopeDate.get(0).get("start");
        Date end = CadEmptyUtils.isEmpty(importScopeDate) ? null : importScopeDate.get(0).get("end");
        QFilter filter = new QFilter("costcenter", "in", costCenterIds);
        filter.and("entryentity.sourcetype", "=", sourceType);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcentersourcemap",
                "costcenter,entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata,effectdate,expdate",
                filter.toArray(), "costcenter asc")) {
            Date effect = row.getDate("effectdate");
            Date expire = row.getDate("expdate");
            long sourceData = row.getLong("sourcedata");
            // The source type is checked again on each row, and rows with an empty source (0) are
            // skipped. A relation is out when it starts after the window's end or expires before
            // its start. For a window of days 1 to 31, a relation effective from day 15 with no
            // expiry is kept, while one that expired before day 1 is dropped.
            if (!sourceType.equals(row.getString("sourcetype")) || sourceData == 0L
                    || (end != null && effect != null && effect.after(end)) || (start != null && expire != null && expire.before(start))) {
                continue;
            }
            result.add(sourceData);
            if (report != null) {
                // merge appends the new "type:id" line to the cost center's text unless that exact
                // line is already among its newline-separated lines. A relation met twice is
                // therefore recorded once.
                report.getCcRangeMap().merge(row.getLong("costcenter"), sourceType + ":" + sourceData,
                        (old, add) -> Arrays.asList(old.split("\n")).contains(add) ? old : old + "\n" + add);
            }
        }
        return new ArrayList<>(result);
    }
}
