/*
 * Supplies the pieces of the financial close of cost objects. A filter builder and a lookup find
 * cost objects from source bill rows, and a query lists the cost objects calculated in a period.
 * Two checks name the cost objects that must stay open, and updateFiClose sets or clears the close
 * flag. A caller narrows its candidates with the two validate methods and passes the rest to
 * updateFiClose. The methods share no state, and each runs its own queries.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The financial close of cost objects (cad_costobject ficlose, with the date in ficlosedate): a
 * cost object is closed once the period its costs were calculated in (calculation results
 * sca_calcresult: costaccount, period, costobject, wipqty) is carried over, unless its source
 * order row is still open (treeentryentity.bizstatus not "C" on the source entity) or it still
 * holds work in process (wipqty) at the period's end. Cost objects are found by their source
 * bill rows (probill of srcbilltype).
 */
public class CostObjectFiCloseHelper {

    private static final String COST_OBJECT = "cad_costobject";

    private static final String CALC_RESULT = "sca_calcresult";

    private CostObjectFiCloseHelper() {
    }

    /**
     * The filters of the cost objects of the source bill rows of the bill type, closed or open
     * when close is given.
     */
    public static List<QFilter> getCostObjectFilterBySrcBill(List<Long> entryIds, String billType, Boolean close) {
        List<QFilter> filters = new ArrayList<>(3);
        // The row-id condition is built by InFilterHelper with a batch size of 1000 rather than as
        // a plain in-clause.
        filters.add(InFilterHelper.getQFilterByBachSize("probill", entryIds, "in", 1000));
        filters.add(new QFilter("srcbilltype", "=", billType));
        // A null close leaves the close state out of the filter, so both closed and open cost
        // objects match.
        if (close != null) {
            filters.add(new QFilter("ficlose", "=", close));
        }
        return filters;
    }

    /** The cost objects matching the filters by source row (probill), in id order. */
    public static Map<Long, List<Long>> getCostObjectBySrcBill(List<QFilter> filters, int size) {
        // The size is only a capacity hint, never below 4. Because rows arrive in id order, each
        // source row's list holds its cost object ids in ascending order.
        Map<Long, List<Long>> result = new HashMap<>(Math.max(size, 4));
        for (DynamicObject row : QueryServiceHelper.query(COST_OBJECT, "id,probill", filters.toArray(new QFilter[0]), "id asc")) {
            result.computeIfAbsent(row.getLong("probill"), k -> new ArrayList<>(2)).add(row.getLong("id"));
        }
        return result;
    }

    /** The cost objects with calculation results of the cost account in the period. */
    public static Set<Long> getCostObjectIdByCalcResult(Long costAccountId, Long periodId) {
        Set<Long> result = new LinkedHashSet<>(16);
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        for (DynamicObject row : QueryServiceHelper.query(CALC_RESULT, "costobject", filter.toArray())) {
            // Results without a cost object (0) are skipped, and the linked set merges several
            // result rows of one cost object.
            if (row.getLong("costobject") != 0L) {
                result.add(row.getLong("costobject"));
            }
        }
        return result;
    }

    /**
     * The cost objects whose source order row is not closed yet: per source entity, its rows
     * (treeentryentity.id, to cost object id) whose bizstatus is not "C". Empty when nothing is
     * given.
     */
    public static Set<Long> validatePlanBillCloseStatus(Map<String, Map<Long, Long>> srcBillCostObjects) {
        Set<Long> illegal = new HashSet<>(8);
        if (CadEmptyUtils.isEmpty(srcBillCostObjects)) {
            return illegal;
        }
        for (Map.Entry<String, Map<Long, Long>> srcBill : srcBillCostObjects.entrySet()) {
            Map<Long, Long> entryCostObjects = srcBill.getValue();
            // An entry with no entity name or no rows is skipped, not queried.
            if (CadEmptyUtils.isEmpty(srcBill.getKey()) || CadEmptyUtils.isEmpty(entryCostObjects)) {
                continue;
            }
            QFilter filter = new QFilter("treeentryentity.id", "in", new ArrayList<>(entryCostObjects.keySet()));
            for (DynamicObject row : QueryServiceHelper.query(srcBill.getKey(),
                    "treeentryentity.id entryid,treeentryentity.bizstatus bizstatus", filter.toArray())) {
                // Only rows whose status is not "C" count, and the containsKey guard keeps to the
                // rows given. For example, rows {11→501, 12→502}, with row 11 in status "C" and
                // row 12 in "B", yield {502}.
                if (!"C".equals(row.getString("bizstatus")) && entryCostObjects.containsKey(row.getLong("entryid"))) {
                    illegal.add(entryCostObjects.get(row.getLong("entryid")));
                }
            }
        }
        return illegal;
    }

    /** The cost objects among those given that still hold work in process (wipqty) in the period. */
    public static Set<Long> validateWipProduct(Long periodId, Set<Long> costObjectIds) {
        Set<Long> illegal = new HashSet<>(8);
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            return illegal;
        }
        QFilter filter = new QFilter("period", "=", periodId);
        filter.and("costobject", "in", new ArrayList<>(costObjectIds));
        // Any non-zero work in process in the period marks the cost object, whatever the cost
        // account of the result row.
        filter.and("wipqty", "!=", 0);
        for (DynamicObject row : QueryServiceHelper.query(CALC_RESULT, "costobject", filter.toArray())) {
            illegal.add(row.getLong("costobject"));
        }
        return illegal;
    }

    /** Sets the cost objects closed (with today's close date) or open again. */
    public static void updateFiClose(Set<Long> costObjectIds, boolean close) {
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            return;
        }
        // All the given cost objects are loaded in one call with the full entity type, then saved
        // together in one batch.
        DynamicObject[] costObjects = BusinessDataServiceHelper.load(costObjectIds.toArray(),
                EntityMetadataCache.getDataEntityType(COST_OBJECT));
        for (DynamicObject costObject : costObjects) {
            costObject.set("ficlose", close);
            // Opening a cost object again clears its close date, so the date only ever belongs to
            // the current close.
            costObject.set("ficlosedate", close ? TimeServiceHelper.now() : null);
        }
        SaveServiceHelper.save(costObjects);
    }
}
