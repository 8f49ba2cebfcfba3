/*
 * Splits the queued records by entity type. Records already of the cost change entity are saved as
 * they are. Every other record is taken as a deleted bill and expanded into one new object per
 * entry row, of the same entity type, carrying the header's org, cost center, source bill and book
 * date plus the row's cost object. The queue is cleared, the change records are saved, the
 * expanded rows go to writeCostChangeRecForDel, and both counts are logged.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 写成本变更记录（标准成本）：after a batch is saved, the cost change records the allocation bill step
 * queued for new and changed rows of settled cost objects are saved, and the material use bills
 * deleted so far (their source is gone, or their scheme is no longer valid) get a deletion record
 * where their source bill was already settled. The queue is emptied, so each is written once.
 */
public class ScaMaterialWritCostChangeAction extends BaseImportDataAction {

    private static final String COST_CHANGE_RECORD = "sca_costchangerecord";

    @Override
    protected void doExecute() {
        List<DynamicObject> costChangedRecords = getMatUseContext().getCostChangedRecords();
        // With nothing queued, no report step is logged.
        if (costChangedRecords.isEmpty()) {
            return;
        }
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("写成本变更记录",
                "ScaMaterialWritCostChangeAction_0", "macc-cad-mservice"));
        List<DynamicObject> changeRecords = new ArrayList<>(costChangedRecords.size());
        // The deleted bills are read row by row: each entry row stands for its cost object.
        DynamicObjectCollection deletedRows = new DynamicObjectCollection();
        for (DynamicObject record : costChangedRecords) {
            if (COST_CHANGE_RECORD.equals(record.getDataEntityType().getName())) {
                changeRecords.add(record);
                continue;
            }
            for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
                // A deleted bill with three entry rows yields three objects that differ only in
                // costobject.
                DynamicObject deletedRow = BusinessDataServiceHelper.newDynamicObject(record.getDataEntityType().getName());
                deletedRow.set("org", getDynLongId(record, "org"));
                deletedRow.set("costcenter", getDynLongId(record, "costcenter"));
                deletedRow.set("sourcebillid", record.getLong("sourcebillid"));
                deletedRow.set("bookdate", record.getDate("bookdate"));
                deletedRow.set("costobject", getDynLongId(row, "costobject"));
                deletedRows.add(deletedRow);
            }
        }
        // Cleared before the writes, so a later run of this action over the same context finds
        // nothing left to write.
        costChangedRecords.clear();
        if (!changeRecords.isEmpty()) {
            // Saved in a single call; the count logged is the number of change records, not of
            // expanded rows.
            SaveServiceHelper.save(changeRecords.toArray(new DynamicObject[0]));
        }
        if (!deletedRows.isEmpty()) {
            writeCostChangeRecForDel(deletedRows);
        }
        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("写成本变更记录%1$s条，处理已删除单据行%2$s条。",
                "ScaMaterialWritCostChangeAction_1", "macc-cad-mservice"), changeRecords.size(), deletedRows.size()));
    }
}
