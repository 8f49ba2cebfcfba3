/*
 * Turns the counters and result map that a work quantity run leaves in its WorkQtyContext into the
 * map returned to the caller, writing into the context's own map rather than a copy.
 */
package kd.macc.cad.mservice.workqty;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 作业数量归集结果信息构建器
 */
public class WorkQtyResultBuilder {

    private WorkQtyContext workQtyContext;

    public WorkQtyResultBuilder(WorkQtyContext workQtyContext) {
        this.workQtyContext = workQtyContext;
    }

    /**
     * Fills the context's result map and returns it: an answer a step already set ("type") stays,
     * with successQty "0"; bills saved give a success message with the counts added and deleted
     * and the added count as successQty; nothing saved gives the no-data tip. The work quantity
     * collection keeps no collect report, so no report id is returned.
     */
    public Map<String, String> buildResult() {
        int addNum = workQtyContext.getAddNum();
        int delNum = workQtyContext.getDelNum();
        Map<String, String> resultInfo = workQtyContext.getResultInfo();
        // A "type" a step already wrote takes precedence over any counts; for example addNum 5
        // with a type set still answers successQty "0".
        if (resultInfo.get("type") != null) {
            resultInfo.put("successQty", "0");
            return resultInfo;
        }
        if (addNum > 0) {
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。", "WorkQtyResultBuilder_0", "macc-cad-mservice", new Object[0]));
            // Example: addNum 3 and delNum 2 give 引入成功。新增3条。删除2条。 with successQty "3".
            sb.append(String.format(ResManager.loadKDString("新增%s条。", "WorkQtyResultBuilder_1", "macc-cad-mservice", new Object[0]), addNum));
            if (delNum > 0) {
                sb.append(String.format(ResManager.loadKDString("删除%s条。", "WorkQtyResultBuilder_2", "macc-cad-mservice", new Object[0]), delNum));
            }
            MsgUtils.putMsg2Map("success", sb.toString(), resultInfo);
            resultInfo.put("successQty", String.valueOf(addNum));
        } else {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有符合条件的引入数据，请检查：来源单据已经全部引入。",
                    "WorkQtyResultBuilder_3", "macc-cad-mservice", new Object[0]), resultInfo);
            resultInfo.put("successQty", "0");
        }
        return resultInfo;
    }
}
