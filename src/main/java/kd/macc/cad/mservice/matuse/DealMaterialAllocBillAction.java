/*
 * Finds material-usage collection rows that changed on re-collection and removes the allocation
 * bills built from them. For each collection config that has a result, countCostUpdate compares
 * old and new bills row by row and adds the ids of changed old rows to the context's change-entry
 * map. dealMatAlloc then deletes the allocation bills tied to those ids that have no voucher. In
 * the sca app, except when the source entity is im_materialreqoutbill, new and changed rows also
 * become cost change records appended to the context. countCostUpdate must run before
 * dealMatAlloc, because dealMatAlloc reads only the map that countCostUpdate fills.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 处理材料耗用分配单的数据
 */
public class DealMaterialAllocBillAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(DealMaterialAllocBillAction.class);

    @Override
    protected void doExecute() {
        Map<DynamicObject,Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<String, MatUseResultArgs> matUseResultMap = getMatUseContext().getMatUseResultMap();
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("处理材料耗用分配单", "DealMaterialAllocBillAction_0", "macc-cad-mservice", new Object[0]));
        if (CadEmptyUtils.isEmpty(matUseResultMap)) {
            getMatUseContext().getCollectReport().logCheckDesc(ResManager.loadKDString("材料耗用分配单处理完成。", "DealMaterialAllocBillAction_1", "macc-cad-mservice", new Object[0]));
            return;
        }

        refreshProgress(ResManager.loadKDString("材料耗用分配单数据处理中。","DealMaterialAllocBillAction_2", "macc-cad-mservice",  new Object[0]), 17, 0, false);
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBillEntity = config.getString("sourcebill.id");
            String key = config.getString("id");
            // Results are looked up by the config id as a string, and the field mapping below by
            // the same id as a long. Configs with no result are skipped entirely.
            MatUseResultArgs matUseResultArgs = matUseResultMap.get(key);
            if (matUseResultArgs == null) {
                continue;
            }
            List<DynamicObject> newBillList = matUseResultArgs.getNewBillList();
            DynamicObject[] matUseCollects = matUseResultArgs.getOldMatUseCollects();
            Map<String, String> collMappingMap = collConfigMappingMap.get(config.getLong("id"));
            // This call must come before dealMatAlloc because it fills the context's change-entry
            // map. The loop never clears that map, so each later config also acts on ids added by
            // earlier configs.
            countCostUpdate(newBillList, matUseCollects, collMappingMap.keySet());
            dealMatAlloc(sourceBillEntity);

            // The same sca and im_materialreqoutbill conditions decide, inside dealMatAlloc,
            // whether deleted allocation bills get cost change records.
            if ("sca".equals(getMatUseContext().getMatUseArgs().getAppNum()) && !"im_materialreqoutbill".equals(sourceBillEntity)) {
                DynamicObjectCollection costObjectAccounts = getCostObjectAccount(matUseResultArgs.getExistCostObjects(), "id");
                writeCostChangeRecForNewAndUpdate(costObjectAccounts, newBillList, matUseCollects, collMappingMap.keySet());

            }
        }
        refreshProgress(ResManager.loadKDString("材料耗用分配单的数据处理完成。","DealMaterialAllocBillAction_3", "macc-cad-mservice",  new Object[0]), 19, 0, false);
        getMatUseContext().getCollectReport().logCheckDesc(ResManager.loadKDString("材料耗用分配单处理完成。", "DealMaterialAllocBillAction_1", "macc-cad-mservice", new Object[0]));
    }

    /**
     * Deletes allocation records for every old row id in the change-entry map, and does nothing
     * when the map is null or empty. Only bills of the current app and cost account are matched.
     * In sca only sca_matalloc is touched. Any other app clears both aca_matalloc and
     * cad_costcenteralloc.
     */
    private void dealMatAlloc(String entity) {
        Map<Long, Set<Long>> changeEntryIdMap = getMatUseContext().getChangeEntryIdMap();
        if (changeEntryIdMap == null || changeEntryIdMap.isEmpty()) {
            return;
        }
        // The map's values are old collection row ids, which countCostUpdate parses from each
        // row's text. Keys are ignored here.
        Set<Long> allocSrcBillIds = new HashSet<>();
        for (Set<Long> changeEntryIdSet : changeEntryIdMap.values()) {
            allocSrcBillIds.addAll(changeEntryIdSet);
        }
        String appNum = getMatUseContext().getMatUseArgs().getAppNum();
        List<QFilter> qf = new ArrayList<>();
        qf.add(new QFilter("appnum", "=", appNum));
        qf.add(new QFilter("costaccount", "=", getMatUseContext().getMatUseArgs().getCostAccountId()));
        // Vouchernum must be empty or a single space, so bills that already carry a voucher number
        // are never deleted.
        qf.add(new QFilter("vouchernum", "in", new String[]{" ", ""}));
        // When no current period is found, the period condition is omitted and matching bills of
        // every period are deleted.
        DynamicObject period = PeriodHelper.getCurrentPeriod(getMatUseContext().getMatUseArgs().getCostAccountId());
        if (period != null) {
            qf.add(new QFilter("period", "=", period.getLong("id")));
        }
        if ("sca".equals(getMatUseContext().getMatUseArgs().getAppNum())) {
            qf.add(new QFilter("matcollect", "in", allocSrcBillIds));

            // The ids are read before the delete so that deletion cost change records can still be
            // written for bills that are about to disappear.
            DynamicObjectCollection allocBills = QueryServiceHelper.query("sca_matalloc", "id", qf.toArray(new QFilter[0]));
            if (!"im_materialreqoutbill".equals(entity) && allocBills != null && allocBills.size() > 0) {
                Set<Long> allocBillIds = DynamicObjectHelper.getIdSet(allocBills, "id");
                logger.info("记录删除的分配单的成本变更记录（包含删除未结算的成本变更记录）");
                CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBillIds);
            }
            DeleteServiceHelper.delete("sca_matalloc", qf.toArray(new QFilter[0]));
        } else {
            // Allocation bills are also matched through merged source entries, not only through
            // their direct collection link.
            qf.add(new QFilter("matcollect", "in", allocSrcBillIds).or("srcmergeentry.srcmermatcollid", "in", allocSrcBillIds));
            DeleteServiceHelper.delete("aca_matalloc", qf.toArray(new QFilter[0]));

            // A separate filter list is used because cost center allocations link to the row id
            // through their source entry, not through matcollect.
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(new QFilter("appnum", "=", appNum));
            filters.add(new QFilter("costaccount", "=", getMatUseContext().getMatUseArgs().getCostAccountId()));
            filters.add(new QFilter("vouchernum", "in", new String[]{" ", ""}));
            if (period != null) {
                filters.add(new QFilter("period", "=", period.getLong("id")));
            }
            filters.add(new QFilter("srcbillentryentity.srcbillentryid", "in", allocSrcBillIds));
            DeleteServiceHelper.delete("cad_costcenteralloc", filters.toArray(new QFilter[0]));
        }
    }

    /**
     * 比较每行，有任何一个变化就算变化，记录变化行的分录id
     */
    private void countCostUpdate(List<DynamicObject> newMatUseCollects, DynamicObject[] oldMatUseCollects, Set<String> selectFields) {
        if (newMatUseCollects == null || newMatUseCollects.isEmpty()) {
            return;
        }
        // Both maps are keyed by source bill entry id, each holding seq mapped to "rowId@values@".
        // Example: old "101@M1@2@" and new "101@M1@3@" at the same seq differ, so 101 is added
        // under that source entry id.
        Map<Long, Map<Integer, String>> oldRowEffeValueMap = getRowEffeValueMap(oldMatUseCollects, selectFields);
        Map<Long, Map<Integer, String>> newRowEffeValueMap = getRowEffeValueMap(newMatUseCollects.toArray(new DynamicObject[0]), selectFields);
        for (Map.Entry<Long, Map<Integer, String>> currOldBillEntry : oldRowEffeValueMap.entrySet()) {
            Map<Integer, String> currOldBillMap = currOldBillEntry.getValue();
            Map<Integer, String> currNewBillMap = newRowEffeValueMap.get(currOldBillEntry.getKey());
            // Old rows whose source entry no longer appears in the new bills are not recorded as
            // changes.
            if (currNewBillMap == null) {
                continue;
            }
            for (int seq : currOldBillMap.keySet()) {
                String oldValueStr = currOldBillMap.get(seq) == null ? "" : currOldBillMap.get(seq);
                // If the new row sits at a different seq, this is null and the row counts as
                // changed. A null old value is compared as "".
                String newValueStr = currNewBillMap.get(seq);

                boolean isChanged = !oldValueStr.equals(newValueStr);
                if (isChanged) {
                    Set<Long> entryIds = getMatUseContext().getChangeEntryIdMap().computeIfAbsent(currOldBillEntry.getKey(), s -> new HashSet<>());
                    String[] oldValueArr = oldValueStr.split("@");
                    if (oldValueArr != null && oldValueArr.length > 0) {
                        // The first token is the old row id prefixed by getRowEffeValueMap. An
                        // empty token is recorded as 0.
                        Long entryId = Long.parseLong(StringUtils.isEmpty(oldValueArr[0]) ? "0" : oldValueArr[0]);
                        entryIds.add(entryId);
                    }
                }
            }
        }


    }

    /**
     * Each inner map holds exactly one entry, the row's own seq. When several rows share a source
     * bill entry id, the last row read replaces the earlier ones.
     */
    private Map<Long, Map<Integer, String>> getRowEffeValueMap(DynamicObject[] matUseCollects, Set<String> selectFields) {
        Map<Long, Map<Integer, String>> rowEffeValueMap = new HashMap<>(16);
        if (matUseCollects == null) {
            return rowEffeValueMap;
        }

        for (DynamicObject matUseBill : matUseCollects) {
            DynamicObjectCollection rows = matUseBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                Map<Integer, String> currBillMap = new HashMap<>(16);
                String changeText = getChangeText(matUseBill, row, selectFields);
                // Because the row id is part of the compared text, a row whose id changed also
                // counts as changed.
                changeText = row.getLong("id") + "@" + changeText;
                currBillMap.put(row.getInt("seq"), changeText);
                rowEffeValueMap.put(row.getLong("sourcebillentryid"), currBillMap);
            }
        }
        return rowEffeValueMap;
    }

    /**
     * Builds the comparison text for one row: header field values come first, then entry field
     * values, each followed by "@". Example: fields {qty, entryentity.costobject} with qty 2 and
     * cost object 55 give "2@55@". Reference fields contribute their id.
     */
    private String getChangeText(DynamicObject bizBill, DynamicObject row, Set<String> selectFields) {
        String join = "@";
        StringBuilder sg = new StringBuilder();
        Set<String> entryFields = new HashSet<>(16);
        for (String selectField : selectFields) {
            // Costcenter is never compared, so a change of cost center alone does not mark a row
            // as changed.
            if ("costcenter".equals(selectField)) {
                continue;
            }
            if (selectField.contains(".")) {
                // Only the segment after the first dot is kept as the entry field name. The set
                // removes duplicates, and entry values are appended after all header fields.
                entryFields.add(selectField.split("\\.")[1]);
                continue;
            }
            if (bizBill.get(selectField) instanceof DynamicObject) {
                sg.append(bizBill.getString(selectField + ".id"));
                sg.append(join);
            } else {
                // A null header value is written as "0", so null and zero give the same text.
                sg.append(bizBill.get(selectField) == null ? "0" : bizBill.getString(selectField));
                sg.append(join);
            }
        }
        for (String entryField : entryFields) {
            if (row.get(entryField) instanceof DynamicObject) {
                sg.append(row.getString(entryField + ".id"));
                sg.append(join);
            } else {
                sg.append(row.getString(entryField));
                sg.append(join);
            }
        }
        return sg.toString();
    }

    /**
     * Builds a map from cost object to its cost accounts from the queried rows, then appends the
     * wrapped records to the context's changed-record list.
     */
    private void writeCostChangeRecForNewAndUpdate(DynamicObjectCollection costObjectAccounts, List<DynamicObject> newBillList, DynamicObject[] matUseCollects, Set<String> selectFields) {
        Map<Long, Set<Long>> costObjectAccountMap = new HashMap<>(16);
        costObjectAccounts.forEach(e -> costObjectAccountMap.computeIfAbsent(e.getLong("costobject"), s -> new HashSet<>()).add(e.getLong("costaccount")));
        List<DynamicObject> costUpdateRecs = wrapRecs(costObjectAccountMap, newBillList, matUseCollects, selectFields);
        getMatUseContext().getCostChangedRecords().addAll(costUpdateRecs);
    }

    private List<DynamicObject> wrapRecs(Map<Long, Set<Long>> costObjectAccountMap, List<DynamicObject> newBillList, DynamicObject[] matUseCollects, Set<String> selectFields) {
        List<DynamicObject> costChangedRecs = new ArrayList<>(10);
        if (newBillList == null || newBillList.isEmpty()) {
            return costChangedRecs;
        }

        Map<Long, Set<Long>> changeEntryIdMap = getMatUseContext().getChangeEntryIdMap();
        Set<Long> changeIds = changeEntryIdMap.keySet();
        // The change map's keys are source bill entry ids, whereas dealMatAlloc uses its values.
        for (DynamicObject newBill : newBillList) {
            // Bills without an id are always processed. Bills with an id are processed only when
            // the source entry id of one of their rows is a key of the change map.
            if (!CadEmptyUtils.isEmpty(newBill.getLong("id")) && newBill.getDynamicObjectCollection("entryentity").stream().noneMatch(row -> changeIds.contains(row.getLong("sourcebillentryid")))) {
                continue;
            }
            DynamicObjectCollection rows = newBill.getDynamicObjectCollection("entryentity");
            // Each row whose cost object has accounts yields one record per account. Example: a
            // cost object linked to accounts 11 and 12 produces two records for that row.
            for (DynamicObject row : rows) {
                Object costobject = row.get("costobject");
                Long costObjectId = null;
                if (costobject == null) {
                    continue;
                }
                if (costobject instanceof DynamicObject) {
                    // The cost object may be a loaded object or a bare id, and both are reduced to
                    // a Long. Rows without a cost object produce nothing.
                    costObjectId = (Long) ((DynamicObject) costobject).getPkValue();
                } else {
                    costObjectId = (Long) costobject;
                }
                Set<Long> costAccounts = costObjectAccountMap.get(costObjectId);
                if (costAccounts == null) {
                    continue;
                }
                for (Long costAccountId : costAccounts) {
                    DynamicObject rec = generateRec(newBill, matUseCollects, row.getInt("seq"), selectFields);
                    if (rec != null) {
                        rec.set("costobject", costObjectId);
                        rec.set("costaccount", costAccountId);
                        costChangedRecs.add(rec);
                    }
                }
            }
        }
        return costChangedRecs;
    }

    /**
     * Returns null when there are no old bills. Otherwise it returns at the first old bill that
     * either shares the new bill's source bill id, which builds an update record, or, for a new
     * bill with no id, an added record. A bill with an id and no match gets null.
     */
    private DynamicObject generateRec(DynamicObject newBill, DynamicObject[] matUseCollects, int seq, Set<String> selectFields) {
        Long srcId = newBill.getLong("sourcebillid");
        DynamicObject costChange = null;
        if (matUseCollects != null) {
            for (DynamicObject oldBill : matUseCollects) {
                // The Long is unboxed against the primitive long, so this compares values, not
                // references.
                if (srcId == oldBill.getLong("sourcebillid")) { // 区别新增与修改
                    costChange = getCostChangeRec(newBill, oldBill, seq, selectFields);
                    return costChange;
                } else if (CadEmptyUtils.isEmpty(newBill.getLong("id"))) { // 无id则为新增
                    costChange = getCostChangeRec(newBill, null, seq, selectFields);
                    return costChange;
                }
            }
        } else {
            return costChange;
        }
        return costChange;
    }

    /**
     * The changecontext holds "newText||oldText". Example: "5@3@||5@2@" for an update and "5@3@||"
     * for an added row. If no new row has the given seq, the record is returned without
     * changecontext.
     */
    private DynamicObject getCostChangeRec(DynamicObject newBill, DynamicObject oldBill, int seq, Set<String> selectFields) {
        DynamicObject costChange = getCostChangeObject(newBill);
        if (oldBill != null && newBill != null) { // 修改
            DynamicObjectCollection newRows = newBill.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection oldRows = oldBill.getDynamicObjectCollection("entryentity");
            // The loop runs to the longer row list. The new row found by seq is paired with the
            // old row at the same position, not the same seq, and the old text is left out when
            // the old bill has fewer rows.
            int size = newRows.size() > oldRows.size() ? newRows.size() : oldRows.size();
            for (int i = 0; i < size; i++) {
                if (newRows.get(i).getInt("seq") != seq) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                String changeText;
                if (i < newRows.size()) {
                    changeText = getChangeText(newBill, newRows.get(i), selectFields);
                    sb.append(changeText);
                }
                sb.append("||");
                if (i < oldRows.size()) {
                    changeText = getChangeText(oldBill, oldRows.get(i), selectFields);
                    sb.append(changeText);
                }
                costChange.set("changecontext", sb.toString());
                return costChange;
            }
        } else if (newBill == null && oldBill != null) { // 删除
            return costChange;
        } else if (newBill != null && oldBill == null) { // 新增
            DynamicObjectCollection newRows = newBill.getDynamicObjectCollection("entryentity");

            for (int i = 0; i < newRows.size(); i++) {
                if (newRows.get(i).getInt("seq") != seq) {
                    continue;
                }
                String changeText;
                changeText = getChangeText(newBill, newRows.get(i), selectFields);
                costChange.set("changecontext", changeText + "||");
                return costChange;
            }
        }
        return costChange;
    }
}
