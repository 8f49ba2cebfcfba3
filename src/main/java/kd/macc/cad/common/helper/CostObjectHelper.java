/*
 * Builds and reads the lookup tables a cost object collection works from. Rules are read per org
 * into a map whose key encodes org, optional cost center, calc method and dimension;
 * groupCostCenterByRules splits those keys again to decide which calc methods each cost center
 * follows. Existing cost objects are loaded into maps keyed first by org plus cost center, then by
 * a dimension string. getCostObjectStrNew builds that string for stored cost objects and
 * getCostObjectHashCodeBySrcBillNew builds the same form for source rows, so the two must stay
 * aligned for matches to be found. Material lookups decide in both whether the auxiliary property
 * counts.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost objects (cad_costobject, pct_costobject for the project cost app) and the rules that make
 * them. A cost object rule (cad_costobjectrule) of an accounting org names a calc method
 * (biztype: RO order, SO batch, PZ variety, FL category, CU by dimension, SP, SW, XM, WBS) and a
 * cost calc dimension, for the whole org or for the cost centers of its entry (entryentity.costcenter).
 * Rules are keyed "org@calmethod@dimension" or "org@costcenter@calmethod@dimension"; cost centers
 * grouped by calc method are keyed org id followed by the calc method, e.g. "100RO". Existing cost
 * objects are counted for the cost account given or for none (cost account 0).
 */
public class CostObjectHelper {

    private static final String RULE = "cad_costobjectrule";

    private CostObjectHelper() {
    }

    /** The cost object entity of the app: pct_costobject for "pct", cad_costobject otherwise. */
    public static String getCostObjectEntity(String appNum) {
        // Any other app number, null included, selects cad_costobject; callers pass null to get
        // the cost accounting entity.
        return "pct".equals(appNum) ? "pct_costobject" : "cad_costobject";
    }

    // ---------------------------------------------------------------- rules

