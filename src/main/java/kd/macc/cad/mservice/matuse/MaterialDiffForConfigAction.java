/*
 * Turns the error-info map in the context into CollectDiff records, marks the collect report as an
 * error when there are any, and saves the report. The whole step is skipped when collect reporting
 * is disabled. Each key must hold at least three "@"-separated parts with an integer in the
 * middle, so "A@2@T" becomes ("A", 2, "T"). A shorter key throws ArrayIndexOutOfBoundsException,
 * and a non-numeric middle part throws NumberFormatException.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * 物料费用引入 待归集差异检查
 */
public class MaterialDiffForConfigAction extends AbstractMatUseAction {
    private final Log logger = LogFactory.getLog(MaterialDiffForConfigAction.class);

    @Override
    protected void doExecute() {
        if (CollectReportHelper.disableCollectReport()) {
            return;
        }
        CollectReport collectReport = getMatUseContext().getCollectReport();
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查材料耗用归集差异", "MaterialDiffForConfigAction_0", "macc-cad-mservice"));
        Map<String, String> billNoReasonMap = getMatUseContext().getErrorInfMap();
        List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
        for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
            String key = billNoReason.getKey();
            // split[2] is used both as a constructor argument and as the source bill type.
            String[] split = key.split("@");
            String value = billNoReason.getValue();
            CollectDiff collectDiff = new CollectDiff(split[0], Integer.parseInt(split[1]), split[2], value);
            collectDiff.setSrcbillType(split[2]);
            // The reason is set again only when the message is non-empty; an empty value is left
            // to whatever the constructor set.
            if (value.length() > 0) {
                collectDiff.setReason(value);
            }
            diffs.add(collectDiff);
        }
        // An empty error map leaves the error flag unchanged, yet the report is still logged and
        // saved.
        if (diffs.size() > 0 ) {
            getMatUseContext().getCollectReport().getCollectDiffs().addAll(diffs);
            getMatUseContext().getCollectReport().setError(true);
        }
        refreshProgress(ResManager.loadKDString("操作完成，归集结束。",
                "MaterialDiffForConfigAction_2", "macc-cad-mservice"), -1, 0, false);
        String desc = ResManager.loadKDString("共有差异数据%s条。", "MaterialDiffForConfigAction_1", "macc-cad-mservice");
        // The logged count is the number of map entries, zero when there were no errors.
        getMatUseContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
        // 保存归集报告
        SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic()});
    }
}
