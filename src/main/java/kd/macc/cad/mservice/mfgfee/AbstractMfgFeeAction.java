/*
 * Gives every manufacturing fee action the same run gate: a shared context is set before execute,
 * and doExecute is skipped once the context says to stop.
 */
package kd.macc.cad.mservice.mfgfee;

/**
 * 制造费用归集抽象执行动作
 */
public abstract class AbstractMfgFeeAction implements IMfgFeeAction {

    /**
     * 执行动作
     */
    protected abstract void doExecute();

    /**
     * Shared by all actions of a run; it is null until setContext is called.
     */
    private MfgFeeContext mfgFeeContext;

    /**
     * Runs doExecute only while the shared context still allows it, so an action that clears
     * continueExecute turns every later action into a no-op. setContext must be called first.
     */
    @Override
    public void execute() {
        if (mfgFeeContext.isContinueExecute()) {
            doExecute();
        }
    }

    @Override
    public void setContext(MfgFeeContext mfgFeeContext) {
        this.mfgFeeContext = mfgFeeContext;
    }

    public MfgFeeContext getMfgFeeContext() {
        return mfgFeeContext;
    }
}
