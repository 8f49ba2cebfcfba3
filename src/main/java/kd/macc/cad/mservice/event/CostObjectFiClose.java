/*
 * Closes cost objects after a successful closing. The event's business keys are read as
 * settle-account log ids. Those logs are filtered to successful type "A" entries, and for each
 * remaining log the cost-object service closes the cost objects of its cost account and current
 * period.
 */
package kd.macc.cad.mservice.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.CostObjectServiceImpl;
import kd.macc.cad.mservice.api.CostObjectService;

/**
 * @Description: 结账成功后，自动关闭对应账套当前期间的成本核算对象
 */
public class CostObjectFiClose implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(CostObjectFiClose.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        EntityEvent entityEvent = (EntityEvent) evt;
        List<String> businesskeys = entityEvent.getBusinesskeys();
        logger.info("成本核算对象结账自动财务关闭。结账日志id：" + businesskeys);
        List<Long> logIds = new ArrayList<>(businesskeys.size());
        // All keys are parsed in one try block. The first non-numeric key stops parsing, and only
        // the ids parsed before it are kept and used in the query.
        try {
            for (String businesskey : businesskeys) {
                logIds.add(Long.parseLong(businesskey));
            }
        } catch (NumberFormatException exp) {
            logger.error("成本核算对象自动财务关闭获取结账日志出现错误：{}", exp.getMessage());
            logger.error(exp);
        }
        // 过滤出成功地 A 类型月结日志
        QFilter filter = new QFilter("id", "in", logIds);
        filter.and(new QFilter("settletype", "=", "A"));
        filter.and(new QFilter("success", "=", Boolean.TRUE));
        DynamicObjectCollection logs = QueryServiceHelper.query("cal_settleaccountlog",
                "costaccount,currentperiod", new QFilter[]{filter});
        // If no log matches, the event id is returned and nothing is closed.
        if (CadEmptyUtils.isEmpty(logs)) {
            return evt.getEventId();
        }
        // 循环关闭各账套成本对象
        CostObjectService costObjectService = new CostObjectServiceImpl();
        for (DynamicObject log : logs) {
            // One close call is made per matching log, so two logs for the same account and period
            // trigger two calls.
            costObjectService.closeCostObject(log.getLong("costaccount"), log.getLong("currentperiod"));
        }
        // After closing, the result comes from the interface's default handleEvent rather than the
        // event id returned above.
        return IEventServicePlugin.super.handleEvent(evt);
    }
}
