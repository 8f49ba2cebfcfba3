/*
 * Reads the links between cost types and orgs, using only active links (bizstatus "1"). One lookup
 * picks the cost type currently valid for an accounting org and cost account, optionally narrowed
 * to a production org. The others list the orgs linked to a cost type, or build the filter of cost
 * types created by the current org.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Cost types of accounting orgs, from the cost accounting app's links of cost types to orgs
 * (cal_bd_costtypeorg: calorg, storageorgunit, costaccount, costtype, bizstatus, effectdate,
 * invaliddate). A link is active when bizstatus is "1".
 */
public class CostTypeHelper {

    private static final String COSTTYPE_ORG = "cal_bd_costtypeorg";

    private CostTypeHelper() {
    }

    /**
     * The cost type of the accounting org and cost account valid now; with multi-factory and a
     * production org, the one linked to that org (storageorgunit). Null when there is none.
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long calOrgId, Long manuOrgId) {
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("calorg", "=", calOrgId);
        filter.and("bizstatus", "=", "1");
        // Valid means effectdate ≤ now < invaliddate, so a link ending exactly now is excluded.
        filter.and("effectdate", "<=", now);
        filter.and("invaliddate", ">", now);
        // The production org narrows the search only when it is given and the accounting org runs
        // multi-factory; otherwise any link of the accounting org qualifies.
        if (manuOrgId != null && manuOrgId != 0L && OrgHelper.isOrgEnableMultiFactory(calOrgId)) {
            filter.and("storageorgunit", "=", manuOrgId);
        }
        // At most one row, ordered by id, so the earliest matching link wins.
        DynamicObjectCollection rows = QueryServiceHelper.query(COSTTYPE_ORG, "costtype", filter.toArray(), "id asc", 1);
        return rows.isEmpty() ? null : rows.get(0).getLong("costtype");
    }

    /** The accounting orgs actively linked to the cost type, each once, in link order. */
    public static List<Long> getOrgByCostType(Long costTypeId) {
        // Copying the LinkedHashSet into a list keeps link order.
        return new ArrayList<>(getOrgByCostType(costTypeId, false));
    }

    /**
     * The orgs actively linked to the cost type, each once: the production orgs (storageorgunit)
     * when manuOrg is true, else the accounting orgs. Empty ids are left out.
     */
    public static Set<Long> getOrgByCostType(Long costTypeId, boolean manuOrg) {
        String field = manuOrg ? "storageorgunit" : "calorg";
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("bizstatus", "=", "1");
        Set<Long> orgIds = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(COSTTYPE_ORG, field, filter.toArray(), "id asc")) {
            long orgId = row.getLong(field);
            // Zero ids are skipped; for example, in manuOrg mode a link without a storageorgunit
            // is not listed.
            if (orgId != 0L) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /** The filter of the cost types (cad_costtype) under the control of the current org: those it created. */
    public static QFilter getCtrlBaseDataFilter() {
        return new QFilter("createorg", "=", RequestContext.get().getOrgId());
    }
}
