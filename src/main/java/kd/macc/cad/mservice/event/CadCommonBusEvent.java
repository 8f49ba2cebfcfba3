/*
 * Handles a business event whose source is a JSON array of entries, each holding a "type" and a
 * nested "json" string. Only entries whose type equals the calc-settle task value are acted on:
 * their JSON is parsed and its taskId is passed to the settle engine. The event id is returned
 * whether or not anything ran.
 */
package kd.macc.cad.mservice.event;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.common.enums.CadCommonEventEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CadCommonBusEvent implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(CadCommonBusEvent.class);

    @Override
    public Object handleEvent(KDBizEvent e) {
        String jsonSource = e.getSource();
        logger.info("接收工单关闭事件参数：" + jsonSource);
        // An empty source is acknowledged without parsing.
        if (StringUtils.isEmpty(jsonSource)) {
            return e.getEventId();
        } else {
            JSONArray custparamJs = JSONArray.fromObject(jsonSource);

            for (int index = 0; index < custparamJs.size(); ++index) {
                JSONObject obj = custparamJs.getJSONObject(index);
                String type = obj.getString("type");
                String json = obj.getString("json");
                JSONObject paramObj = null;
                // An empty "json" string leaves paramObj null, and calcSettleTaskExec then does
                // nothing.
                if (!StringUtils.isEmpty(json)) {
                    paramObj = JSONObject.fromObject(json);
                }
                // Entries of any other type are skipped without error.
                if (CadCommonEventEnum.CALC_SETTLE_TASK_EXEC.getValue().equals(type)) {
                    this.calcSettleTaskExec(paramObj);
                }
            }

            return e.getEventId();
        }
    }

    /**
     * 月结任务执行
     */
    private void calcSettleTaskExec(JSONObject paramObj) {
        if (paramObj == null) {
            return;
        }

        try {
            Long taskId = paramObj.getLong("taskId");
            if (!CadEmptyUtils.isEmpty(taskId)) {
                CalcSettleEngine.executeTask(taskId);
            }
        } catch (Exception ex) {
            logger.error("月结任务执行报错", ex);
        }
    }

}
