/*
 * Answers org questions for costing with read-only queries: which cost centers an accounting org
 * has, whether it is multi-factory, and how cost centers and production orgs map to each other.
 * Every mapping query reads bos_costcentersourcemap and keeps only entries of source type
 * "bos_org", so sourcedata is always read as a production org id. No state is kept between calls.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Accounting orgs, their cost centers (bos_costcenter, by accountorg) and the production orgs
 * ("factories") those cost centers stand for: a cost center maps to a production org through a
 * cost center source map (bos_costcentersourcemap) entry of source type "bos_org".
 */
public class OrgHelper {

    private static final String SOURCE_MAP = "bos_costcentersourcemap";

    private OrgHelper() {
    }

    /** The enabled, audited cost centers of the accounting org, by id. */
    public static List<Long> getCostCentersByOrg(Long orgId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("status", "=", "C");
        List<Long> ids = new ArrayList<>(16);
        // Each primary key is cast to Long, so the id field must be a long key.
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filter.toArray(), "id", -1)) {
            ids.add((Long) pk);
        }
        return ids;
    }

    /**
     * Whether the accounting org collects by production org ("multi-factory"): its system
     * parameter row (cad_sysparam, by org) has enablemultifactory set.
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("enablemultifactory", "=", Boolean.TRUE);
        // Only the existence of a match is checked, so an org with no parameter row counts as not
        // multi-factory.
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /**
     * The accounting org's cost centers that stand for the production orgs; for all its
     * production orgs when none are named.
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appNum) {
        Set<Long> centerIds = new LinkedHashSet<>(16);
        // A cost center standing for several production orgs comes back once per pair. The set
        // keeps it once, in the cost-center order of the query.
        for (DynamicObject row : getCenterManyByManuOrgIds(orgId, manuOrgIds, appNum)) {
            centerIds.add(row.getLong("costcenterid"));
        }
        return centerIds;
    }

    /**
     * Rows "costcenterid" and "manuorg" pairing the accounting org's cost centers with the
     * production orgs they stand for; all its production orgs when none are named.
     */
    public static DynamicObjectCollection getCenterManyByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appNum) {
        QFilter filter = new QFilter("entryentity.sourcetype", "=", "bos_org");
        filter.and("costcenter.accountorg", "=", orgId);
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            filter.and("entryentity.sourcedata", "in", manuOrgIds);
        }
        // The aliases name the columns costcenterid and manuorg, which getCenterIdsByManuOrgIds
        // reads back by those names.
        return QueryServiceHelper.query(SOURCE_MAP, "costcenter costcenterid,entryentity.sourcedata manuorg",
                filter.toArray(), "costcenter asc");
    }

    /** The production org each of the cost centers stands for (the first one if several). */
    public static Map<Long, Long> getCostCenterAndManuOrgMap(List<Long> costCenterIds, String appNum) {
        Map<Long, Long> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            return result;
        }
        QFilter filter = new QFilter("entryentity.sourcetype", "=", "bos_org");
        filter.and("costcenter", "in", costCenterIds);
        for (DynamicObject row : QueryServiceHelper.query(SOURCE_MAP, "costcenter,entryentity.sourcedata manuorg",
                filter.toArray(), "id asc")) {
            // Rows come in id order and putIfAbsent keeps the first, so the lowest-id source map
            // decides when one cost center has several production orgs.
            result.putIfAbsent(row.getLong("costcenter"), row.getLong("manuorg"));
        }
        return result;
    }

    /**
     * The accounting org that does the costing of an org which is not one itself: the accounting
     * org of the cost centers standing for it (the lowest id if several), as a map from the org;
     * empty when no cost center stands for it.
     */
    public static Map<Long, Long> getCompanyByOrgAndCorporation(Long orgId) {
        Map<Long, Long> result = new HashMap<>(2);
        QFilter filter = new QFilter("entryentity.sourcetype", "=", "bos_org");
        filter.and("entryentity.sourcedata", "=", orgId);
        for (DynamicObject row : QueryServiceHelper.query(SOURCE_MAP, "costcenter.accountorg accountorg",
                filter.toArray())) {
            long accountOrg = row.getLong("accountorg");
            // A zero accounting org is skipped, and of the rest the smallest is kept: 300 and 120
            // give 120. The map holds at most the single entry for orgId.
            if (accountOrg != 0L && (result.get(orgId) == null || accountOrg < result.get(orgId))) {
                result.put(orgId, accountOrg);
            }
        }
        return result;
    }
}
