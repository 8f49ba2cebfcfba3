/*
 * Base of the planned output actions: it holds the run's shared context and a helper that writes
 * steps to the progress record named by the run's progress id. Unlike the fee actions, execute
 * runs doExecute without any gate.
 */
package kd.macc.cad.mservice.plannedoutput;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划产量归集抽象执行动作
 */
public abstract class AbstractPlannedAction implements IPlannedAction {

    private PlannedContext plannedContext;

    /**
     * 执行动作
     */
    protected abstract void doExecute();

    /**
     * setContext must be called first; every action of a run shares the one context.
     */
    @Override
    public void execute() {
        doExecute();
    }

    @Override
    public void setContext(PlannedContext context) {
        this.plannedContext = context;
    }

    public PlannedContext getPlannedContext() {
        return plannedContext;
    }

    /**
     * Writes a step to the run's progress, when the progress id has one: isAddNum adds nowComplete
     * to the steps done, otherwise it replaces them; a non-empty total replaces the total; -1 fills
     * the progress.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, boolean isAddNum) {
        String progressId = getPlannedContext().getPlannedArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // No progress record for the id means the run is not tracked, and nothing is written.
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            // With a complete count of 3 and nowComplete 1, adding gives 4 and replacing gives 1.
            paramDto.setComplete(paramDto.getComplete() + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // A zero total keeps the total already stored.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractPlannedAction_0", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        // nowComplete为-1时进度置满
        if (nowComplete == -1) {
            // This runs after the add or replace, so -1 always ends at the total, even when it was
            // first added.
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }
}
