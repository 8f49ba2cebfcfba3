/*
 * Saves the collection report as a dynamic object in its own new transaction, and skips this when
 * collect reports are disabled.
 */
package kd.macc.cad.mservice.groupcostaccount;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * 输出归集报告
 */
public class GroupCostAccountReportAction extends AbstractGroupCostAccountAction {

	@Override
	protected void doExecute() {
		if (!CollectReportHelper.disableCollectReport()) {
			CollectReport collectReport = this.getGroupCostAccountContext().getCollectReport();
			// 在独立的新事务中保存归集报告
			try (TXHandle handle = TX.requiresNew()) {
				// Because the transaction is a new one, rolling back an outer transaction does not
				// undo the saved report.
				SaveServiceHelper.save(new DynamicObject[] { collectReport.transfer2Dynamic(Boolean.TRUE) });
			}
		}
	}
}
