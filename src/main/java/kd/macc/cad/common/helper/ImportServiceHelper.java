package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * What a collection run may reach: the production orgs and cost centers the current user may
 * collect for, and whether collection goes through collection-config schemes.
 */
public class ImportServiceHelper {

    /** The view permission item orgs are checked against. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private ImportServiceHelper() {
    }

    /**
     * The production orgs of the accounting org (those its cost centers stand for) on which the
     * current user has the permission of the entity in the app, by id.
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entity, String appNum) {
        Set<Long> manuOrgs = new LinkedHashSet<>(8);
        for (DynamicObject row : OrgHelper.getCenterManyByManuOrgIds(accountOrgId, null, appNum)) {
            manuOrgs.add(row.getLong("manuorg"));
        }
        if (manuOrgs.isEmpty()) {
            return new ArrayList<>(0);
        }
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo(appNum).getId(), entity, VIEW_PERM_ITEM);
        if (!permOrgs.hasAllOrgPerm()) {
            manuOrgs.retainAll(permOrgs.getHasPermOrgs());
        }
        List<Long> result = new ArrayList<>(manuOrgs);
        result.sort(null);
        return result;
    }

    /**
     * The given cost centers the user may collect into the entity: those that are cost centers
     * of one of the accounting orgs, by id. The data rules of the stand-in permission service
     * limit no cost center.
     */
    public static List<Long> getCostCenterByDataRule(Long userId, List<Long> orgIds, Set<Long> costCenterIds,
                                                     String entity, String appNum) {
        List<Long> result = new ArrayList<>(costCenterIds == null ? 0 : costCenterIds.size());
        if (CadEmptyUtils.isEmpty(costCenterIds) || CadEmptyUtils.isEmpty(orgIds)) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", costCenterIds);
        filter.and("accountorg", "in", orgIds);
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filter.toArray(), "id", -1)) {
            result.add((Long) pk);
        }
        return result;
    }

    /** Whether collection runs through collection-config schemes: background parameter collConfigScheme, on unless "0". */
    public static Boolean isStartCollConfigScheme() {
        return !"0".equals(CadBgParamUtils.getCadBgParamForString("collConfigScheme", "1"));
    }
}
