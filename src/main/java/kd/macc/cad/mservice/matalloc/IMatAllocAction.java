/*
 * Defines one step of a material allocation collection and builds the ordered list of steps for an
 * app.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.List;

/**
 * 材料耗用分配归集执行动作：one step of a material allocation collection. It receives the run's
 * MatAllocContext through setContext and does its work in execute.
 */
public interface IMatAllocAction {

    /**
     * The steps of a collection for the app, in the order they run: the condition step leaves the
     * cost centers by calc method, the rules and the import dates and generates the cost objects;
     * the transfer collects the source rows of the collection-config schemes into allocation
     * records; the difference check saves the collect report with the rows that could not be
     * collected. Allocation records are only collected through the schemes, so without them the
     * transfer is left out. Any other app gets no step; a null app throws NullPointerException
     * from the switch.
     */
    static List<IMatAllocAction> initialize(String appNum, Boolean startCollConfigScheme) {
        // Sized for four, though at most three steps are added.
        List<IMatAllocAction> matAllocActions = new ArrayList<>(4);
        switch (appNum) {
            case "sca":
            case "aca":
            case "pct":
                matAllocActions.add(new MatAllocConditionAction());
                // Boolean.TRUE.equals counts a null flag as false, so in that case the transfer is
                // left out too.
                if (Boolean.TRUE.equals(startCollConfigScheme)) {
                    matAllocActions.add(new MatAllocTransferAction());
                }
                matAllocActions.add(new MatAllocCheckDiffAction());
                break;
            default:
                break;
        }
        // Any other app gets an empty list, not null.
        return matAllocActions;
    }

    /**
     * Stores the shared context the step works on. execute takes no arguments, so this must be
     * called first.
     */
    void setContext(MatAllocContext matAllocContext);

    void execute();
}
