/*
 * Finds and builds the product groups of order cost objects. Lookups by order entry (existing cost
 * objects and their groups), by main product key (the org's groups) and by BOM (co-product
 * weights) feed getOrCreatPg. getOrCreatPg reuses or creates one group per main order row and adds
 * every produced material to the group's entry. pgMainMap is shared state:
 * getProductGruopMainMatMap fills it, getOrCreatPg reads and extends it, and dealProductGroup
 * reduces it to distinct groups. Keys must be built the same way in both places: the order entry
 * id when grouping per order, else material@auxpty@bomversion.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Product groups (cad_productintogroup) of the order (RO) cost objects of an accounting org: a
 * main product (material, with its auxiliary property auxpty and BOM version bomversion, or its
 * order entry probill when groups are made per order) and, in entry entryentity, every material
 * produced with it (material, producttype, weight). A manufacturing order's main product row
 * (producttype "C") and its joint and by-product rows form one group; the joint products' weights
 * come from the co-product entry (copentry: copentrymaterial, copentryweight) of the main row's
 * BOM (pdm_mftbom).
 */
public class CostObjectProductGroupHelper {

    /**
     * Entity name used both to load groups and to generate ids for new ones.
     */
    private static final String GROUP = "cad_productintogroup";

    private CostObjectProductGroupHelper() {
    }

