/*
 * Base for the work quantity collection steps. It holds the shared context, which setContext must
 * supply before execute, runs each step only while the context's continue flag is set, and lets
 * subclasses push step progress.
 */
package kd.macc.cad.mservice.workqty;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 作业数量归集抽象执行动作
 */
public abstract class AbstractWorkQtyAction implements IWorkQtyAction {

    /**
     * 执行动作
     */
    protected abstract void doExecute();

    /**
     * Shared by every step of a run; it is null until setContext is called.
     */
    private WorkQtyContext workQtyContext;

    /**
     * Runs doExecute only while the shared context still allows it, so a step that clears
     * continueExecute turns every later step into a no-op. setContext must be called first.
     */
    @Override
    public void execute() {
        if (workQtyContext.isContinueExecute()) {
            doExecute();
        }
    }

    @Override
    public void setContext(WorkQtyContext workQtyContext) {
        this.workQtyContext = workQtyContext;
    }

    public WorkQtyContext getWorkQtyContext() {
        return workQtyContext;
    }

    /**
     * Writes a step to the run's progress, when the progress id has one: isAddNum adds nowComplete
     * to the steps done, otherwise it replaces them; a non-empty total replaces the total; -1 fills
     * the progress.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, boolean isAddNum) {
        String progressId = getWorkQtyContext().getWorkQtyArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // A run without stored progress skips the update entirely.
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            // For example, adding 1 to 2 steps done gives 3.
            paramDto.setComplete(paramDto.getComplete() + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractWorkQtyAction_0", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        // nowComplete为-1时进度置满
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }
}
