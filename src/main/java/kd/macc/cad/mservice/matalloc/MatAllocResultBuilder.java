/*
 * Turns the outcome recorded in a MatAllocContext into the response map returned to the caller
 * once the steps have run. It reads the added count and the collect report, and writes into the
 * context's own response map so a message a step left there is kept.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 材料耗用分配归集结果信息构建器
 */
public class MatAllocResultBuilder {

    private MatAllocContext matAllocContext;

    public MatAllocResultBuilder(MatAllocContext matAllocContext) {
        this.matAllocContext = matAllocContext;
    }

    /**
     * Fills the context's response map and returns it: with allocation records saved, a success
     * message and their count as successQty; otherwise successQty "0" and, unless an earlier step
     * left a message, the no-data answer. With the collect report on, the report id
     * (colReportId), and a confirm prompt when the report holds errors.
     */
    public Map<String, String> buildResult() {
        // Set by the transfer step; it is also zero when that step returned early for lack of cost
        // centers.
        int addNum = matAllocContext.getAddNum();
        Map<String, String> responseInfo = matAllocContext.getResponseInfo();
        if (addNum > 0) {
            // For example, 3 added records give the success text followed by the added text filled
            // with 3, and successQty "3".
            String info = ResManager.loadKDString("引入成功。", "MatAllocResultBuilder_0", "macc-cad-mservice")
                    + String.format(ResManager.loadKDString("新增%s条。", "MatAllocResultBuilder_1", "macc-cad-mservice"), addNum);
            MsgUtils.putMsg2Map("success", info, responseInfo);
            responseInfo.put("successQty", String.valueOf(addNum));
        } else {
            // A message already left by a step wins over the default answer; which default is used
            // depends on whether the collect report is disabled.
            if (responseInfo.get("msg") == null) {
                if (CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有符合条件的引入数据，请检查：来源单据已经全部引入。",
                            "MatAllocResultBuilder_2", "macc-cad-mservice"), responseInfo);
                } else {
                    MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。",
                            "MatAllocResultBuilder_3", "macc-cad-mservice"), responseInfo);
                }
            }
            // successQty is "0" even when a step left its own message, so the caller always gets a
            // count.
            responseInfo.put("successQty", "0");
        }
        // 是否提示归集报告
        if (!CollectReportHelper.disableCollectReport()) {
            // The confirm prompt is added only when the report holds errors; a clean report
            // returns just its id.
            if (matAllocContext.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？",
                        "MatAllocResultBuilder_4", "macc-cad-mservice"), responseInfo);
            }
            responseInfo.put("colReportId", String.valueOf(matAllocContext.getCollectReport().getId()));
        }
        return responseInfo;
    }
}
