/*
 * Turns the context's counters into the result map and writes into the context's own resultInfo. A
 * preset "type" entry skips the count messages and reports zero successes. Otherwise deletions
 * count as successes and add, update and delete counts join one success line. When nothing was
 * collected, a tip or success note follows, chosen by whether the collection report is disabled.
 * With the report enabled its id is always added, plus a confirm prompt when it holds errors.
 */
package kd.macc.cad.mservice.process;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 车间工序单结果信息构建器
 *
 */
public class ProcessResultBuilder {

    private ProcessContext processContext;

    public ProcessResultBuilder(ProcessContext processContext) {
        this.processContext = processContext;
    }

    /**
     * 构建结果信息
     */
    public Map<String, String> buildResult() {

        int successNum = processContext.getSuccessNum();
        int delNum = processContext.getDelNum();
        int addNum = processContext.getAddNum();
        int updNum = processContext.getUpdateNum();

        Map<String, String> resultInfo = processContext.getResultInfo();
        String info;
        if (resultInfo.get("type") == null) {
            // Deletions count as successes, e.g. 3 saved and 2 deleted report "5".
            successNum += delNum;
            if (successNum > 0 || delNum > 0) {
                resultInfo.put("successQty", String.valueOf(successNum));
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。", "ProcessResultBuilder_0", "macc-cad-mservice", new Object[0]));
                if (addNum > 0 || updNum > 0 || delNum > 0) {
                    if (addNum > 0) {
                        info = String.format(ResManager.loadKDString("新增%s条。", "ProcessResultBuilder_1", "macc-cad-mservice", new Object[0]), addNum);
                        sb.append(info);
                    }
                    if (updNum > 0) {
                        info = String.format(ResManager.loadKDString("修改%s条。", "ProcessResultBuilder_2", "macc-cad-mservice", new Object[0]), updNum);
                        sb.append(info);
                    }

                    if (delNum > 0) {
                        info = String.format(ResManager.loadKDString("删除%s条。", "ProcessResultBuilder_3", "macc-cad-mservice", new Object[0]), delNum);
                        sb.append(info);
                    }
                } else {
                    // Successes with no add, update or delete count are all reported as added.
                    info = String.format(ResManager.loadKDString("新增%s条。", "ProcessResultBuilder_1", "macc-cad-mservice", new Object[0]), successNum);
                    sb.append(info);
                }
                MsgUtils.putMsg2Map("success", sb.toString(), resultInfo);
            } else {
                // 是否启用归集报告
                if(CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有符合条件的引入数据，请检查：来源单据已经全部引入。", "ProcessResultBuilder_4", "macc-cad-mservice", new Object[0]), resultInfo);
                } else {
                    MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "ProcessResultBuilder_5", "macc-cad-mservice", new Object[0]), resultInfo);
                }
                resultInfo.put("successQty", "0");
            }
        } else {
            // An existing type entry is left as it is; only the success quantity is forced to "0".
            resultInfo.put("successQty", "0");
        }

        // 是否提示归集报告
        if(!CollectReportHelper.disableCollectReport()) {
            // Checked apart from the branches above, so a run with successes can still get the
            // confirm prompt.
            if (processContext.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？", "ProcessResultBuilder_6", "macc-cad-mservice", new Object[0]), resultInfo);
            }
            // 返回归集报告id
            resultInfo.put("colReportId", String.valueOf(processContext.getCollectReport().getId()));
        }

        return resultInfo;
    }
}
