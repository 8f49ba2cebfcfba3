/*
 * Turns the counters and result map held in a CompletionContext into the final message map for a
 * completion import. If an earlier step already set a "type" entry, only a zero success count is
 * written. Otherwise the counts choose between three messages: a success message with added,
 * modified and deleted totals, a "no matching data" tip, or a note that all bills in the collect
 * configuration were collected. When the collect report is enabled, a confirm prompt is added if
 * the report has errors, and the report id is returned so the caller can open it. The map taken
 * from the context is filled in place and returned.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

public class CompletionResultBuilder {


    /**
     * Source of all counters and of the result map that buildResult writes into.
     */
    private CompletionContext completionContext;

    public CompletionResultBuilder(CompletionContext completionContext) {

        this.completionContext = completionContext;
    }

    public Map<String, String> buildResult() {
        String appNum = completionContext.getCompletionArgs().getAppNum();
        int successNum = completionContext.getSuccessNum();
        int delNum = completionContext.getDelNum();
        int addNum = completionContext.getAddNum();
        int updNum = completionContext.getUpdateNum();
        Map<String, String> resultInfo = completionContext.getResultInfo();
        // A "type" entry already present means an earlier step wrote its own message, so only
        // successQty is set below.
        if (resultInfo.get("type") == null) {
            String matInfo = "";
            // Fifth hint of the empty-result tip: missing material cost info for "sca", and a cost
            // object without a product group for any other app.
            if ("sca".equals(appNum)){
                matInfo = ResManager.loadKDString("5、未找到对应的物料成本信息。", "CompletionResultBuilder_0", "macc-cad-mservice", new Object[0]);
            }else {
                matInfo = ResManager.loadKDString("5、对应成本核算对象未维护产品组。", "CompletionResultBuilder_1", "macc-cad-mservice", new Object[0]);
            }
            // Deletions count as successes: successNum 3 and delNum 2 give successQty "5".
            successNum += delNum;
            if (successNum > 0 || delNum > 0) {
                resultInfo.put("successQty", String.valueOf(successNum));
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("引入成功。", "CompletionResultBuilder_18", "macc-cad-mservice", new Object[0]));
                if (addNum > 0 || updNum > 0 || delNum > 0) {
                    if (addNum > 0) {
                        String info = String.format(ResManager.loadKDString("新增%s条。", "CompletionResultBuilder_19", "macc-cad-mservice", new Object[0]), addNum);
                        sb.append(info);
                    }
                    if (updNum > 0) {
                        String info = String.format(ResManager.loadKDString("修改%s条。", "CompletionResultBuilder_20", "macc-cad-mservice", new Object[0]), updNum);
                        sb.append(info);
                    }
                    if (delNum > 0) {
                        String info = String.format(ResManager.loadKDString("删除%s条。", "CompletionResultBuilder_21", "macc-cad-mservice", new Object[0]), delNum);
                        sb.append(info);
                    }
                } else {
                    // No add, update or delete counts were kept, so the whole success total is
                    // reported as added.
                    String info = String.format(ResManager.loadKDString("新增%s条。", "CompletionResultBuilder_19", "macc-cad-mservice", new Object[0]), successNum);
                    sb.append(info);
                }
                MsgUtils.putMsg2Map("success", sb.toString(), resultInfo);
            } else {
                resultInfo.put("successQty", "0");
                // With the collect report disabled the user gets the checklist tip; with it
                // enabled, an empty result is reported as success.
                if (CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip", String.format(ResManager.loadKDString("没有符合条件的引入数据，请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内；%5$s %6$s", "CompletionResultBuilder_22", "macc-cad-mservice", new Object[0]), "\n", "\n", "\n", "\n", "\n", matInfo), resultInfo);
                } else {
                    MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "CompletionResultBuilder_12", "macc-cad-mservice", new Object[0]), resultInfo);
                }
            }
        } else {

            resultInfo.put("successQty", "0");
        }
        // Runs on every path, including the one where "type" was already set.
        if (!CollectReportHelper.disableCollectReport()) {
            if (completionContext.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？",
                        "CompletionResultBuilder_13", "macc-cad-mservice", new Object[0]), resultInfo);
            }
            resultInfo.put("colReportId", String.valueOf(completionContext.getCollectReport().getId()));
        }
        return resultInfo;
    }
}
