/*
 * Turns the rows the import could not collect into differences on the collect report, saves the
 * report and then ends the progress. Each entry of the context's error map is keyed
 * "billno@seq@billtype" with the reason as its value, and becomes one CollectDiff. Any difference
 * marks the report as an error.
 */
package kd.macc.cad.mservice.factedoutput;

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
 * 完工产量归集差异检查：the source rows that did not become completion bills (the reasons the steps
 * logged, keyed "billno@seq@billtype") become the differences of the collect report, which is then
 * saved as the run left it.
 */
public class CompletionDiffForConfigAction extends AbstractCompletionAction {

    /**
     * With the collect report disabled nothing is checked or saved; the progress ends either way.
     */
    @Override
    protected void doExecute() {
        if (!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = getCompletionContext().getCollectReport();
            collectReport.logReportDetail(ResManager.loadKDString("检查完工产量归集差异", "CompletionDiffForConfigAction_0", "macc-cad-mservice"));
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            for (Map.Entry<String, String> billNoReason : getCompletionContext().getErrorInfMap().entrySet()) {
                // An empty row part counts as row 0, e.g. "RK-001@@im_productinbill".
                String[] split = billNoReason.getKey().split("@");
                String value = billNoReason.getValue();
                // The row part is parsed with Integer.parseInt. For example,
                // "RK-001@3@im_productinbill" gives bill RK-001, row 3 and type im_productinbill.
                CollectDiff collectDiff = new CollectDiff(split[0], CadEmptyUtils.isEmpty(split[1]) ? 0 : Integer.parseInt(split[1]),
                        split[2], value);
                collectDiff.setSrcbillType(split[2]);
                // An empty reason is not set again, which leaves what the constructor took from
                // the same value.
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                diffs.add(collectDiff);
            }
            // The error flag is raised only when at least one difference exists.
            if (!diffs.isEmpty()) {
                collectReport.getCollectDiffs().addAll(diffs);
                collectReport.setError(true);
            }
            collectReport.logCheckDesc(String.format(ResManager.loadKDString("共有差异数据%s条。", "CompletionDiffForConfigAction_1",
                    "macc-cad-mservice"), diffs.size()));
            // The count line is logged before the save, so the saved report carries it. This save
            // passes FALSE, where the report step's first save passes TRUE.
            SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.FALSE)});
        }
        refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "CompletionDiffForConfigAction_2", "macc-cad-mservice"), -1, 0, false);
    }
}