    public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, Long costAccountId, List<Long> costCenterIds) {
        // Overload without an app number, so rules of every app match.
        return getCostObjectRulesMap(orgId, costAccountId, costCenterIds, null);
    }

    /**
     * The enabled rules of the org (for the app when given, and for the cost account or none):
     * an org-wide rule under "org@calmethod@dimension", a rule of named cost centers under
     * "org@costcenter@calmethod@dimension" for each of them among the cost centers given.
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, Long costAccountId, List<Long> costCenterIds, String appNum) {
        Map<String, DynamicObject> rules = new LinkedHashMap<>(16);
        // When CadEmptyUtils treats the org as empty, no query runs and the map is empty.
        if (CadEmptyUtils.isEmpty(orgId)) {
            return rules;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        if (!CadEmptyUtils.isEmpty(appNum)) {
            // With an app number, rules of that app match, and so do rules whose app number is
            // null or blank. Without one, the app is not filtered.
            filter.and(new QFilter("appnum", "=", appNum).or("appnum", "is null", null).or("appnum", "=", ""));
        }
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            // A cost account admits rules of that account, of account 0 and of no account, so
            // shared rules apply to every account.
            filter.and(new QFilter("costaccount", "in", Arrays.asList(0L, costAccountId)).or("costaccount", "is null", null));
        }
        // Rules are read in id order and put replaces, so when two rules give the same key, the
        // one with the larger id wins.
        for (DynamicObject rule : DynamicObjectHelper.loadFull(RULE, filter, "id asc")) {
            // The key tail is calc method and dimension id; biztype RO with dimension 7 gives
            // "RO@7".
            String tail = rule.getString("biztype") + "@" + rule.getLong("costcalcdimension");
            List<Long> ruleCostCenters = new ArrayList<>(4);
            for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("costcenter") != 0L) {
                    ruleCostCenters.add(row.getLong("costcenter"));
                }
            }
            // A rule without cost center rows applies to the whole org and is stored under, for
            // example, "100@RO@7".
            if (ruleCostCenters.isEmpty()) {
                rules.put(orgId + "@" + tail, rule);
                continue;
            }
            for (Long costCenterId : ruleCostCenters) {
                // A rule's cost centers that were not asked for are skipped, so "100@200@RO@7"
                // appears only when cost center 200 is among those given. With null costCenterIds,
                // a cost-center rule adds nothing.
                if (costCenterIds != null && costCenterIds.contains(costCenterId)) {
                    rules.put(orgId + "@" + costCenterId + "@" + tail, rule);
                }
            }
        }
        return rules;
    }

    /** The enabled rules of the accounting org whatever the cost account, keyed as {@link #getCostObjectRulesMap}. */
    public static Map<String, DynamicObject> getRulesMap(Long orgId, List<Long> costCenterIds) {
        // A null cost account drops the account condition, and a null app number drops the app
        // condition.
        return getCostObjectRulesMap(orgId, null, costCenterIds, null);
    }

    /**
     * Whether the cost object is settled: it has a cost object account row (cad_costobjectaccount)
     * in status B.
     */
    public static boolean isSettlement(long costObjectId) {
        // This only tests for existence; no rows are loaded.
        QFilter filter = new QFilter("costobject", "=", costObjectId);
        filter.and("bizstatus", "=", "B");
        return QueryServiceHelper.exists("cad_costobjectaccount", filter.toArray());
    }

    /** The settled cost objects among those given (see {@link #isSettlement}), each once. */
    public static List<Long> getSettlCostObject(List<Long> costObjectIds) {
        Set<Long> settled = new LinkedHashSet<>(8);
        // Null or empty input returns a new empty list without querying.
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("costobject", "in", costObjectIds);
        filter.and("bizstatus", "=", "B");
        // Several status-B account rows of one cost object collapse to one entry through the
        // linked set, kept in the order the query returns them.
        for (DynamicObject row : QueryServiceHelper.query("cad_costobjectaccount", "costobject", filter.toArray())) {
            settled.add(row.getLong("costobject"));
        }
        return new ArrayList<>(settled);
    }

    /**
     * The cost centers by calc method, keyed org id followed by the calc method: a cost center
     * with rules of its own follows their calc methods, any other one those of the org-wide rules.
     * The org is read from the rule keys.
     */
    public static Map<String, List<Long>> groupCostCenterByRules(List<Long> costCenterIds, Map<String, DynamicObject> rules) {
        Map<String, List<Long>> result = new LinkedHashMap<>(8);
        Set<String> orgs = new LinkedHashSet<>(2);
        for (String key : rules.keySet()) {
            // The first key part is the org id in both key forms, so the set lists each org once.
            orgs.add(key.split("@")[0]);
        }
        for (String org : orgs) {
            // Each org's groups are keyed with its own id in front, and putAll adds them after the
            // groups of earlier orgs.
            result.putAll(groupCostCenterByRules(Long.valueOf(org), costCenterIds, rules));
        }
        return result;
    }

    /**
     * Groups for one org. The calc method is part [1] of a three-part org-wide key and part [2] of
     * a four-part cost-center key.
     */
    public static Map<String, List<Long>> groupCostCenterByRules(Long orgId, List<Long> costCenterIds, Map<String, DynamicObject> rules) {
        Map<String, List<Long>> result = new LinkedHashMap<>(8);
        // Empty cost centers or rules give an empty map.
        if (CadEmptyUtils.isEmpty(costCenterIds) || CadEmptyUtils.isEmpty(rules)) {
            return result;
        }
        Set<String> orgMethods = new LinkedHashSet<>(4);
        Map<Long, Set<String>> ownMethods = new HashMap<>(16);
        for (String key : rules.keySet()) {
            String[] parts = key.split("@");
            // Keys of other orgs are ignored; the org id is compared as text.
            if (!String.valueOf(orgId).equals(parts[0])) {
                continue;
            }
            if (parts.length == 3) {
                orgMethods.add(parts[1]);
            } else if (parts.length == 4) {
                ownMethods.computeIfAbsent(Long.valueOf(parts[1]), k -> new LinkedHashSet<>(2)).add(parts[2]);
            }
        }
        for (Long costCenterId : costCenterIds) {
            // A cost center's own rules replace the org-wide ones instead of adding to them. Say
            // the org-wide rules give {RO, PZ} and cost center 200 has its own {SO}: 200 lands
            // only in "100SO", while cost center 300, with no rules of its own, lands in "100RO"
            // and "100PZ". A cost center with neither gets no group.
            Set<String> methods = ownMethods.containsKey(costCenterId) ? ownMethods.get(costCenterId) : orgMethods;
            for (String method : methods) {
                List<Long> group = result.computeIfAbsent(orgId + method, k -> new ArrayList<>(8));
                // The contains check keeps a cost center once per group, even when the input lists
                // it twice.
                if (!group.contains(costCenterId)) {
                    group.add(costCenterId);
                }
            }
        }
        return result;
    }

    /** The cost object fields a dimension names: its comma-separated parts, without blanks or repeats. */
    public static List<String> getCostObjectFields(String dimension) {
        Set<String> fields = new LinkedHashSet<>(8);
        if (dimension != null) {
            // For example, " material, auxpty,,material" gives [material, auxpty], and null gives
            // an empty list.
            for (String field : dimension.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return new ArrayList<>(fields);
    }

    // ---------------------------------------------------------------- existing cost objects

    private static QFilter existFilter(Long orgId, Long costAccountId, List<Long> costCenterIds) {
        QFilter filter = new QFilter("org", "=", orgId);
        // A null cost account is treated as 0, so only cost objects without an account match.
        // Otherwise, both those and the account's own cost objects match.
        filter.and("costaccount", "in", Arrays.asList(0L, costAccountId == null ? 0L : costAccountId));
        // Without cost centers, the filter covers every cost center of the org.
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filter.and("costcenter", "in", costCenterIds);
        }
        return filter;
    }

    /**
     * The batch-method (SO) cost objects of the org's cost centers: keyed org id followed by cost
     * center id, each "material@bomversion@auxpty@producenum" (0 for an empty BOM version or
     * auxiliary property).
     */
    public static Map<String, List<String>> getExistCostObjectMaterialMapForFP(Long orgId, Long costAccountId, List<Long> costCenterIds, String appNum) {
        QFilter filter = existFilter(orgId, costAccountId, costCenterIds);
        // Only batch-method cost objects are read, and their keys always include producenum.
        filter.and("biztype", "=", CostObjectEnum.BIZTYPE_SO.getValue());
        return materialKeys(getCostObjectEntity(appNum), filter, true);
    }

    /**
     * The variety and category (PZ, FL) cost objects of the org's cost centers: keyed org id
     * followed by cost center id, each "material@bomversion@auxpty", with "@producenum" added when
     * asked.
     */
    public static Map<String, List<String>> getExistCostObjectMaterialMap(Long orgId, Long costAccountId, List<Long> costCenterIds, boolean withProduceNum) {
        QFilter filter = existFilter(orgId, costAccountId, costCenterIds);
        filter.and("biztype", "in", Arrays.asList(CostObjectEnum.BIZTYPE_PZ.getValue(), CostObjectEnum.BIZTYPE_FL.getValue()));
        // This always reads cad_costobject, whatever the app.
        return materialKeys("cad_costobject", filter, withProduceNum);
    }

    private static Map<String, List<String>> materialKeys(String entity, QFilter filter, boolean withProduceNum) {
        Map<String, List<String>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, "org,costcenter,material,bomversion,auxpty,producenum",
                filter.toArray())) {
            // Empty references read as 0: material 5 with no BOM version and no property gives
            // "5@0@0", and producenum is appended as text when asked.
            String key = row.getLong("material") + "@" + row.getLong("bomversion") + "@" + row.getLong("auxpty");
            if (withProduceNum) {
                key = key + "@" + row.getString("producenum");
            }
            // The outer key runs org and cost center ids together without a separator, so org 100
            // and cost center 200 give "100200". A repeated material key is kept twice in the
            // list.
            result.computeIfAbsent(String.valueOf(row.getLong("org")) + row.getLong("costcenter"), k -> new ArrayList<>(8)).add(key);
        }
        return result;
    }

    /**
     * Overload with no order-entry, calc-method or material narrowing that reads only audited cost
     * objects.
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long orgId, Long costAccountId, List<Long> costCenterIds,
                                                                              String costObjectFields, String appNum) {
        return getExistCostObjectMap(orgId, costAccountId, costCenterIds, costObjectFields, appNum, null, null, null);
    }

    /**
     * Overload that narrows to order entries only and reads only audited cost objects.
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long orgId, Long costAccountId, List<Long> costCenterIds,
                                                                              String costObjectFields, String appNum, List<Long> probillIds) {
        return getExistCostObjectMap(orgId, costAccountId, costCenterIds, costObjectFields, appNum, probillIds, null, null);
    }

    /**
     * Overload that narrows to order entries and a calc method and reads only audited cost
     * objects.
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long orgId, Long costAccountId, List<Long> costCenterIds,
                                                                              String costObjectFields, String appNum, List<Long> probillIds,
                                                                              String calmethod) {
        return getExistCostObjectMap(orgId, costAccountId, costCenterIds, costObjectFields, appNum, probillIds, calmethod, null);
    }

    /** The audited cost objects (see the overload below), the ones a collection matches its rows to. */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long orgId, Long costAccountId, List<Long> costCenterIds,
                                                                              String costObjectFields, String appNum, List<Long> probillIds,
                                                                              String calmethod, Set<Long> materialIds) {
        return getExistCostObjectMap(orgId, costAccountId, costCenterIds, costObjectFields, appNum, probillIds, calmethod, materialIds, true);
    }

    /**
     * The org's cost objects by their dimension string over the fields (see
     * {@link #getCostObjectStrNew}): keyed org id followed by cost center id, or org id alone when
     * no cost center is given; narrowed to order entries (probill), a calc method and materials
     * when those are given, and to audited ones (billstatus C) when asked; the cost object
     * collection asks for all, so that it makes none twice.
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long orgId, Long costAccountId, List<Long> costCenterIds,
                                                                              String costObjectFields, String appNum, List<Long> probillIds,
                                                                              String calmethod, Set<Long> materialIds, boolean auditedOnly) {
        Map<String, Map<String, DynamicObject>> result = new HashMap<>(16);
        QFilter filter = existFilter(orgId, costAccountId, costCenterIds);
        if (auditedOnly) {
            filter.and("billstatus", "=", "C");
        }
        if (!CadEmptyUtils.isEmpty(probillIds)) {
            filter.and("probill", "in", probillIds);
        }
        if (!CadEmptyUtils.isEmpty(calmethod)) {
            filter.and("biztype", "=", calmethod);
        }
        // Unlike the other narrowing conditions, the material condition applies whenever the set
        // is non-null, even when it is empty.
        if (materialIds != null) {
            filter.and("material", "in", materialIds);
        }
        // With cost centers, each cost object is grouped under org id followed by its cost center
        // id; without them, under the org id alone.
        boolean byCostCenter = !CadEmptyUtils.isEmpty(costCenterIds);
        for (DynamicObject costObject : DynamicObjectHelper.loadFull(getCostObjectEntity(appNum), filter, "id asc")) {
            String key = byCostCenter ? String.valueOf(orgId) + costObject.getLong("costcenter") : String.valueOf(orgId);
            // Stored cost objects are keyed with no material map and not as RO, so their auxpty
            // value always counts as stored.
            String dimension = getCostObjectStrNew(costObject, costObjectFields, ",", null, false);
            // Cost objects are loaded in id order, so putIfAbsent keeps the lowest id when several
            // share a dimension string.
            result.computeIfAbsent(key, k -> new HashMap<>(16)).putIfAbsent(dimension, costObject);
        }
        return result;
    }

    /**
     * The dimension string of a cost object (or of a bill turned into one) over the fields, joined
     * by the separator: a reference by its id, an empty value as "0". The auxiliary property
     * counts only where it affects the material's cost (the material map says so; a material
     * missing from it counts) and never for the order (RO) method.
     */
    public static String getCostObjectStrNew(DynamicObject bill, String costObjectFields, String separator,
                                             Map<Long, Boolean> materialMap, boolean isBizTypeRO) {
        List<String> values = new ArrayList<>(8);
        for (String field : getCostObjectFields(costObjectFields)) {
            // A field the object lacks reads as null, but a dotted path is always read through
            // getString.
            String value = bill.containsProperty(field) || field.contains(".") ? bill.getString(field) : null;
            if ("auxpty".equals(field)) {
                Boolean affects = materialMap == null ? null : materialMap.get(bill.getLong("material"));
                // The property is blanked for the RO method or when the map says false. With no
                // map, or with the material missing from it, the property is kept.
                if (isBizTypeRO || Boolean.FALSE.equals(affects)) {
                    value = null;
                }
            }
            // Empty values become "0" so that the strings of stored cost objects and of source
            // rows line up; fields "material,auxpty" on material 5 with no property give "5,0".
            values.add(value == null || value.trim().isEmpty() ? "0" : value.trim());
        }
        return String.join(separator, values);
    }

    /**
     * The dimension string of a source row, in the form {@link #getCostObjectStrNew} gives an
     * existing cost object over the rule mapping's cost object fields (in the map's order, joined
     * by ","): each field's value read from the source field it maps to (the first non-empty of
     * comma-separated source fields), a reference by its id, an empty value as "0"; the auxiliary
     * property counts as there, by the material the row's mapped material field holds.
     */
    public static String getCostObjectHashCodeBySrcBillNew(DynamicObject srcBill, Map<String, String> ruleMappingMap,
                                                          Map<Long, Boolean> materialMap, boolean isBizTypeRO) {
        List<String> values = new ArrayList<>(8);
        // Fields come in the mapping's insertion order, and a row's string equals a stored cost
        // object's string only if that order matches the cost object fields' order.
        for (Map.Entry<String, String> rule : ruleMappingMap.entrySet()) {
            String value = getSrcValue(srcBill, rule.getValue());
            if ("auxpty".equals(rule.getKey())) {
                // The material comes from the source field the mapping gives for material. Without
                // a material mapping, the property is kept unless the method is RO.
                String material = getSrcValue(srcBill, ruleMappingMap.get("material"));
                // Long.valueOf needs the mapped material text to be a number, or it throws
                // NumberFormatException.
                Boolean affects = materialMap == null || material == null ? null : materialMap.get(Long.valueOf(material));
                if (isBizTypeRO || Boolean.FALSE.equals(affects)) {
                    value = null;
                }
            }
            // getSrcValue already trims and drops blank values, so only null needs mapping to "0".
            values.add(value == null ? "0" : value);
        }
        return String.join(",", values);
    }

    /** The first non-empty value of the comma-separated source fields as text; null when all are empty. */
    private static String getSrcValue(DynamicObject srcBill, String srcFields) {
        if (CadEmptyUtils.isEmpty(srcFields)) {
            return null;
        }
        for (String field : srcFields.split(",")) {
            // Blank names in the list are skipped: "workcenter, ,costcenter" tries workcenter,
            // then costcenter, and returns the first non-blank text.
            String value = field.trim().isEmpty() ? null : srcBill.getString(field.trim());
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * The project cost app's cost objects (pct_costobject) of the org and the cost account (or
     * none) with the calc method, under the org id, each by the id its field holds (wbs or
     * projectnumber).
     */
    public static Map<String, Map<String, DynamicObject>> getPctExistCostObjectMap(Long orgId, Long costAccountId, String field,
                                                                                 String bizType) {
        Map<String, Map<String, DynamicObject>> result = new HashMap<>(4);
        QFilter filter = existFilter(orgId, costAccountId, null);
        filter.and("biztype", "=", bizType);
        for (DynamicObject costObject : DynamicObjectHelper.loadFull(getCostObjectEntity("pct"), filter, "id asc")) {
            String key = costObject.getString(field);
            // Empty values and "0", an unset reference, get no key. For each id, the lowest-id
            // cost object is kept.
            if (!CadEmptyUtils.isEmpty(key) && !"0".equals(key)) {
                result.computeIfAbsent(String.valueOf(orgId), k -> new HashMap<>(16)).putIfAbsent(key, costObject);
            }
        }
        return result;
    }

    /**
     * The project cost object of a source row: the one of the WBS its field mapped to wbs holds,
     * else the one of the project its field mapped to projectnumber holds; null when neither is
     * found.
     */
    public static DynamicObject getPCTCostObject(DynamicObject srcBill, Map<String, String> ruleMappingMap,
                                                 Map<String, DynamicObject> costObjectMap) {
        if (CadEmptyUtils.isEmpty(costObjectMap) || ruleMappingMap == null) {
            return null;
        }
        // WBS is tried before the project, so a row with both is matched by its WBS whenever that
        // WBS has a cost object.
        for (String field : Arrays.asList("wbs", "projectnumber")) {
            String value = getSrcValue(srcBill, ruleMappingMap.get(field));
            if (value != null && costObjectMap.get(value) != null) {
                return costObjectMap.get(value);
            }
        }
        return null;
    }

    public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(Long orgId, Long costAccountId, List<Long> costCenterIds,
                                                                          List<Long> probillIds) {
        // Overload that throws away the cost center found for each order entry.
        return getExistCostObjectManuEntryIdsMap(orgId, costAccountId, costCenterIds, probillIds, new HashMap<>(16));
    }

    /**
     * The order entries (probill) among those given that already have a cost object of the org's
     * cost centers, under the org id; each entry's cost center goes into probillCostcenterMap.
     */
    public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(Long orgId, Long costAccountId, List<Long> costCenterIds,
                                                                          List<Long> probillIds, Map<Long, Long> probillCostcenterMap) {
        Map<String, Set<Long>> result = new HashMap<>(4);
        if (CadEmptyUtils.isEmpty(probillIds)) {
            return result;
        }
        QFilter filter = existFilter(orgId, costAccountId, costCenterIds);
        // The order entries are passed to InFilterHelper with a batch size of 20000.
        filter.and(InFilterHelper.getQFilterByBachSize("probill", probillIds, "in", 20000));
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "probill,costcenter", filter.toArray())) {
            result.computeIfAbsent(String.valueOf(orgId), k -> new HashSet<>(16)).add(row.getLong("probill"));
            // When an entry has cost objects under several cost centers, the map keeps the one the
            // query returns last.
            probillCostcenterMap.put(row.getLong("probill"), row.getLong("costcenter"));
        }
        return result;
    }

    // ---------------------------------------------------------------- materials

    /**
     * Whether the auxiliary property of each material affects its cost (bd_material
     * auxptyaffectcost), by material id; materials that do not exist are left out.
     */
    public static Map<Long, Boolean> getAssistMap(Set<Long> materialIds, Long orgId, Long costAccountId) {
        Map<Long, Boolean> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,auxptyaffectcost",
                new QFilter("id", "in", materialIds).toArray())) {
            // Each found material maps to its flag. Materials missing from bd_material get no
            // entry, so the dimension builders treat them as affecting cost.
            result.put(row.getLong("id"), row.getBoolean("auxptyaffectcost"));
        }
        return result;
    }

    /**
     * The materials among those given whose auxiliary property affects their cost; none for the
     * order (RO) method, which does not cost by auxiliary property.
     */
    public static Set<Long> getHasAuxptyDimMat(Long orgId, Long costAccountId, Set<Long> materialIds, boolean isBizTypeRO) {
        Set<Long> result = new HashSet<>(8);
        // The RO check comes first, so no query runs for the order method.
        if (isBizTypeRO) {
            return result;
        }
        getAssistMap(materialIds, orgId, costAccountId).forEach((material, affects) -> {
            if (Boolean.TRUE.equals(affects)) {
                result.add(material);
            }
        });
        return result;
    }

    /** The material (bd_material), null when it does not exist. */
    public static DynamicObject getMaterialById(Long materialId) {
        // An empty id returns null without a read; any other id goes through the cache read.
        return CadEmptyUtils.isEmpty(materialId) ? null : BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
    }

    /**
     * The auxiliary property a cost object of the material is kept under: none (0) for the order
     * (RO) method, without a property, or when the material's property does not affect its cost
     * (the material map says so); else the property's id.
     */
    public static Long getEffectCostAuxptyNew(DynamicObject material, DynamicObject auxpty, Map<Long, Boolean> materialMap,
                                              String calmethod) {
        // A null material or property, or the RO method, gives 0.
        if (auxpty == null || material == null || CostObjectEnum.BIZTYPE_RO.getValue().equals(calmethod)) {
            return 0L;
        }
        Boolean affects = materialMap == null ? null : materialMap.get(material.getLong("id"));
        // Only an explicit false in the map drops the property; a missing entry keeps its id, as
        // in getCostObjectStrNew.
        return Boolean.FALSE.equals(affects) ? 0L : auxpty.getLong("id");
    }

    /**
     * The org's audited cost objects (for the cost account or none) by
     * "costcenter@material@bomversion@auxpty", and by "material@bomversion@auxpty" for the first
     * of each (0 for an empty version or property), for finding a row's cost object through the
     * product of its order entry.
     */
    public static Map<String, DynamicObject> getExistCostObjectMapForMaterial(Long orgId, Long costAccountId, List<Long> costCenterIds,
                                                                             String appNum) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        QFilter filter = existFilter(orgId, costAccountId, costCenterIds);
        filter.and("billstatus", "=", "C");
        for (DynamicObject costObject : DynamicObjectHelper.loadFull(getCostObjectEntity(appNum), filter, "id asc")) {
            // Each cost object is stored twice, with and without its cost center prefix, both
            // through putIfAbsent. The bare key therefore holds the lowest-id cost object across
            // all cost centers. Cost center 200 with material 5 gives "200@5@0@0" and "5@0@0".
            String key = costObject.getLong("material") + "@" + costObject.getLong("bomversion") + "@" + costObject.getLong("auxpty");
            result.putIfAbsent(costObject.getLong("costcenter") + "@" + key, costObject);
            result.putIfAbsent(key, costObject);
        }
        return result;
    }

    /**
     * The cost object rule mapping of a scheme (rulemapentity: cost object field to source
     * field); without the cost center rule when withCostCenter is false, since the caller matches
     * cost centers on its own.
     */
    public static Map<String, String> getCollConfigRuleMappingMap(DynamicObject config, Boolean withCostCenter) {
        Map<String, String> mapping = new LinkedHashMap<>(8);
        for (DynamicObject row : config.getDynamicObjectCollection("rulemapentity")) {
            String costField = row.getString("costfield");
            String srcField = row.getString("srcfield");
            // Rows missing either side are skipped. The cost center row is kept only when
            // withCostCenter is exactly TRUE, so null counts as false.
            if (CadEmptyUtils.isEmpty(costField) || CadEmptyUtils.isEmpty(srcField)
                    || (!Boolean.TRUE.equals(withCostCenter) && "costcenter".equals(costField))) {
                continue;
            }
            // Spaces are stripped from the source field list, so "a, b" becomes "a,b". A later row
            // for the same cost field replaces the earlier one.
            mapping.put(costField, srcField.replace(" ", ""));
        }
        return mapping;
    }

    /**
     * The allocation (eca) cost objects of the org with the calc method (biztype), for the cost
     * account or none and the cost centers when given: by their field values over the fields run
     * together without a separator, under the org id followed by cost center id and calc method,
     * and under the org id for the first of each.
     */
    public static Map<String, Map<String, DynamicObject>> getEcaExistCostObjectMap(Long orgId, Long costAccountId, List<Long> costCenterIds,
                                                                                 String costObjectFields, String bizType) {
        Map<String, Map<String, DynamicObject>> result = new HashMap<>(8);
        QFilter filter = existFilter(orgId, costAccountId, costCenterIds);
        filter.and("biztype", "=", bizType);
        for (DynamicObject costObject : DynamicObjectHelper.loadFull(getCostObjectEntity(null), filter, "id asc")) {
            // The empty separator runs the values together: material 5 with auxpty 0 gives "50".
            // These keys compare only with strings built the same way.
            String dimension = getCostObjectStrNew(costObject, costObjectFields, "", null, false);
            // The per-cost-center key ends with the calc method, so org 100, cost center 200 and
            // SO give "100200SO". The org-only key gathers every cost center and keeps the lowest
            // id per dimension.
            result.computeIfAbsent(String.valueOf(orgId) + costObject.getLong("costcenter") + bizType, k -> new HashMap<>(16))
                    .putIfAbsent(dimension, costObject);
            result.computeIfAbsent(String.valueOf(orgId), k -> new HashMap<>(16)).putIfAbsent(dimension, costObject);
        }
        return result;
    }

    // ---------------------------------------------------------------- updates and cost centers

    /** Moves cost objects to other cost centers; each item is "costObjectId@costCenterId". */
    public static void updateCostObject(Set<String> costObjectCostCenters) {
        List<Object[]> params = new ArrayList<>(costObjectCostCenters.size());
        for (String item : costObjectCostCenters) {
            String[] parts = item.split("@");
            // Items that do not split into exactly two parts are skipped. Long.valueOf throws on a
            // part that is not a number.
            if (parts.length == 2) {
                // Parameters follow the statement's order: the new cost center id first, then the
                // cost object id.
                params.add(new Object[]{Long.valueOf(parts[1]), Long.valueOf(parts[0])});
            }
        }
        if (!params.isEmpty()) {
            // The update goes straight to the table as SQL in one batch on the cal route, not
            // through the entity save services.
            DB.executeBatch(new DBRoute("cal"), "update t_cad_costobject set fcostcenterid = ? where fid = ?", params);
        }
    }

    /**
     * The cost center relation row valid on the date (effectdate and expdate, either may be empty),
     * the first such row; without a date the first row. Null when none is valid.
     */
    public static DynamicObject getCostCenterBySrcBillDate(Date date, List<DynamicObject> relations) {
        if (CadEmptyUtils.isEmpty(relations)) {
            return null;
        }
        for (DynamicObject relation : relations) {
            Date effect = relation.getDate("effectdate");
            Date expire = relation.getDate("expdate");
            // Boundary dates count as valid at both ends, so a row effective on the given date
            // with no expiry is returned. Rows are checked in list order, so among overlapping
            // rows the caller's order decides.
            if (date == null || ((effect == null || !effect.after(date)) && (expire == null || !expire.before(date)))) {
                return relation;
            }
        }
        return null;
    }
}
