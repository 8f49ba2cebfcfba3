/*
 * Base class for plan resource actions. It holds the run's shared context, which must be set
 * before execute, and hands execution to the subclass. It also gives the actions a shared way to
 * write step progress keyed by the run's progress id.
 */
package kd.macc.cad.mservice.planresource;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划资源归集抽象执行动作
 */
public abstract class AbstractPlanResourceAction implements IPlanResourceAction {

    /**
     * This is the one context shared by all actions of a run, set through setContext.
     */
    private PlanResourceContext planResourceContext;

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
    public void setContext(PlanResourceContext context) {
        this.planResourceContext = context;
    }

    public PlanResourceContext getPlanResourceContext() {
        return planResourceContext;
    }

    /**
     * Writes a step to the run's progress, when the progress id has one: nowComplete replaces the
     * steps done, a non-empty total replaces the total, and -1 fills the progress.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total) {
        // The progress id comes from the run's arguments. When no progress param exists for it,
        // nothing is written.
        String progressId = getPlanResourceContext().getPlanResourceArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        paramDto.setComplete(nowComplete);
        // A total of 0 counts as empty and keeps the stored total. For example, the condition step
        // passes (1, 5), and the diff step later passes (-1, 0): the total stays 5 and complete
        // becomes 5.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractPlanResourceAction_0", "macc-cad-mservice", new Object[0]));
        // The duration is reset to 0 on every refresh.
        paramDto.setDurationTimes(0);
        // nowComplete为-1时进度置满
        if (nowComplete == -1) {
            // This reads the total after any new total was set above, so a -1 in the same call
            // fills up to that new total.
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }
}
