/*
 * Turns the counters and collect report held in the MatUseContext into the response map handed
 * back to the caller. buildResult writes the summary message, successQty and changed only when the
 * context's response map is still empty, so a message that an earlier step already put there is
 * left as it is. After that, when collect reporting is enabled, it adds a confirm prompt if the
 * report is marked as an error, and it always adds the report id. The returned map is the
 * context's own map, not a copy.
 */
package kd.macc.cad.mservice.matuse;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

public class MatUseResultBuilder {
    private MatUseContext matUseContext;

    public MatUseResultBuilder(MatUseContext matUseContext) {
        this.matUseContext = matUseContext;
    }

    public Map<String, String> buildResult() {
        int addNum = matUseContext.getAddNum();
        int updNum = matUseContext.getUpdateNum();
        int delNum = matUseContext.getDelNum();
        // The flag stays "0" unless at least one row was added, updated or deleted.
        String changed = "0";
        Map<String, String> responseInfo = matUseContext.getResponseInfo();
        if (CadEmptyUtils.isEmpty(responseInfo)) {
            if (addNum > 0 || updNum > 0 || delNum > 0) {
                changed = "1";
                // Only nonzero counts are appended, so adds 3, updates 0, deletes 2 gives the
                // success text followed by the add-3 and delete-2 sentences and nothing about
                // updates.
                StringBuilder sb = new StringBuilder(
                        ResManager.loadKDString("引入成功。", "MatUseResultBuilder_17", "macc-cad-mservice"));
                if (addNum > 0) {
                    String info = String.format(
                            ResManager.loadKDString("新增%s条。", "MatUseResultBuilder_18", "macc-cad-mservice"), addNum);
                    sb.append(info);
                }
                if (updNum > 0) {
                    String info = String.format(
                            ResManager.loadKDString("修改%s条。", "MatUseResultBuilder_19", "macc-cad-mservice"), updNum);
                    sb.append(info);
                }
                if (delNum > 0) {
                    String info =
                        String.format(ResManager.loadKDString("删除%s条。", "MatUseResultBuilder_20", "macc-cad-mservice"), delNum);
                    sb.append(info);
                }
                // successQty holds only the added count; updates and deletes are left out of it.
                responseInfo.put("successQty", String.valueOf(addNum));
                MsgUtils.putMsg2Map("success",
                        sb.toString(), responseInfo);
            } else {
                // With nothing changed and collect reporting disabled, the user gets a checklist
                // tip; the four "\n" arguments fill %1$s to %4$s so that each numbered item starts
                // on its own line.
                if (CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip",
                        String.format(
                            ResManager.loadKDString(
                                "没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。",
                                "MatUseResultBuilder_11", "macc-cad-mservice"), "\n", "\n", "\n", "\n"),
                        responseInfo);
                } else {
                    // With reporting enabled, no change means every bill in the collect scope was
                    // already collected, so this is reported as success rather than as a tip.
                    MsgUtils.putMsg2Map("success",
                        ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "MatUseResultBuilder_12", "macc-cad-mservice"),
                        responseInfo);
                }
                responseInfo.put("successQty", "0");
            }
            responseInfo.put("changed", changed);
        }
        // This block runs even when a message was already present and the summary above was
        // skipped.
        if (!CollectReportHelper.disableCollectReport()) {
            if (matUseContext.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm",
                        ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？",
                                "MatUseResultBuilder_13", "macc-cad-mservice"),
                        responseInfo);
            }
            // The report id is added whether or not the report has errors.
            responseInfo.put("colReportId", String.valueOf(matUseContext.getCollectReport().getId()));
        }
        return responseInfo;
    }

}
