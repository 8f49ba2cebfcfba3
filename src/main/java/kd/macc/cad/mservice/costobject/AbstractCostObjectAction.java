/*
 * Base for the steps of a cost object collection run. Each action receives a shared
 * CostObjectContext, subclasses put their work in doExecute, and they reach the run's arguments,
 * maps and report through getCostObjectContext. It also offers progress reporting that reads and
 * rewrites the ProgressParamDto stored under the run's progress id.
 */
package kd.macc.cad.mservice.costobject;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象归集抽象执行动作
 */
public abstract class AbstractCostObjectAction implements ICostObjectAction {

    /**
     * 执行动作
     */
    protected abstract void doExecute();

    /**
     * The run's shared context, held by reference, so flags and maps changed by one action are
     * seen by the next.
     */
    private CostObjectContext costObjectContext;

    /**
     * Runs doExecute only while the shared context still allows it, so an action that clears
     * continueExecute turns every later action into a no-op. setContext must be called first.
     */
    @Override
    public void execute() {
        if (costObjectContext.isContinueExecute()) {
            doExecute();
        }
    }

    @Override
    public void setContext(CostObjectContext context) {
        this.costObjectContext = context;
    }

    public CostObjectContext getCostObjectContext() {
        return costObjectContext;
    }

    /**
     * Writes a step to the run's progress, when the progress id has one: isAddNum adds nowComplete
     * to the steps done, otherwise it replaces them; a non-empty total replaces the total; -1 fills
     * the progress.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, boolean isAddNum) {
        String progressId = getCostObjectContext().getCostObjectArgs().getProgressId();
        // No progress record under this id means nothing is shown, and the method returns without
        // touching anything.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            paramDto.setComplete(paramDto.getComplete() + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractCostObjectAction_0", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        // nowComplete为-1时进度置满
        if (nowComplete == -1) {
            // This check runs after the add-or-replace and total steps, so it fills to the total
            // just set. For example, with isAddNum true and complete 3, -1 first makes complete 2
            // and then sets it to the total.
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }
}
