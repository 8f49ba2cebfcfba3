/*
 * Works out the scope of a collection run from the current user, the org setup, background
 * parameters and collection-config schemes. The permission methods narrow the production orgs and
 * cost centers. getCollConfigs loads the enabled schemes that apply. getSrcQFilters turns one
 * scheme, plus the run's cost centers, orgs, order entries and dates, into the filter list for its
 * source bill, using the field mapping to find which source fields to filter. getInnerSys and the
 * two parameter checks cover the older ranges kept per cost center in system parameters.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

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
        // The production orgs come from the rows OrgHelper.getCenterManyByManuOrgIds returns for
        // the accounting org; the set drops duplicates while keeping first-seen order.
        for (DynamicObject row : OrgHelper.getCenterManyByManuOrgIds(accountOrgId, null, appNum)) {
            manuOrgs.add(row.getLong("manuorg"));
        }
        // No production org means no permission query at all.
        if (manuOrgs.isEmpty()) {
            return new ArrayList<>(0);
        }
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo(appNum).getId(), entity, VIEW_PERM_ITEM);
        // Users with all-org permission keep every production org; other users keep only those in
        // their permitted set.
        if (!permOrgs.hasAllOrgPerm()) {
            manuOrgs.retainAll(permOrgs.getHasPermOrgs());
        }
        List<Long> result = new ArrayList<>(manuOrgs);
        // Sorted by natural order, so callers get ascending ids whatever order the org rows came
        // in.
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
        // Either input empty gives an empty list without a query.
        if (CadEmptyUtils.isEmpty(costCenterIds) || CadEmptyUtils.isEmpty(orgIds)) {
            return result;
        }
        // A cost center is kept only if it is among the given ids and its accountorg is one of the
        // given orgs.
        QFilter filter = new QFilter("id", "in", costCenterIds);
        filter.and("accountorg", "in", orgIds);
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filter.toArray(), "id", -1)) {
            result.add((Long) pk);
        }
        return result;
    }

    /** Whether collection runs through collection-config schemes: background parameter collConfigScheme, on unless "0". */
    public static Boolean isStartCollConfigScheme() {
        // The parameter defaults to "1" when unset, so only an explicit "0" turns schemes off.
        return !"0".equals(CadBgParamUtils.getCadBgParamForString("collConfigScheme", "1"));
    }

    /** The collection-config scheme entity. */
    public static final String COLL_CONFIG = "cad_collconfig";

    /**
     * The enabled collection-config schemes (cad_collconfig) making the target entity in the app,
     * for the org or for all orgs (org empty) and the cost account or all (costaccount empty),
     * with one of the calc methods (calmethod) and cost calc dimensions (costcalcdimension) when
     * those are given (an empty set gives none), by number. Full objects with their entries; the
     * ids found are added to collconfigIds when it is given.
     */
    public static List<DynamicObject> getCollConfigs(Long orgId, Long costAccountId, Set<String> calMethods, Set<Long> calcDimensionIds,
                                                     String targetEntity, String appNum, Set<Long> collconfigIds) {
        List<DynamicObject> configs = new ArrayList<>(8);
        // An empty set means nothing can match, so the method returns at once; a null set means no
        // limit on that field.
        if ((calMethods != null && calMethods.isEmpty()) || (calcDimensionIds != null && calcDimensionIds.isEmpty())) {
            return configs;
        }
        QFilter filter = new QFilter("costbill", "=", targetEntity);
        filter.and("enable", "=", Boolean.TRUE);
        // Schemes with org 0 or no org apply to every org and are taken along; a null org matches
        // only those schemes.
        filter.and(new QFilter("org", "in", Arrays.asList(0L, orgId == null ? 0L : orgId)).or("org", "is null", null));
        if (!CadEmptyUtils.isEmpty(appNum)) {
            filter.and("appnum", "=", appNum);
        }
        // With no cost account given, schemes of every cost account are taken, not only those
        // without one.
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            filter.and(new QFilter("costaccount", "in", Arrays.asList(0L, costAccountId)).or("costaccount", "is null", null));
        }
        if (calMethods != null) {
            filter.and("calmethod", "in", new ArrayList<>(calMethods));
        }
        if (calcDimensionIds != null) {
            filter.and("costcalcdimension", "in", new ArrayList<>(calcDimensionIds));
        }
        // Loaded through DynamicObjectHelper.loadFull, in number order, so each scheme comes with
        // its entries, such as the rule mapping rows read by ruleMappingPath.
        configs.addAll(DynamicObjectHelper.loadFull(COLL_CONFIG, filter, "number asc"));
        if (collconfigIds != null) {
            configs.forEach(config -> collconfigIds.add(config.getLong("id")));
        }
        return configs;
    }

    /**
     * The filters on a config's source bill ({@code sourcebill}) for one collection: the config's
     * own conditions, or audited bills (billstatus "C") when it has none; the source rows of the
     * cost centers collected for, read through the source field mapped to the target's costcenter
     * (a cost center itself, or a production org, department or work center standing for one of
     * them through the cost center relations costCenterSourceTypeDataMap, "sourcetype" to ids); no
     * row at all when costcenter is a fixed value outside them; the manufacturing orgs through the
     * field mapped to manuorg; the order entries asked for through the field mapped to probill (else
     * the mapped entry's id); and, through the field mapped to bookdate (else the one mapped to
     * bizdate), the dates asked for in collectParamMap ("startDate", "endDate"), else the given
     * period, else the cost account's current period (which the report keeps as its date range).
     */
    public static List<QFilter> getSrcQFilters(Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, DynamicObject config,
                                               Map<Long, List<QFilter>> collConfigFilterMap, Map<String, String> fieldMappingMap,
                                               Map<String, String> selectValueMappingMap, Map<String, Set<Long>> costCenterSourceTypeDataMap,
                                               List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap, Long costAccountId,
                                               Long curPeriodId, String appNum, Map<Long, Map<Long, Long>> configProEntryIdWorkCenterMap,
                                               CollectReport collectReport) {
        List<QFilter> filters = new ArrayList<>(8);
        String sourceBill = config.getString("sourcebill.id");
        Map<String, String> mapping = fieldMappingMap == null ? new HashMap<>(0) : fieldMappingMap;
        Map<String, String> fixed = selectValueMappingMap == null ? new HashMap<>(0) : selectValueMappingMap;
        List<QFilter> own = collConfigFilterMap == null ? null : collConfigFilterMap.get(config.getLong("id"));
        if (CadEmptyUtils.isEmpty(own)) {
            filters.add(new QFilter("billstatus", "=", "C"));
        } else {
            // Each condition is copied, so the list handed back shares no filter objects with
            // collConfigFilterMap.
            own.forEach(filter -> filters.add(filter.copy()));
        }
        // A fixed cost center value wins over a mapped source field. Example: cost centers 5 and 6
        // with the fixed value "7" add id in an empty list, which matches no row. A fixed "6", or
        // no cost centers given, adds nothing.
        if (fixed.containsKey("costcenter")) {
            String fixedCostCenter = fixed.get("costcenter");
            boolean inScope = false;
            for (Long costCenterId : costCenterIds == null ? new ArrayList<Long>(0) : costCenterIds) {
                inScope = inScope || String.valueOf(costCenterId).equals(fixedCostCenter);
            }
            if (!CadEmptyUtils.isEmpty(costCenterIds) && !inScope) {
                filters.add(new QFilter("id", "in", new ArrayList<Long>(0)));
            }
        } else if (mapping.containsKey("costcenter") && !CadEmptyUtils.isEmpty(costCenterIds)) {
            String path = firstPath(mapping.get("costcenter"));
            // The mapped source field is resolved on the source bill to the entity it references,
            // which decides which ids to filter by.
            String refEntity = EntityPropertyHelper.getRefEntity(sourceBill, path);
            // A field that references bos_costcenter, or that resolves to no referenced entity, is
            // compared with the cost center ids directly.
            if (refEntity == null || "bos_costcenter".equals(refEntity)) {
                filters.add(new QFilter(path, "in", costCenterIds));
            } else {
                // Otherwise the field holds something a cost center stands for, such as a
                // production org or department, and the ids of that entity are taken from the
                // relations map. Without any ids, the filter matches no row.
                Set<Long> sourceData = costCenterSourceTypeDataMap == null ? null : costCenterSourceTypeDataMap.get(refEntity);
                filters.add(new QFilter(path, "in", sourceData == null ? new ArrayList<Long>(0) : new ArrayList<>(sourceData)));
            }
        }
        if (mapping.containsKey("manuorg") && !CadEmptyUtils.isEmpty(manuOrgIds)) {
            filters.add(new QFilter(firstPath(mapping.get("manuorg")), "in", manuOrgIds));
        }
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            // The order entry field is looked for first in the field mapping, then in the scheme's
            // rule mapping, and last falls back to the id of the entry the mapping reads.
            String entryField = mapping.containsKey("probill") ? firstPath(mapping.get("probill")) : ruleMappingPath(config, "probill");
            if (entryField == null) {
                entryField = entryIdField(mapping);
            }
            // The entry ids are handed to InFilterHelper together with a batch size of 20000.
            filters.add(InFilterHelper.getQFilterByBachSize(entryField, mftOrderEntryIds, "in", 20000));
        }
        // The book date field is preferred; bizdate is used only when bookdate has no mapping, and
        // with neither no date filter is added.
        String dateKey = mapping.containsKey("bookdate") ? "bookdate" : "bizdate";
        if (mapping.containsKey(dateKey)) {
            String dateField = firstPath(mapping.get(dateKey));
            // Dates from collectParamMap are used only when both ends are present, and both bounds
            // are inclusive.
            if (collectParamMap != null && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null) {
                filters.add(new QFilter(dateField, ">=", collectParamMap.get("startDate"))
                        .and(new QFilter(dateField, "<=", collectParamMap.get("endDate"))));
            } else if (!CadEmptyUtils.isEmpty(curPeriodId)) {
                Map<String, Date> period = PeriodHelper.getDateByPeriod(Collections.singleton(curPeriodId));
                // A period lacking either date adds no date filter, and the system parameter scope
                // below is then not tried either.
                if (period.get("begindate") != null && period.get("enddate") != null) {
                    // The period's end date goes through DateUtils.getDayEndTime, so bills dated
                    // later on the last day still fall inside.
                    filters.add(new QFilter(dateField, ">=", period.get("begindate"))
                            .and(new QFilter(dateField, "<=", DateUtils.getDayEndTime(period.get("enddate")))));
                }
            } else if (!SysParamHelper.getImportScopeDate(orgId, costAccountId, appNum).isEmpty()) {
                // The system parameter scope is used only when no run dates and no current period
                // are given, and only when it is not empty.
                filters.add(SysParamHelper.getImportTimeScope(orgId, costAccountId, dateField, appNum, collectReport));
            }
        }
        return filters;
    }

    /** The first of the comma-separated source fields of a mapping. */
    private static String firstPath(String srcFields) {
        // Only the first field counts, trimmed: "entry.qty, billno" gives "entry.qty".
        return srcFields.split(",")[0].trim();
    }

    /** The source path the scheme's rule mapping gives a target field; null when none does. */
    private static String ruleMappingPath(DynamicObject config, String costField) {
        for (DynamicObject rule : config.getDynamicObjectCollection("rulemapentity")) {
            // The first rule for the field wins; later rules for the same field are ignored.
            if (costField.equals(rule.getString("costfield"))) {
                return firstPath(rule.getString("srcfield"));
            }
        }
        return null;
    }

    /** The id of the entry the mapping reads (the first part of its last dotted field), or the bill's id. */
    private static String entryIdField(Map<String, String> mapping) {
        String entry = "";
        for (String value : mapping.values()) {
            // Every dotted field overwrites entry, so the last one met in the mapping's iteration
            // order decides. Example: the values "billno" and "entryentity.material" give
            // "entryentity.id". With no dotted field at all, the result is "id".
            for (String field : value.split(",")) {
                String[] parts = field.trim().split("\\.");
                if (parts.length > 1) {
                    entry = parts[0];
                }
            }
        }
        return entry.isEmpty() ? "id" : entry + ".id";
    }

    /**
     * The extra filter on a source bill when cost centers are not filtered by legal entity: the
     * bill's org must be the accounting org or one of the production orgs its cost centers stand
     * for.
     */
    public static QFilter getExtraFiltersBySourceBill(String sourceBill, Long costAccountId, Long orgId) {
        // The accounting org comes first; a production org already in the set is not added twice.
        Set<Long> orgs = new LinkedHashSet<>(8);
        orgs.add(orgId);
        for (DynamicObject row : OrgHelper.getCenterManyByManuOrgIds(orgId, null, null)) {
            orgs.add(row.getLong("manuorg"));
        }
        return new QFilter("org", "in", new ArrayList<>(orgs));
    }

    /**
     * Old users' collection bill ranges: the cost-center-level system parameter rows (cad_sysparam
     * of the org and app) list in the range field (e.g. billrange, matcollectrange,
     * resourcerange, plancollectrange) the source entities each cost center collects,
     * comma-separated. Source entity to its cost centers; "norange" alone when no cost center
     * sets a range. The report keeps each cost center's range.
     */
    public static Map<String, List<Long>> getInnerSys(Long orgId, List<Long> costCenterIds, String rangeField, String appNum,
                                                      CollectReport collectReport) {
        Map<String, List<Long>> result = new LinkedHashMap<>(8);
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            QFilter filter = new QFilter("accountorg", "=", orgId);
            filter.and("costcenter", "in", costCenterIds);
            if (!CadEmptyUtils.isEmpty(appNum)) {
                filter.and("appnum", "=", appNum);
            }
            // The range field is read under the alias range, so any range field name works with
            // the same row access.
            for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "costcenter," + rangeField + " range", filter.toArray())) {
                String range = row.getString("range");
                if (CadEmptyUtils.isEmpty(range)) {
                    continue;
                }
                Long costCenterId = row.getLong("costcenter");
                // Example: a range of "x, y," adds the cost center under x and under y; the blank
                // piece after the last comma is skipped.
                for (String entity : range.split(",")) {
                    if (!entity.trim().isEmpty()) {
                        result.computeIfAbsent(entity.trim(), k -> new ArrayList<>(4)).add(costCenterId);
                    }
                }
                if (collectReport != null) {
                    // A cost center with several parameter rows gets its ranges joined by line
                    // breaks in the report.
                    collectReport.getCcRangeMap().merge(costCenterId, rangeField + ":" + range, (old, add) -> old + "\n" + add);
                }
            }
        }
        // "norange" is also the result when no cost centers are given, since no query runs then.
        if (result.isEmpty()) {
            result.put("norange", new ArrayList<>(0));
        }
        return result;
    }

    /**
     * Whether the collections still follow the old users' cost-center bill ranges (see
     * {@link #getInnerSys}): background parameter oldUserBizRange "1".
     */
    public static boolean isOldUserForSysParamBizRange() {
        // Only an explicit "1" turns this on; when unset, the parameter defaults to "0".
        return "1".equals(CadBgParamUtils.getCadBgParamForString("oldUserBizRange", "0"));
    }
}
