/*
 * Turns one config's source rows into unsaved target objects, in a fixed order per row. Field
 * mappings come first, with costcenter held back; then the cost center is resolved from the
 * now-mapped bookdate. Fixed select values follow, then material from the order entry, and finally
 * defaults for fields still empty. Fixed values overwrite while defaults only fill empties, so
 * fixed values win over mappings and mappings win over defaults. Referenced objects are loaded
 * through a per-call cache keyed by entity and id, shared by all rows.
 */
package kd.macc.cad.business.config.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The engine's transfer: a new target object per source row. Each field mapping copies the first
 * non-empty of its source fields (a reference as the referenced object); the target's costcenter
 * is the source's cost center, or the cost center the source's production org, department or work
 * center stands for through the collection's cost center relations (among the cost centers
 * collected for, valid on the target's bookdate). Select-value mappings set their fixed values.
 * Fields no mapping set get the collection's defaults: org, costaccount, appnum, the config
 * (collconfig), the source entity (srcbilltype), bill number and row (srcbillnumber, srcbillrow),
 * the audited status (billstatus "C") and a bill number of the source row (billno: the source's
 * number, entry seq and sub-entry seq joined by "-"). "entry.field" targets go to the first row of
 * the entry.
 */
class ConfigBillTransfer implements IBillTransfer {

    private static final String COST_CENTER = "costcenter";

    private final String targetEntity;

    /**
     * Fallback app number, used only when the context's parameters carry none.
     */
    private final String appNum;

    ConfigBillTransfer(String targetEntity, String appNum) {
        this.targetEntity = targetEntity;
        this.appNum = appNum;
    }

