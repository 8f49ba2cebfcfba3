/*
 * Final collection step: turns the context's error map into CollectDiff entries, marks the collect
 * report as failed when any exist, logs the count, refreshes progress and saves the report.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

public class PctMatDiffAction extends BaseImportDataAction {

	@Override
	protected void doExecute() {
		// With collect reporting disabled, progress is not refreshed and nothing is saved.
		if (CollectReportHelper.disableCollectReport()) {
			return;
		}
		CollectReport collectReport = this.getMatUseContext().getCollectReport();
		collectReport.logReportDetail(ResManager.loadKDString("检查物料费用归集差异", "PctMatDiffAction_2", "macc-cad-mservice", new Object[0]));
		Map<String, String> billNoReasonMap = getMatUseContext().getErrorInfMap();
		List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
		for(Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
			String key = billNoReason.getKey();
			// Each key must hold at least three parts separated by "@", with an integer second
			// part; otherwise split or parseInt throws.
			String[] split = key.split("@");
			diffs.add(new CollectDiff(split[0], Integer.parseInt(split[1]), split[2], billNoReason.getValue()));
		}
		if(!diffs.isEmpty()) {
			collectReport.getCollectDiffs().addAll(diffs);
			collectReport.setError(true);
		}
		this.refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "PctMatDiffAction_0", "macc-cad-mservice", new Object[0]), -1, 0, false);
		String desc = ResManager.loadKDString("共有差异数据%s条。", "PctMatDiffAction_3", "macc-cad-mservice", new Object[0]);
		this.getMatUseContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
		// Saving comes last so the stored report includes the diffs and the check description.
		SaveServiceHelper.save(new DynamicObject[] {collectReport.transfer2Dynamic()});
	}
}
