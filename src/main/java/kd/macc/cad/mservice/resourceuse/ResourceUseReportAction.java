/*
 * Saves the collect report at the start of a resource use run, in its own transaction, when
 * collect reports are enabled.
 */
package kd.macc.cad.mservice.resourceuse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * 输出资源耗用量归集报告：the first step of a resource use collection saves its collect report as a
 * new one, so the run can be followed while it goes on (the progress steps write into it); the
 * difference check saves it again at the end.
 */
public class ResourceUseReportAction extends AbstractResourceUseAction {

    @Override
    protected void doExecute() {
        if (!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = getResourceUseContext().getCollectReport();
            // 在独立的新事务中保存归集报告
            try (TXHandle handle = TX.requiresNew()) {
                // The handle closes at the end of the block, so the report row is committed
                // independently of any transaction the caller holds.
                SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.TRUE)});
            }
        }
    }
}
