/*
 * Factory for the ordered chain of cost-object actions for an application number. Each of the four
 * known numbers gets the same four actions in the same order: report, build condition, transfer,
 * diff. Any other number gets an empty list. Each action receives the shared context through
 * setContext and does its work in execute.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.List;

import kd.macc.cad.mservice.matuse.CostObjectReportAction;

public interface ICostObjectAction {

    static List<ICostObjectAction> initialize(String appNum) {
        List<ICostObjectAction> collectionActions = new ArrayList<>(8);
        // A switch on a null String throws NullPointerException, so appNum must not be null.
        switch (appNum) {
            case "sca":
                collectionActions.add(new CostObjectReportAction());
                collectionActions.add(new CostObjectBuildConditionAction());
                collectionActions.add(new CostObjectTransferAction());
                collectionActions.add(new CostObjectDiffAction());
                break;
            case "aca":
                collectionActions.add(new CostObjectReportAction());
                collectionActions.add(new CostObjectBuildConditionAction());
                collectionActions.add(new CostObjectTransferAction());
                collectionActions.add(new CostObjectDiffAction());
                break;
            case "eca":
                collectionActions.add(new CostObjectReportAction());
                collectionActions.add(new CostObjectBuildConditionAction());
                collectionActions.add(new CostObjectTransferAction());
                collectionActions.add(new CostObjectDiffAction());
                break;
            case "pct":
                collectionActions.add(new CostObjectReportAction());
                collectionActions.add(new CostObjectBuildConditionAction());
                collectionActions.add(new CostObjectTransferAction());
                collectionActions.add(new CostObjectDiffAction());
                break;
        }
        // An unmatched application number falls through every case and returns an empty list
        // rather than failing.
        return collectionActions;
    }

    void setContext(CostObjectContext context);

    void execute();

}
