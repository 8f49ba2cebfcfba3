/*
 * Assembles the select-field string used to read a source bill for one config: fixed identity
 * columns, entry and sub-entry ids, the product tree for manufacturing orders, and every mapped
 * source path. The entry names are inferred from dotted paths in the field mapping, so the same
 * mapping drives both the name helpers and the select builder. A LinkedHashSet keeps first-seen
 * order and drops any path that is added twice.
 */
package kd.macc.cad.business.config.engine.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds what the engine reads from a source bill for one config. Every source row carries the
 * bill's "id" and "billno", the source entity as "billtype", and, when the mapping reads an entry
 * ("entry.field"), the entry's id and seq as "entryId" and "entryseq" (and a sub-entry's as
 * "subentryId" and "subentryseq"), so the collections can name a row as billno@entryseq@billtype;
 * then every source field of the field and rule mappings under its own path. Rows of
 * manufacturing orders also carry their product tree: "nodeId", "pnodeId", "producttype", the
 * main product "material" and the row's BOM "bomid".
 */
public class CollectEngineHelper {

    /** Source entities of manufacturing orders, whose entries form a product tree. */
    public static final List<String> MFT_ORDERS = Arrays.asList("pom_mftorder", "om_mftorder", "prop_mftorder");

    /**
     * This string is split on commas when added, so each aliased item must contain no comma of its
     * own.
     */
    private static final String MFT_TREE_FIELDS = "treeentryentity.id AS nodeId,treeentryentity.pid AS pnodeId,"
            + "treeentryentity.producttype AS producttype,treeentryentity.material.masterid AS material,treeentryentity.bomid AS bomid";

    private CollectEngineHelper() {
    }

    /**
     * The select fields of the config's source bill, comma-separated; empty when the config maps
     * no source field (the collections then skip it).
     */
    public static String getSrcSelectFields(DynamicObject config, Map<String, String> fieldMappingMap,
                                            Map<String, String> ruleMappingMap, CollConifgContext context) {
        // Rule mappings alone never produce a select list, because an empty field mapping returns
        // "" before they are read.
        if (CadEmptyUtils.isEmpty(fieldMappingMap)) {
            return "";
        }
        String sourceBill = config.getString("sourcebill.id");
        Set<String> fields = new LinkedHashSet<>(32);
        fields.add("id");
        fields.add("billno");
        // The source entity id is emitted as a quoted constant so that each row names its own bill
        // type; for example, sourcebill pom_mftorder gives 'pom_mftorder' AS billtype.
        fields.add("'" + sourceBill + "' AS billtype");
        String entryEntity = getSrcEntryEntityName(fieldMappingMap);
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            fields.add(entryEntity + ".id AS entryId");
            fields.add(entryEntity + ".seq AS entryseq");
        }
        String subEntryEntity = getSrcSubEntryEntityName(fieldMappingMap);
        if (!CadEmptyUtils.isEmpty(subEntryEntity)) {
            fields.add(subEntryEntity + ".id AS subentryId");
            fields.add(subEntryEntity + ".seq AS subentryseq");
        }
        if (MFT_ORDERS.contains(sourceBill)) {
            // The tree items carry aliases, so a mapped path such as treeentryentity.material,
            // written without the alias, is added as a separate item and is not dropped as a
            // duplicate.
            fields.addAll(Arrays.asList(MFT_TREE_FIELDS.split(",")));
        }
        addSourceFields(fields, fieldMappingMap);
        // The rule mapping may be null here, unlike the field mapping, which was already checked.
        if (ruleMappingMap != null) {
            addSourceFields(fields, ruleMappingMap);
        }
        return String.join(",", fields);
    }

    /**
     * The entry the mapping reads: the first part of dotted source fields (the last one found
     * wins, as the collections read it); empty when every field is on the bill's header.
     */
    public static String getSrcEntryEntityName(Map<String, String> fieldMappingMap) {
        String entryEntity = "";
        if (fieldMappingMap == null) {
            return entryEntity;
        }
        for (String value : fieldMappingMap.values()) {
            for (String field : StringUtils.split(value, ",")) {
                String[] parts = StringUtils.split(field, ".");
                if (parts.length > 1) {
                    // This is overwritten on every dotted path, so {a=entry1.x, b=entry2.y} yields
                    // entry2, and a sub-entry path such as entry.sub.f still yields entry.
                    entryEntity = parts[0];
                }
            }
        }
        return entryEntity;
    }

    /**
     * The sub-entry the mapping reads: "entry.subentry" of the first field with three or more
     * parts whose second part is an entry; empty when there is none.
     */
    public static String getSrcSubEntryEntityName(Map<String, String> fieldMappingMap) {
        if (fieldMappingMap == null) {
            return "";
        }
        for (String value : fieldMappingMap.values()) {
            for (String field : StringUtils.split(value, ",")) {
                String[] parts = StringUtils.split(field, ".");
                // The test is a substring match on the name, so treeentryentity.subentryentity.qty
                // yields "treeentryentity.subentryentity".
                if (parts.length > 2 && parts[1].contains("entry")) {
                    return parts[0] + "." + parts[1];
                }
            }
        }
        return "";
    }

    /**
     * Each path is trimmed, and whitespace-only pieces are skipped; StringUtils.split has already
     * dropped the empty tokens between doubled commas.
     */
    private static void addSourceFields(Set<String> fields, Map<String, String> mapping) {
        for (String value : mapping.values()) {
            for (String field : StringUtils.split(value, ",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
    }
}
