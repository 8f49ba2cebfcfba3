/*
 * Turns what a cost object collection run left in its shared CostObjectContext into the answer map
 * the caller gets back: the count of new cost objects, the response map that earlier steps wrote
 * to, and the collect report. The builder keeps no state beyond that context, so buildResult has
 * to run after the saving steps have set the count.
 */
package kd.macc.cad.mservice.costobject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 成本核算对象归集结果信息构建器
 */
public class CostObjectResultInfoBuilder {

    /**
     * Read only in buildResult, which writes into this context's own response map rather than into
     * a new one.
     */
    private CostObjectContext costObjectContext;

    public CostObjectResultInfoBuilder(CostObjectContext costObjectContext) {
        this.costObjectContext = costObjectContext;
    }

    /**
     * Fills the context's response map and returns it: with cost objects saved, a success message
     * and their count as successQty; otherwise successQty "0" and, unless an earlier step left a
     * message, the no-data answer. With the collect report on, the report id (colReportId), and a
     * confirm prompt when the report holds errors.
     */
    public Map<String, String> buildResult() {
        // A count of 0 or below takes the else branch, so successQty is reported as "0" rather
        // than as a negative number.
        int addNum = costObjectContext.getAddNum();
        Map<String, String> responseInfo = costObjectContext.getResponseInfo();
        if (addNum > 0) {
            String info = ResManager.loadKDString("引入成功。", "CostObjectResultInfoBuilder_0", "macc-cad-mservice", new Object[0])
                    + String.format(ResManager.loadKDString("新增%s条。", "CostObjectResultInfoBuilder_1", "macc-cad-mservice", new Object[0]), addNum);
            MsgUtils.putMsg2Map("success", info, responseInfo);
            responseInfo.put("successQty", String.valueOf(addNum));
        } else {
            // A msg that an earlier step put in the map wins over the default text, so that step's
            // message reaches the user unchanged.
            if (responseInfo.get("msg") == null) {
                if (CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有符合条件的引入数据，请检查：来源单据已经全部引入。",
                            "CostObjectResultInfoBuilder_2", "macc-cad-mservice", new Object[0]), responseInfo);
                } else {
                    MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。",
                            "CostObjectResultInfoBuilder_3", "macc-cad-mservice", new Object[0]), responseInfo);
                }
            }
            // successQty is set on both branches, so the caller always finds it as a numeric
            // string.
            responseInfo.put("successQty", "0");
        }
        // 是否提示归集报告
        if (!CollectReportHelper.disableCollectReport()) {
            // The error check runs whatever addNum was, so a run that saved cost objects can still
            // ask the user to open the report.
            if (costObjectContext.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？",
                        "CostObjectResultInfoBuilder_4", "macc-cad-mservice", new Object[0]), responseInfo);
            }
            // The id goes in as a string to keep the map String to String; with the report off, no
            // colReportId key is written at all.
            responseInfo.put("colReportId", String.valueOf(costObjectContext.getCollectReport().getId()));
        }
        return responseInfo;
    }
}
