/*
 * Saves the collect report at the start of a run so its progress can be written to it. The same
 * action serves a cost object collection through the superclass and a material use collection once
 * setContext has been called.
 */
package kd.macc.cad.mservice.matuse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.mservice.costobject.AbstractCostObjectAction;

/**
 * 输出成本核算对象归集报告：the first step of a cost object collection saves its collect report as
 * a new one, so the run can be followed while it goes on; the difference check saves it again at
 * the end. A material use collection runs it as its first step the same way.
 */
public class CostObjectReportAction extends AbstractCostObjectAction implements IMatUseAction {

    /**
     * Set when the action is a step of a material use collection.
     */
    private MatUseContext matUseContext;

    @Override
    public void setContext(MatUseContext matUseContext) {
        this.matUseContext = matUseContext;
    }

    @Override
    public void execute() {
        // Without a material use context, the action runs as a cost object step through the
        // superclass's execute.
        if (matUseContext == null) {
            super.execute();
        } else if (matUseContext.isContinueExecute()) {
            saveNewReport(matUseContext.getCollectReport());
        }
    }

    @Override
    protected void doExecute() {
        saveNewReport(getCostObjectContext().getCollectReport());
    }

    private void saveNewReport(CollectReport collectReport) {
        // With the collect report disabled, nothing is saved.
        if (!CollectReportHelper.disableCollectReport()) {
            // 在独立的新事务中保存归集报告
            try (TXHandle handle = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.TRUE)});
            }
        }
    }
}
