/*
 * Saves the collect report at the start of the run in a transaction of its own, unless the collect
 * report is disabled.
 */
package kd.macc.cad.mservice.factedoutput;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * 输出完工产量归集报告：the first step saves the run's collect report as a new one, so the run can
 * be followed while it goes on; the difference check saves it again at the end.
 */
public class CompletionReportAction extends AbstractCompletionAction {

    @Override
    protected void doExecute() {
        if (!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = getCompletionContext().getCollectReport();
            // 在独立的新事务中保存归集报告
            try (TXHandle handle = TX.requiresNew()) {
                // The handle closes when the block ends, whether or not the save throws.
                SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.TRUE)});
            }
        }
    }
}
