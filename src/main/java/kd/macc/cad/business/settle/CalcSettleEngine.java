/*
 * executeTask drives the run and saves the task twice: once to show it running before any item
 * runs, and once with the final status and progress. runItem decides each item's outcome and
 * writes its log but does not save.
 */
package kd.macc.cad.business.settle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;

/**
 * The month-end settle engine. The product's month-end engine would outgrow every caller here, so
 * this is its smallest real behaviour, the part its callers read: it loads the settle task its id
 * names (cad_settlereport by taskid, the latest record of that task), marks it running and runs its
 * settle items (subentryentity) step by step in the order of its function-type entries
 * (entryentity.functype). The one step this app runs itself is the close-account step: it closes
 * the cost objects of the task's cost account carried over in the task's period
 * (CostObjectService.closeCostObject). The items of the other steps (preparation, cost
 * calculation, vouchers, reconciliation) are run by other apps: they are recorded as warnings
 * saying so. A failing item fails the task and ends the run, the items after it stay unexecuted;
 * otherwise the task ends as a warning or a success. Status, progress, start and end time and each
 * item's status, progress and log are saved on the task record.
 */
public class CalcSettleEngine {

    private static final Log logger = LogFactory.getLog(CalcSettleEngine.class);

    private static final String SETTLE_REPORT = "cad_settlereport";

    /**
     * Only these fields are loaded, so any field the engine sets or reads on the task must be
     * listed here.
     */
    private static final String FIELDS = "taskid,costaccount,period,status,progress,starttime,endtime,entryentity.functype,"
            + "subentryentity.settleitem,subentryentity.substatus,subentryentity.subprogress,subentryentity.executionlog";

    private CalcSettleEngine() {
    }

    /** Runs the settle task; an unknown task id throws. */
    public static void executeTask(Long taskId) {
        // Ordering by id descending makes tasks[0] the newest record for the task id.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(SETTLE_REPORT, FIELDS,
                new QFilter("taskid", "=", taskId).toArray(), "id desc");
        if (tasks.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("月结任务%s不存在。", "CalcSettleEngine_0",
                    "macc-cad-business", new Object[0]), taskId));
        }
        DynamicObject task = tasks[0];
        task.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
        task.set("progress", 0);
        task.set("starttime", TimeServiceHelper.now());
        task.set("endtime", null);
        // The task is saved before any item runs, so the running status and cleared end time are
        // visible while items execute.
        SaveServiceHelper.save(new DynamicObject[]{task});

        int total = 0;
        int done = 0;
        // Status starts as success; a warning lowers it to warning and a failure to failure, and
        // no later warning can overwrite a failure because every item after it is skipped.
        String status = CalcSettleEnum.SETTLESTATUS_SUCC.getValue();
        for (DynamicObject step : task.getDynamicObjectCollection("entryentity")) {
            String funcType = step.getString("functype");
            // Items are read from each step's own subentryentity, so they run grouped by step in
            // entry order.
            for (DynamicObject item : step.getDynamicObjectCollection("subentryentity")) {
                total++;
                // After a failure, every remaining item, in this step and in later steps, is
                // marked unexecuted with progress 0 and is still counted in total.
                if (CalcSettleEnum.SETTLESTATUS_FAIL.getValue().equals(status)) {
                    item.set("substatus", CalcSettleEnum.SETTLESUB_UNEXEC.getValue());
                    item.set("subprogress", 0);
                    continue;
                }
                String subStatus = runItem(task, funcType, item);
                item.set("substatus", subStatus);
                if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(subStatus)) {
                    item.set("subprogress", 0);
                    status = CalcSettleEnum.SETTLESTATUS_FAIL.getValue();
                    // The failing item is not counted as done.
                    continue;
                }
                item.set("subprogress", 100);
                done++;
                if (CalcSettleEnum.SETTLESUB_WARN.getValue().equals(subStatus)) {
                    status = CalcSettleEnum.SETTLESTATUS_WARN.getValue();
                }
            }
        }
        task.set("status", status);
        // Progress is the integer percentage of items finished, so 3 done of 4 gives 75, and a
        // task with no items gives 100.
        task.set("progress", total == 0 ? 100 : done * 100 / total);
        task.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /** Runs one settle item of the step and writes its log; returns its status. */
    private static String runItem(DynamicObject task, String funcType, DynamicObject item) {
        // Any function type other than close-account is not run here and returns a warning, so a
        // task containing such items can end no better than warning.
        if (!CalcSettleEnum.FUNCTYPE_CLOSEACCOUNT.getValue().equals(funcType)) {
            item.set("executionlog", ResManager.loadKDString("该月结项目由其所属应用执行，本应用未执行。", "CalcSettleEngine_1",
                    "macc-cad-business", new Object[0]));
            return CalcSettleEnum.SETTLESUB_WARN.getValue();
        }
        try {
            // The cost account and period ids come from the task record, and the remote call's
            // return value is ignored.
            DispatchServiceHelper.invokeBizService("macc", "cad", "CostObjectService", "closeCostObject",
                    task.getLong("costaccount.id"), task.getLong("period.id"));
            item.set("executionlog", ResManager.loadKDString("已关闭本期已结转的成本核算对象。", "CalcSettleEngine_2",
                    "macc-cad-business", new Object[0]));
            return CalcSettleEnum.SETTLESUB_SUCC.getValue();
        } catch (RuntimeException e) {
            logger.error("月结任务执行报错", e);
            item.set("executionlog", e.getMessage());
            return CalcSettleEnum.SETTLESUB_FAIL.getValue();
        }
    }
}
