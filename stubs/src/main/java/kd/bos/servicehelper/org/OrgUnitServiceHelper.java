package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the platform's org service over {@code bos_org} objects. An org's functions
 * ("10" accounting, "04" production, ...) are its {@code orgfunctions} text, comma separated; an org
 * without that field has every function.
 */
public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String orgFunction) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,orgfunctions", null, "id")) {
            if (hasFunction(org, orgFunction)) {
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFunction) {
        List<Long> kept = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,orgfunctions",
                new QFilter[]{new QFilter("id", "in", orgIds)}, "id")) {
            if (hasFunction(org, orgFunction)) {
                kept.add(org.getLong("id"));
            }
        }
        return kept;
    }

    public static Boolean checkOrgFunction(Long orgId, String orgFunction) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,orgfunctions",
                new QFilter[]{new QFilter("id", "=", orgId)});
        return org != null && hasFunction(org, orgFunction);
    }

    private static boolean hasFunction(DynamicObject org, String orgFunction) {
        String functions = org.getString("orgfunctions");
        if (functions == null) {
            return true;
        }
        for (String function : functions.split(",")) {
            if (function.trim().equals(orgFunction)) {
                return true;
            }
        }
        return false;
    }
}