    /**
     * The order entries among those given whose cost object (of the org's cost centers, for the
     * cost account or none) already belongs to a product group, with the group's main cost object:
     * a main product's own id, any other product's mainproobj.
     */
    public static Map<Long, Long> getExistEntryIdMainObjMap(Long orgId, Long costAccountId, List<Long> costCenterIds, List<Object> entryIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(entryIds)) {
            return result;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        // Cost objects with no cost account carry 0, so 0 is always matched; a null account
        // becomes 0, so then only those objects match.
        filter.and("costaccount", "in", Arrays.asList(0L, costAccountId == null ? 0L : costAccountId));
        filter.and("probill", "in", entryIds);
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filter.and("costcenter", "in", costCenterIds);
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id,probill,producttype,productgroup,mainproobj",
                filter.toArray())) {
            // Cost objects outside any group are skipped, so the map holds only grouped entries.
            if (row.getLong("productgroup") == 0L) {
                continue;
            }
            // A main product row is its own main object. For example, a joint product row with
            // mainproobj 500 maps its probill to 500.
            long mainObj = "C".equals(row.getString("producttype")) ? row.getLong("id") : row.getLong("mainproobj");
            // A non-main row whose mainproobj is 0 is left out rather than mapped to 0.
            if (mainObj != 0L) {
                result.put(row.getLong("probill"), mainObj);
            }
        }
        return result;
    }

    /**
     * The org's product groups of the main products, keyed as {@link #getOrCreatPg} looks them up:
     * the order entry id when groups are made per order, else "material@auxpty@bomversion".
     */
    public static Map<String, DynamicObject> getProductGruopMainMatMap(String orgId, Set<Object> mainMatIds, List<Long> mainProBillIds,
                                                                      boolean groupPOGen) {
        Map<String, DynamicObject> result = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId));
        // The set is copied to a list for the "in" condition.
        filter.and("material", "in", new ArrayList<>(mainMatIds));
        // mainProBillIds is only read in per-order mode.
        if (groupPOGen) {
            filter.and("probill", "in", mainProBillIds);
        }
        // Loaded as full entities rather than flat query rows, so getOrCreatPg can add entry rows
        // to them.
        for (DynamicObject group : BusinessDataServiceHelper.load(GROUP,
                "id,number,org,createorg,material,auxpty,bomversion,probill,creator,createtime,modifier,modifytime,"
                        + "entryentity.material,entryentity.producttype,entryentity.weight",
                filter.toArray(), "id asc")) {
            String key = groupPOGen ? String.valueOf(group.getLong("probill"))
                    : materialKey(group.getLong("material"), group.getLong("auxpty"), group.getLong("bomversion"));
            // Rows come in ascending id order, so putIfAbsent keeps the oldest group when several
            // share a key.
            result.putIfAbsent(key, group);
        }
        return result;
    }

    /** The existing cost objects of the order entries (of the org, for the cost account or none), by entry id. */
    public static Map<Long, DynamicObject> getExistCostObjectNoGroup(Long orgId, Long costAccountId, Set<Long> entryIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(entryIds)) {
            return result;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "in", Arrays.asList(0L, costAccountId == null ? 0L : costAccountId));
        filter.and("probill", "in", entryIds);
        for (DynamicObject costObject : BusinessDataServiceHelper.load("cad_costobject",
                "id,billno,org,costaccount,costcenter,probill,producttype,productgroup,mainproobj,weight,auxpty,bomversion", filter.toArray(), "id asc")) {
            // With ascending ids and putIfAbsent, the oldest cost object of an entry is kept.
            result.putIfAbsent(costObject.getLong("probill"), costObject);
        }
        return result;
    }

    /** The co-product weights of the main rows' BOMs, keyed "bomid@material". */
    public static Map<String, BigDecimal> getProBillBomComp(DynamicObjectCollection mainMatRows) {
        Map<String, BigDecimal> result = new HashMap<>(16);
        List<Long> bomIds = new ArrayList<>(8);
        for (DynamicObject row : mainMatRows) {
            // A row with no bomid property, or with bomid 0, contributes no BOM.
            if (row.containsProperty("bomid") && row.getLong("bomid") != 0L) {
                bomIds.add(row.getLong("bomid"));
            }
        }
        if (bomIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom",
                "id,copentry.copentrymaterial material,copentry.copentryweight weight", new QFilter("id", "in", bomIds).toArray())) {
            // Query rows with material 0 carry no co-product and are skipped.
            if (row.getLong("material") != 0L) {
                // Example: BOM 10 with co-product material 20 of weight 0.3 gives "10@20" → 0.3,
                // the key getOrCreatPg builds from the main row's bomid and a row's material.
                result.put(row.getLong("id") + "@" + row.getLong("material"), row.getBigDecimal("weight"));
            }
        }
        return result;
    }

    /** The group of the order rows (main row first) when materials are related by group: no BOM weights. */
    public static DynamicObject getOrCreatPg(Map<String, DynamicObject> pgMainMap, Map.Entry<Long, List<DynamicObject>> entryIdGroup,
                                             String orgId, boolean groupPOGen, Map<Long, Long[]> entryIdToMatAuxptyMap) {
        // With no BOM weights and no weightMap, non-main rows get a null weight and nothing is
        // recorded per entry.
        return getOrCreatPg(pgMainMap, entryIdGroup, null, orgId, null, groupPOGen, entryIdToMatAuxptyMap);
    }

    /**
     * The product group of the order rows keyed by the main row's entry id: the group an existing
     * main cost object already has (pgMainMap under the entry id), else the org's group of the main
     * product, else a new one put into pgMainMap. Every row's material gets an entry row; a joint
     * product's weight from the main row's BOM goes into weightMap under the row's entry id.
     */
    public static DynamicObject getOrCreatPg(Map<String, DynamicObject> pgMainMap, Map.Entry<Long, List<DynamicObject>> entryIdGroup,
                                             Map<String, BigDecimal> proBillBomComp, String orgId, Map<Long, BigDecimal> weightMap,
                                             boolean groupPOGen, Map<Long, Long[]> entryIdToMatAuxptyMap) {
        List<DynamicObject> rows = entryIdGroup.getValue();
        if (CadEmptyUtils.isEmpty(rows)) {
            // An empty row list adds nothing to pgMainMap.
            return null;
        }
        Long mainEntryId = entryIdGroup.getKey();
        // Precondition: the main row is first; its material, aux property and BOM define the
        // group.
        DynamicObject mainRow = rows.get(0);
        long mainMaterial = mainRow.getLong("material");
        Long[] auxAndBom = entryIdToMatAuxptyMap == null ? null : entryIdToMatAuxptyMap.get(mainEntryId);
        // A missing map, entry or element counts as 0, so the key matches what materialKey builds
        // from loaded groups.
        long auxpty = auxAndBom == null || auxAndBom[0] == null ? 0L : auxAndBom[0];
        long bomVersion = auxAndBom == null || auxAndBom[1] == null ? 0L : auxAndBom[1];
        String key = groupPOGen ? String.valueOf(mainEntryId) : materialKey(mainMaterial, auxpty, bomVersion);
        // The entry-id lookup runs first even when not grouping per order, so a group stored under
        // the entry id wins over the material key.
        DynamicObject group = pgMainMap.get(String.valueOf(mainEntryId));
        if (group == null) {
            group = pgMainMap.get(key);
        }
        if (group == null) {
            group = BusinessDataServiceHelper.newDynamicObject(GROUP);
            // The id is set at creation so dealProductGroup can tell groups apart by primary key.
            group.set("id", DB.genLongId(GROUP));
            group.set("org", Long.valueOf(orgId));
            group.set("material", mainMaterial);
            group.set("auxpty", auxpty);
            group.set("bomversion", bomVersion);
            if (groupPOGen) {
                group.set("probill", mainEntryId);
            }
            group.set("creator", RequestContext.get().getCurrUserId());
            group.set("createtime", TimeServiceHelper.now());
            // Stored under the key, so later orders with the same main product (or the same entry)
            // reuse this group within the run.
            pgMainMap.put(key, group);
        }
        DynamicObjectCollection entries = group.getDynamicObjectCollection("entryentity");
        // Every row's co-product weight is looked up in the main row's BOM.
        long mainBom = mainRow.containsProperty("bomid") ? mainRow.getLong("bomid") : 0L;
        for (DynamicObject row : rows) {
            long material = row.getLong("material");
            boolean known = false;
            // A material already in the entry gets no second row, and its stored weight is not
            // changed.
            for (DynamicObject entry : entries) {
                known = known || entry.getLong("material") == material;
            }
            // The main product weighs 1. A joint product with material 20 under main BOM 10 takes
            // proBillBomComp "10@20", e.g. 0.3; with no match its weight is null.
            BigDecimal weight = "C".equals(row.getString("producttype")) ? BigDecimal.ONE : null;
            if (proBillBomComp != null && !"C".equals(row.getString("producttype"))) {
                weight = proBillBomComp.get(mainBom + "@" + material);
            }
            // Only non-main rows with a weight are recorded, keyed by the row's entryId property.
            if (weight != null && weightMap != null && !"C".equals(row.getString("producttype"))) {
                weightMap.put(row.getLong("entryId"), weight);
            }
            if (!known) {
                DynamicObject entry = entries.addNew();
                entry.set("material", material);
                entry.set("producttype", row.getString("producttype"));
                entry.set("weight", weight);
            }
        }
        return group;
    }

    /** The distinct product groups held in the map (a group kept under several keys counts once). */
    public static List<DynamicObject> dealProductGroup(Map<String, DynamicObject> pgMainMap) {
        Map<Object, DynamicObject> groups = new LinkedHashMap<>(16);
        for (DynamicObject group : pgMainMap.values()) {
            // The same group can sit under both an entry id and a material key; deduping by
            // primary key keeps it once, in first-seen order.
            groups.putIfAbsent(group.getPkValue(), group);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Example: material 20 with no aux property or BOM version gives "20@0@0".
     */
    private static String materialKey(long material, long auxpty, long bomVersion) {
        return material + "@" + auxpty + "@" + bomVersion;
    }
}
