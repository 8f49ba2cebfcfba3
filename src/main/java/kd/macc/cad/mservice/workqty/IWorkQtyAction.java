/*
 * Lists the steps of a work quantity collection run and the two calls each step takes. The caller
 * gets the ordered list from initialize, hands every step the same WorkQtyContext, then runs
 * execute in list order, so later steps read what earlier ones left in that context.
 */
package kd.macc.cad.mservice.workqty;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of the work quantity collection (sca_workqtycollec). Steps receive the shared
 * WorkQtyContext through setContext and do their work in execute.
 */
public interface IWorkQtyAction {

    /**
     * The steps of the app, in the order they must run: build conditions, transfer the source
     * rows through the collection-config schemes, turn them into work quantity bills, save. Any
     * other app number yields an empty list, so nothing runs; a null one throws from the switch.
     */
    static List<IWorkQtyAction> initialize(String appNum) {
        // Sized for the four steps the known apps add; any other app leaves it empty.
        List<IWorkQtyAction> workQtyActions = new ArrayList<>(4);
        switch (appNum) {
            case "aca":
            case "sca":
            case "eca":
            case "pct":
                // 归集条件：成本对象构建规则
                workQtyActions.add(new WorkQtyBuildConditionAction());
                // 归集配置方案获取源单并转换为目标单
                workQtyActions.add(new WorkQtyTransferAction());
                // 匹配成本对象，收集待保存的作业数量归集单
                workQtyActions.add(new WorkQtyImportDataConfigAction());
                // 保存
                workQtyActions.add(new WorkQtySaveAction());
                break;
            default:
                break;
        }
        return workQtyActions;
    }

    /**
     * Comes before execute, since a step reads its inputs from this context and leaves its outputs
     * there for the steps after it.
     */
    void setContext(WorkQtyContext workQtyContext);

    void execute();
}
