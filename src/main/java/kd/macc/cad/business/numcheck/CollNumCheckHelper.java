/*
 * Makes one query per call to build a map from source entity to advice, then updates each
 * difference that lacks advice in place.
 */
package kd.macc.cad.business.numcheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Collection number checks (cad_collectnumcheck): per accounting org, app, check type (e.g. "F"
 * material use, "D" resource use) and source entity (srcbilltype), the advice to give when source
 * rows of the cost centers (costcenter, empty for all) could not be collected (suggest).
 */
public class CollNumCheckHelper {

    private CollNumCheckHelper() {
    }

    /**
     * Gives the differences of a collection run (its date range, org, app and cost centers) that
     * carry no advice yet the advice for their source entity: from billNoSuggestMap (keyed
     * "billno@seq@billtype") when it has one, else from the org's number checks of the type.
     */
    public static void getCostCenterDiff(String checkType, String dateRange, Long orgId, String appNum, List<Long> costCenterIds,
                                         List<CollectDiff> diffs, Map<String, String> billNoSuggestMap) {
        // Returns before querying when there is nothing to fill.
        if (CadEmptyUtils.isEmpty(diffs)) {
            return;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("checktype", "=", checkType);
        if (!CadEmptyUtils.isEmpty(appNum)) {
            filter.and("appnum", "=", appNum);
        }
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            // Rows with cost center 0 apply to every cost center, so they match alongside the
            // listed ones.
            filter.and(new QFilter("costcenter", "in", costCenterIds).or("costcenter", "=", 0L));
        }
        Map<String, String> suggestByBillType = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("cad_collectnumcheck", "srcbilltype,suggest", filter.toArray(), "id asc")) {
            // Rows come in id order and putIfAbsent keeps the first, so when one source entity has
            // several rows, the lowest id's advice wins.
            suggestByBillType.putIfAbsent(row.getString("srcbilltype"), row.getString("suggest"));
        }
        for (CollectDiff diff : diffs) {
            if (!CadEmptyUtils.isEmpty(diff.getSuggest())) {
                continue;
            }
            // This key is built like the collections' row key; bill A01, row 2 of pom_mftorder
            // gives "A01@2@pom_mftorder".
            String key = diff.getBillNo() + "@" + diff.getSeq() + "@" + diff.getBillType();
            String suggest = billNoSuggestMap == null ? null : billNoSuggestMap.get(key);
            // Per-row advice wins; otherwise the lookup uses srcbillType, not billType, and may
            // leave the advice null.
            diff.setSuggest(suggest != null ? suggest : suggestByBillType.get(diff.getSrcbillType()));
        }
    }
}
