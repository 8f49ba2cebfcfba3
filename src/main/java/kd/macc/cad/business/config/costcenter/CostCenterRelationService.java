/*
 * Reads the cost center relations of the given cost centers and groups them by source type and
 * source object. Relations that fall wholly outside the collection's import date window are
 * dropped. The engine then resolves a source row's org, department or work center to a cost center
 * through these groups.
 */
package kd.macc.cad.business.config.costcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The cost center relations (bos_costcentersourcemap): each cost center stands for business
 * objects of source types such as production orgs (bos_org), departments (bos_adminorg) or work
 * centers, each relation valid from effectdate to expdate (either may be empty). The collections
 * turn a source bill's production org, department or work center into the cost center through
 * them.
 */
public class CostCenterRelationService {

    /**
     * The relations of the cost centers valid in the collection window, keyed
     * "sourcetype@sourcedata" (the source type alone when the relation names no object, i.e.
     * stands for all objects of the type). Each value lists rows "costcenter", "sourcetype",
     * "sourcedata", "effectdate", "expdate".
     */
    public Map<String, List<DynamicObject>> getCostCenterSourceDataMap(Long[] costCenterIds, List<Map<String, Date>> importScopeDate) {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>(16);
        // With no cost centers the result is an empty map, and no query runs.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            return result;
        }
        QFilter filter = new QFilter("costcenter", "in", Arrays.asList(costCenterIds));
        Date start = null;
        Date end = null;
        // Only the first window of the list is used. Without one, start and end stay null and no
        // relation is dropped by date.
        if (!CadEmptyUtils.isEmpty(importScopeDate)) {
            start = importScopeDate.get(0).get("start");
            end = importScopeDate.get(0).get("end");
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_costcentersourcemap",
                "costcenter,entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata,effectdate,expdate",
                filter.toArray(), "costcenter asc")) {
            String sourceType = row.getString("sourcetype");
            // The query returns one row per entry of a relation, so one relation can land under
            // several keys. Entry rows without a source type are skipped.
            if (CadEmptyUtils.isEmpty(sourceType)) {
                continue;
            }
            // Relations that end before the window or start after it are left out.
            Date effect = row.getDate("effectdate");
            Date expire = row.getDate("expdate");
            // An empty effect or expiry date never excludes a relation. Because after and before
            // are strict, a relation expiring exactly on the window start, or starting exactly on
            // its end, is kept.
            if ((end != null && effect != null && effect.after(end)) || (start != null && expire != null && expire.before(start))) {
                continue;
            }
            long sourceData = row.getLong("sourcedata");
            // Example: source type bos_org with sourcedata 100 is keyed "bos_org@100", while
            // sourcedata 0 gives just "bos_org".
            String key = sourceData == 0L ? sourceType : sourceType + "@" + sourceData;
            result.computeIfAbsent(key, k -> new ArrayList<>(2)).add(row);
        }
        return result;
    }
}
