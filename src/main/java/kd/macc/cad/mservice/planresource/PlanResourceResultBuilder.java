/*
 * Builds the answer of a plan resource run in the context's shared response map. A message a step
 * has already set, such as the condition step's tips, is kept. Otherwise the add, update and
 * delete counts give either a success text or a no-data answer. When the collect report is
 * enabled, the report id is always added, and a confirm prompt is added as well when the report is
 * in error.
 */
package kd.macc.cad.mservice.planresource;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 计划资源归集结果信息构建器: fills the context's response map from the run's add, update and
 * delete counts and returns it.
 */
public class PlanResourceResultBuilder {

    /**
     * This is the run's context, read for counts, the response map and the collect report.
     */
    private PlanResourceContext planResourceContext;

    public PlanResourceResultBuilder(PlanResourceContext planResourceContext) {
        this.planResourceContext = planResourceContext;
    }

    /**
     * A message an earlier step put in ("type") is kept and successQty is "0"; otherwise the
     * counts make a success message with the added count as successQty, or the no-data answer.
     * With the collect report on, the report id (colReportId), and a confirm prompt when the
     * report holds errors.
     */
    public Map<String, String> buildResult() {
        int addNum = planResourceContext.getAddNum();
        int updNum = planResourceContext.getUpdateNum();
        int delNum = planResourceContext.getDelNum();
        Map<String, String> responseInfo = planResourceContext.getResponseInfo();
        // A tip from the condition step, for example on missing cost centers, lands here. It is
        // kept, and successQty is set to "0".
        if (responseInfo.get("type") != null) {
            responseInfo.put("successQty", "0");
        } else if (addNum > 0 || updNum > 0 || delNum > 0) {
            // For example, add 0, update 4, delete 1 gives "引入成功。修改4条。删除1条。" with successQty "0",
            // because only adds count.
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。", "PlanResourceResultBuilder_0", "macc-cad-mservice"));
            if (addNum > 0) {
                sb.append(String.format(ResManager.loadKDString("新增%s条。", "PlanResourceResultBuilder_1", "macc-cad-mservice"), addNum));
            }
            if (updNum > 0) {
                sb.append(String.format(ResManager.loadKDString("修改%s条。", "PlanResourceResultBuilder_2", "macc-cad-mservice"), updNum));
            }
            if (delNum > 0) {
                sb.append(String.format(ResManager.loadKDString("删除%s条。", "PlanResourceResultBuilder_3", "macc-cad-mservice"), delNum));
            }
            MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
            // successQty carries the added count alone.
            responseInfo.put("successQty", String.valueOf(addNum));
        } else {
            // No changes at all: a tip when the report is disabled, otherwise a success saying all
            // in-scope bills are collected.
            if (CollectReportHelper.disableCollectReport()) {
                MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有符合条件的引入数据，请检查：来源单据已经全部引入。",
                        "PlanResourceResultBuilder_4", "macc-cad-mservice"), responseInfo);
            } else {
                MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。",
                        "PlanResourceResultBuilder_5", "macc-cad-mservice"), responseInfo);
            }
            responseInfo.put("successQty", "0");
        }
        // 是否提示归集报告
        if (!CollectReportHelper.disableCollectReport()) {
            // The report is in error when the difference check found source rows it could not
            // collect.
            if (planResourceContext.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？",
                        "PlanResourceResultBuilder_6", "macc-cad-mservice"), responseInfo);
            }
            responseInfo.put("colReportId", String.valueOf(planResourceContext.getCollectReport().getId()));
        }
        return responseInfo;
    }
}
