/*
 * Defines a material use step and builds the ordered step list for an app. Each step is given the
 * run's context through setContext and then run by execute. The steps hand data on only through
 * that shared context, so their order in the list is what they depend on.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;

/**
 * 材料耗用归集执行动作：one step of a material use collection. It receives the run's MatUseContext
 * through setContext and does its work in execute.
 */
public interface IMatUseAction {

    /**
     * The steps of a collection for the app, in the order they run: the report is saved first so
     * progress can be written to it; the condition step leaves the cost centers by calc method,
     * the rules and the import dates; the transfer reads them, runs the schemes batch by batch
     * through its own import steps and deletes what lost its source; the difference check saves
     * the report with the rows that could not be collected. The project cost app (pct) transfers
     * with its own transfer, and the allocation (eca) run imports the engine's result with its
     * custom and service project steps and saves the bills they made. Any other app gets no
     * step; a null one throws NullPointerException from the switch.
     */
    static List<IMatUseAction> initialize(String appNum) {
        // A new list on every call, so a run never shares step objects with another run.
        List<IMatUseAction> matUseActions = new ArrayList<>(8);
        switch (appNum) {
            // sca and aca fall through to the same four steps.
            case "sca":
            case "aca":
                matUseActions.add(new CostObjectReportAction());
                matUseActions.add(new MaterialConditionAction());
                matUseActions.add(new MaterialTransferAction());
                matUseActions.add(new MaterialDiffForConfigAction());
                break;
            case "pct":
                matUseActions.add(new CostObjectReportAction());
                matUseActions.add(new MaterialConditionAction());
                matUseActions.add(new MaterialPctTransferAction());
                matUseActions.add(new PctMatDiffAction());
                break;
            case "eca":
                matUseActions.add(new CostObjectReportAction());
                matUseActions.add(new MaterialConditionAction());
                matUseActions.add(new MaterialTransferAction());
                matUseActions.add(new EcaMatUseImportForCUAction());
                matUseActions.add(new EcaMatUseImportForSPAction());
                // Placed after both import steps, so it saves the bills they put into matUseBills,
                // and before the difference check.
                matUseActions.add(new AbstractMatUseAction() {
                    @Override
                    protected void doExecute() {
                        save(getMatUseContext().getMatUseBills());
                    }
                });
                matUseActions.add(new EcaMatDiffAction());
                break;
            // An unknown app gets an empty list, so a run for it does nothing.
            default:
                break;
        }
        return matUseActions;
    }

    /**
     * Must be called before execute; CostObjectReportAction treats a step without a context as a
     * cost object step.
     */
    void setContext(MatUseContext matUseContext);

    void execute();
}