    @Override
    public BillTransferResult doTransfer(DynamicObject[] srcBills, DynamicObject config, CollConifgContext context) {
        BillTransferResult result = new BillTransferResult();
        // With no rows the result is empty, and no mappings are loaded.
        if (CadEmptyUtils.isEmpty(srcBills)) {
            return result;
        }
        String sourceBill = config.getString("sourcebill.id");
        // Field mappings are reloaded for this one config, as target field to a comma-separated
        // list of source fields.
        Map<String, String> mapping = new CollConfigMappingService().getCollConfigMappingMap(Collections.singletonList(config))
                .get(config.getLong("id"));
        Map<String, DynamicObject> refCache = new HashMap<>(64);
        // Empty when no cost center was named, which the relation filter reads as no restriction.
        Set<Long> costCenters = new HashSet<>(Arrays.asList(context.getParam().getCostCenterIds()));
        for (DynamicObject src : srcBills) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            String costCenterPath = null;
            Object costCenterValue = null;
            for (Map.Entry<String, String> fieldMapping : mapping.entrySet()) {
                String path = null;
                Object value = null;
                // Each source field is tried in list order and the first non-empty one is kept.
                // When all are empty, path and value end as the last field's, e.g. "a, b" with a
                // null and b 0 keeps path b and value 0.
                for (String srcField : fieldMapping.getValue().split(",")) {
                    path = srcField.trim();
                    value = src.get(path);
                    if (!isEmptyValue(value)) {
                        break;
                    }
                }
                // The cost center is set after all mappings, because resolving it through
                // relations needs bookdate, which a later mapping may set.
                if (COST_CENTER.equals(fieldMapping.getKey())) {
                    costCenterPath = path;
                    costCenterValue = value;
                    continue;
                }
                // A reference source field is replaced by the loaded object of its entity; a plain
                // field copies the value as read.
                String refEntity = EntityPropertyHelper.getRefEntity(sourceBill, path);
                setValue(target, fieldMapping.getKey(), refEntity == null ? value : load(refEntity, value, refCache));
            }
            // Without a costcenter mapping the field is left for a fixed value. A mapped cost
            // center that cannot be resolved is set to null.
            if (costCenterPath != null) {
                target.set(COST_CENTER, toCostCenter(sourceBill, costCenterPath, costCenterValue, target, context, costCenters, refCache));
            }
            for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
                // Fixed select values are set after the mappings, so they replace any mapped value
                // of the same field. A fixed costcenter given as an id is loaded as a cost center
                // object.
                if (CollConfigMappingService.isFixed(row) && !CadEmptyUtils.isEmpty(row.getString("costfield"))) {
                    Object value = row.get("sourcedata");
                    if (COST_CENTER.equals(row.getString("costfield")) && !(value instanceof DynamicObject)) {
                        value = load("bos_costcenter", value, refCache);
                    }
                    setValue(target, row.getString("costfield"), value);
                }
            }
            // The order entry's material comes after the mappings and fixed values, so it only
            // fills a material neither of them set.
            fillMaterialByOrderEntry(src, target, context, refCache);
            // Defaults fill only fields that are still empty, so any mapped or fixed value is
            // kept.
            setDefault(target, "org", context.getParam().getCalOrgId());
            setDefault(target, "costaccount", context.getParam().getCostAccountId());
            setDefault(target, "appnum", CadEmptyUtils.isEmpty(context.getParam().getAppnum()) ? appNum : context.getParam().getAppnum());
            setDefault(target, "collconfig", config.getLong("id"));
            setDefault(target, "srcbilltype", sourceBill);
            setDefault(target, "srcbillnumber", src.getString("billno"));
            // Sources read without entry rows get srcbillrow 0.
            setDefault(target, "srcbillrow", src.containsProperty("entryseq") ? src.getInt("entryseq") : 0);
            setDefault(target, "billstatus", "C");
            setDefault(target, "billno", rowBillNo(src));
            result.getSrcAndTargetBillsMap().put(src, target);
        }
        return result;
    }

    /**
     * The cost center of a source row: the source value itself when it is a cost center (or of
     * unknown kind), else through the relations of its entity and id (or of its whole entity).
     */
    private DynamicObject toCostCenter(String sourceBill, String path, Object value, DynamicObject target, CollConifgContext context,
                                       Set<Long> costCenters, Map<String, DynamicObject> refCache) {
        if (isEmptyValue(value)) {
            return null;
        }
        // The id is the primary key of a loaded reference, or otherwise the raw value.
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        String refEntity = EntityPropertyHelper.getRefEntity(sourceBill, path);
        // A field whose reference entity is unknown, or is the cost center entity, is taken as the
        // cost center itself. Any other entity goes through relations: the object's own relations
        // first, then those for its whole entity.
        if (refEntity != null && !"bos_costcenter".equals(refEntity)) {
            List<DynamicObject> relations = new ArrayList<>(4);
            Map<String, List<DynamicObject>> sourceData = context.getCostCenterSourceDataMap();
            relations.addAll(sourceData.getOrDefault(refEntity + "@" + id, Collections.emptyList()));
            relations.addAll(sourceData.getOrDefault(refEntity, Collections.emptyList()));
            // Relations to cost centers outside the collected set are dropped, unless no cost
            // center was named at all.
            relations.removeIf(relation -> !costCenters.isEmpty() && !costCenters.contains(relation.getLong("costcenter")));
            // The remaining relations and the target's bookdate go to CostObjectHelper, which
            // returns one of them or null. Null leaves the target without a cost center.
            DynamicObject relation = CostObjectHelper.getCostCenterBySrcBillDate(target.getDate("bookdate"), relations);
            if (relation == null) {
                return null;
            }
            id = relation.getLong("costcenter");
        }
        return load("bos_costcenter", id, refCache);
    }

    /** A material still empty is taken from the order entry the row names (sumentry.manufactureentryid and the like). */
    private void fillMaterialByOrderEntry(DynamicObject src, DynamicObject target, CollConifgContext context,
                                          Map<String, DynamicObject> refCache) {
        // The column scan is skipped when no order entry materials were read ahead or when the
        // material is already set.
        if (context.getManuToMaterialMap().isEmpty() || !isEmptyValue(target.get("material"))) {
            return;
        }
        // Any column whose name ends in manufactureentryid counts, taken in the row's column
        // order; the first one with a known material wins.
        for (String column : src.values().keySet()) {
            if (column.endsWith("manufactureentryid")) {
                Long material = context.getManuToMaterialMap().get(src.getLong(column));
                if (material != null) {
                    target.set("material", load("bd_material", material, refCache));
                    return;
                }
            }
        }
    }

    /** The source row's number: "billno", then "-entryseq" and "-subentryseq" when it reads those rows. */
    private static String rowBillNo(DynamicObject src) {
        String billNo = src.getString("billno");
        // Example: billno "B1" with entryseq 2 and subentryseq 3 gives "B1-2-3". Without entryseq
        // the sub-entry seq is ignored, and a null billno stays null.
        if (billNo != null && src.containsProperty("entryseq")) {
            billNo = billNo + "-" + src.getInt("entryseq");
            if (src.containsProperty("subentryseq")) {
                billNo = billNo + "-" + src.getInt("subentryseq");
            }
        }
        return billNo;
    }

    /** The referenced object, or null when the id is empty or names no object. */
    private static DynamicObject load(String entity, Object id, Map<String, DynamicObject> refCache) {
        if (isEmptyValue(id)) {
            return null;
        }
        Object pk = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
        String key = entity + "@" + pk;
        // The check uses containsKey rather than a null check, so an id that loads nothing is
        // cached as null and is not looked up again for other rows.
        if (!refCache.containsKey(key)) {
            refCache.put(key, BusinessDataServiceHelper.loadSingleFromCache(pk, entity));
        }
        return refCache.get(key);
    }

    private static void setValue(DynamicObject target, String field, Object value) {
        // A dotted field such as "entryentity.qty" writes to the first row of that entry, adding a
        // row when the entry is empty. Only the first dot splits, so the rest is the row's field
        // name.
        int dot = field.indexOf('.');
        if (dot < 0) {
            target.set(field, value);
            return;
        }
        DynamicObjectCollection rows = target.getDynamicObjectCollection(field.substring(0, dot));
        DynamicObject row = rows.isEmpty() ? rows.addNew() : rows.get(0);
        row.set(field.substring(dot + 1), value);
    }

    private static void setDefault(DynamicObject target, String field, Object value) {
        // A null default never overwrites, while an existing empty value such as 0 or a blank
        // string is replaced.
        if (isEmptyValue(target.get(field)) && value != null) {
            target.set(field, value);
        }
    }

    private static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Number) {
            // A zero Integer or Long counts as empty, as an unset id does, but a BigDecimal zero
            // does not, so a mapped zero amount is kept. Non-string objects other than numbers are
            // never empty.
            return ((Number) value).longValue() == 0L && !(value instanceof BigDecimal);
        }
        return value instanceof String && ((String) value).trim().isEmpty();
    }
}
