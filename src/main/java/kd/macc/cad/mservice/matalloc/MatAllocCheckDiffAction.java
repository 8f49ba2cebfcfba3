/*
 * Closing step of the collection: each entry of the context's error map becomes a CollectDiff on
 * the report, the report is flagged as in error when any diff exists, progress is set to complete,
 * the diff count is logged and the report is saved. All of it is skipped when the collection
 * report is disabled.
 */
package kd.macc.cad.mservice.matalloc;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/*
* 检查差异逻辑策略类
*
* */
public class MatAllocCheckDiffAction extends AbstractMatAllocAction {

    @Override
    protected void doExecute() {
        if(!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = this.getMatAllocContext().getCollectReport();
            // 写入处理过程的描述信息
            this.getMatAllocContext().getCollectReport().logReportDetail(
                    ResManager.loadKDString("检查材料耗用归集差异",
                            "MatAllocCheckDiffAction_0", "macc-cad-mservice"));
            Map<String, String> billNoReasonMap = this.getMatAllocContext().getErrorInfMap();
            // 记录归集差异数
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
                String key = billNoReason.getKey();
                // Keys are split as bill no@number@source bill type, e.g. "X@3@T"; fewer than
                // three parts throws ArrayIndexOutOfBoundsException and a non-numeric second part
                // throws NumberFormatException.
                String[] split = key.split("@");
                String value = billNoReason.getValue();

                CollectDiff collectDiff = new CollectDiff(split[0], Integer.parseInt(split[1]), split[2], value);
                collectDiff.setSrcbillType(split[2]);
                // The reason is set again only when it is non-empty.
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                diffs.add(collectDiff);
            }

            // The error flag is raised only when at least one diff exists.
            if (diffs.size() > 0) {
                this.getMatAllocContext().getCollectReport().getCollectDiffs().addAll(diffs);
                this.getMatAllocContext().getCollectReport().setError(true);
            }
            // -1 makes refreshProgress set the completed count to the stored total.
            this.refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "MatAllocCheckDiffAction_1", "macc-cad-mservice"), -1, 0, false);

            String desc = ResManager.loadKDString("共有差异数据%s条。", "MatAllocCheckDiffAction_2", "macc-cad-mservice");
            this.getMatAllocContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
            // Saved last so the logged step and check description are included.
            SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic()});
        }
    }
}
