/*
 * Turns the counts that the resource use actions accumulated in the context into the reply map,
 * and decides whether the caller is offered the collect report. The map is the context's own
 * response map, so entries written earlier in the run survive and this builder only adds to it.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 资源耗用量归集结果建造者：builds the response map of the resource use import from the add, update
 * and delete counts held in the context, with the collect report.
 */
public class ResourceResultBuilder {

    private ResourceUseContext resourceUseContext;

    public ResourceResultBuilder(ResourceUseContext resourceUseContext) {
        this.resourceUseContext = resourceUseContext;
    }

    public Map<String, String> buildResult() {
        int addNum = resourceUseContext.getAddCount();
        int updNum = resourceUseContext.getUpdateCount();
        int delNum = resourceUseContext.getDelCount();
        Map<String, String> responseInfo = resourceUseContext.getResponseInfo();
        // A message an earlier step put into responseInfo (e.g. no cost centers) is kept; the
        // count summary is written only when there is none.
        if (CadEmptyUtils.isEmpty(responseInfo)) {
            String changed = "0";
            // Any nonzero count marks the data as changed; for example, 3 added and 1 deleted give
            // "引入成功。新增3条。删除1条。" with successQty 3.
            if (addNum > 0 || updNum > 0 || delNum > 0) {
                changed = "1";
                StringBuilder sb = new StringBuilder(
                        ResManager.loadKDString("引入成功。", "ResourceResultBuilder_0", "macc-cad-mservice"));
                if (addNum > 0) {
                    sb.append(String.format(ResManager.loadKDString("新增%s条。", "ResourceResultBuilder_1", "macc-cad-mservice"), addNum));
                }
                if (updNum > 0) {
                    sb.append(String.format(ResManager.loadKDString("修改%s条。", "ResourceResultBuilder_2", "macc-cad-mservice"), updNum));
                }
                if (delNum > 0) {
                    sb.append(String.format(ResManager.loadKDString("删除%s条。", "ResourceResultBuilder_3", "macc-cad-mservice"), delNum));
                }
                // successQty carries the added count; updates and deletions appear in the text.
                responseInfo.put("successQty", String.valueOf(addNum));
                MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
            } else {
                // With the collect report disabled, an empty import returns a checklist of
                // possible causes; with it enabled, the same case is reported as success.
                if (CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip", String.format(ResManager.loadKDString(
                            "没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。",
                            "ResourceResultBuilder_4", "macc-cad-mservice"), "\n", "\n", "\n", "\n"), responseInfo);
                } else {
                    MsgUtils.putMsg2Map("success",
                            ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "ResourceResultBuilder_5", "macc-cad-mservice"),
                            responseInfo);
                }
                responseInfo.put("successQty", "0");
            }
            // changed is "1" only when some count is above zero, and it is written only when the
            // summary path runs.
            responseInfo.put("changed", changed);
        }
        // The report id is returned on every path while the collect report is enabled.
        if (!CollectReportHelper.disableCollectReport()) {
            // An error flag set by any earlier step adds a question offering the report, alongside
            // the other message.
            if (resourceUseContext.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？",
                        "ResourceResultBuilder_6", "macc-cad-mservice"), responseInfo);
            }
            // The id lets the caller open the report that the report step saved.
            responseInfo.put("colReportId", String.valueOf(resourceUseContext.getCollectReport().getId()));
        }
        return responseInfo;
    }
}
