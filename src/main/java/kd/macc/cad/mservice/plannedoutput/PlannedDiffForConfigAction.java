/*
 * Closes a planned output run: it turns the context's uncollected source rows into report
 * differences, fills the progress and saves the report. The save happens even when no difference
 * was found.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划产量归集 待归集差异检查：the source rows the run could not collect (keyed
 * "billno@entryseq@billtype") become the report's differences, the report turns to error when
 * there are any, and the report is saved. Nothing happens when the collect report is disabled.
 */
public class PlannedDiffForConfigAction extends AbstractPlannedAction {

    @Override
    protected void doExecute() {
        // A disabled report skips the logging, the progress fill and the save alike.
        if (CollectReportHelper.disableCollectReport()) {
            return;
        }
        CollectReport collectReport = getPlannedContext().getCollectReport();
        collectReport.logReportDetail(ResManager.loadKDString("检查计划产量归集差异", "PlannedDiffForConfigAction_0", "macc-cad-mservice"));
        List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
        for (Map.Entry<String, String> billNoReason : getPlannedContext().getErrorInfMap().entrySet()) {
            // The key "A-1@3@bt" gives bill number A-1, entry seq 3 and source bill type bt; an
            // empty middle part gives seq 0.
            String[] split = billNoReason.getKey().split("@");
            String value = billNoReason.getValue();
            CollectDiff collectDiff = new CollectDiff(split[0], CadEmptyUtils.isEmpty(split[1]) ? 0 : Integer.parseInt(split[1]),
                    split[2], value);
            // The source bill type is also set on its own field, besides being passed to the
            // constructor.
            collectDiff.setSrcbillType(split[2]);
            diffs.add(collectDiff);
        }
        if (!diffs.isEmpty()) {
            collectReport.getCollectDiffs().addAll(diffs);
            collectReport.setError(true);
        }
        // Passing -1 with no total sets the progress to its stored total, which marks the run as
        // done.
        refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "PlannedDiffForConfigAction_2", "macc-cad-mservice"), -1, 0, false);
        collectReport.logCheckDesc(String.format(ResManager.loadKDString("共有差异数据%s条。", "PlannedDiffForConfigAction_1", "macc-cad-mservice"), diffs.size()));
        // 保存归集报告
        SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic()});
    }
}
