/*
 * Contract of one plan resource collection step, with a factory that gives a run's steps in order.
 * Each action receives the shared context through setContext and then does its work in execute.
 */
package kd.macc.cad.mservice.planresource;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划资源归集动作
 */
public interface IPlanResourceAction {

    /**
     * The actions of the app in the order they run: report, condition, then - only when the
     * collection runs through collection-config schemes - transfer and save, and the difference
     * check. An unknown appNum gives an empty list, and a null one throws from the switch.
     */
    static List<IPlanResourceAction> initialize(String appNum, Boolean startCollConfigScheme) {
        // Capacity 8 covers the at most five actions added below.
        List<IPlanResourceAction> planResourceActions = new ArrayList<>(8);
        switch (appNum) {
            case "sca":
            case "aca":
                planResourceActions.add(new PlanResourceReportAction());
                // The condition step receives the flag itself, so it can answer with a tip when
                // schemes are off.
                planResourceActions.add(new PlanResourceConditionAction(Boolean.TRUE.equals(startCollConfigScheme)));
                if (Boolean.TRUE.equals(startCollConfigScheme)) {
                    planResourceActions.add(new PlanResourceTransferAction());
                    planResourceActions.add(new PlanResourceSaveAction());
                }
                // The difference check is added in both cases, so the final report save and the
                // full progress happen even without transfer and save.
                planResourceActions.add(new PlanResourceDiffAction());
                break;
            default:
                break;
        }
        return planResourceActions;
    }

    /**
     * 给每个Action设置context
     */
    void setContext(PlanResourceContext context);

    /**
     * 执行计划资源归集
     */
    void execute();
}
