/*
 * Declares one step of planned-output collection. A step receives the shared PlannedContext
 * through setContext and then runs through execute, and initialize supplies the ordered steps for
 * an application number.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划产量归集动作
 */
public interface IPlannedAction {

    /**
     * 根据应用编码初始化集合类
     *
     * @return List<IPlannedAction>
     */
    static List<IPlannedAction> initialize(String appNum) {
        List<IPlannedAction> plannedActions = new ArrayList<>(8);
        // "sca" and "aca" get the same five actions in the same order, starting with reporting and
        // condition building. Any other app number returns an empty list.
        switch (appNum) {
            case "sca":
                plannedActions.add(new PlannedReportAction());
                plannedActions.add(new PlannedBuildConditionAction());
                plannedActions.add(new PlannedOutPutTransferAction());
                plannedActions.add(new PlannedProfitCenterAction());
                plannedActions.add(new PlannedDiffForConfigAction());
                break;
            case "aca":
                plannedActions.add(new PlannedReportAction());
                plannedActions.add(new PlannedBuildConditionAction());
                plannedActions.add(new PlannedOutPutTransferAction());
                plannedActions.add(new PlannedProfitCenterAction());
                plannedActions.add(new PlannedDiffForConfigAction());
                break;
            default:
                break;
        }
        return plannedActions;
    }

    /**
     * 给每个Action设置context
     */
    void setContext(PlannedContext context);

    /**
     * 执行计划产量归集
     */
    void execute();

}
