/*
 * Contract for the steps of a completion run: each step is given the shared CompletionContext
 * before execute is called, and a factory builds the step list.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.List;

public interface ICompletionAction {


    void setContext(CompletionContext context);

    void execute();

    /**
     * Builds the ordered step list for an app: "sca" and "aca" get the same four steps, report
     * first, and any other app number gets an empty list. A null appNum throws from the switch.
     */
    static List<ICompletionAction> initialize(String appNum) {

        List<ICompletionAction> actionList = new ArrayList<>(8);
        switch (appNum) {
            case "sca":
                actionList.add(new CompletionReportAction());
                actionList.add(new CompletionConditionAction());
                actionList.add(new CompeletionTransferAction());
                actionList.add(new CompletionDiffForConfigAction());
                break;
            case "aca":
                actionList.add(new CompletionReportAction());
                actionList.add(new CompletionConditionAction());
                actionList.add(new CompeletionTransferAction());
                actionList.add(new CompletionDiffForConfigAction());
                break;
			default:
            	break;
        }
        return actionList;
    }

}
