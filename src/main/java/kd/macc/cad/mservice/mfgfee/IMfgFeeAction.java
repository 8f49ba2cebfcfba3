/*
 * Defines manufacturing fee collection as a chain of steps. initialize returns the ordered actions
 * for an app code, and the caller hands each action the same MfgFeeContext through setContext
 * before calling execute in list order.
 */
package kd.macc.cad.mservice.mfgfee;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 制造费用归集action责任链接口
 */
public interface IMfgFeeAction {
    /**
     * 初始化构造归集节点
     *
     * @param appNum
     * @return
     */
    static List<IMfgFeeAction> initialize(String appNum) {
        List<IMfgFeeAction> mfgFeeActions = new ArrayList<>();
        // Switching on a null appNum throws NullPointerException. Any code other than the four
        // listed yields an empty list, so no step runs.
        switch (appNum) {
            case "aca":
            case "sca":
            case "eca":
                // 报告结果
                mfgFeeActions.add(new FfgFeeReportAction());
                // 前置校验、查询归集条件
                mfgFeeActions.add(new MfgFeeBuildConditionAction());
                // 区间转移、查询目标数据
                mfgFeeActions.add(new MfgFeeTransferAction());
                // 引入数据、收集
                mfgFeeActions.add(new MfgFeeImportDataConfigAction());
                // 差异校验
                mfgFeeActions.add(new MfgFeeDiffCompareAction());
                // 分摊跨利润中心费用
                mfgFeeActions.add(new MfgFeeProfitCenterAction());
                // 保存
                mfgFeeActions.add(new CompletionSaveAction());
                break;
            // pct builds the same seven steps in the same order as aca, sca and eca. The save step
            // comes last so it runs after every earlier step has worked on the shared context.
            case "pct":
                // 报告结果
                mfgFeeActions.add(new FfgFeeReportAction());
                // 前置校验、查询归集条件
                mfgFeeActions.add(new MfgFeeBuildConditionAction());
                // 区间转移、查询目标数据
                mfgFeeActions.add(new MfgFeeTransferAction());
                // 引入数据、收集
                mfgFeeActions.add(new MfgFeeImportDataConfigAction());
                // 差异校验
                mfgFeeActions.add(new MfgFeeDiffCompareAction());
                // 分摊跨利润中心费用
                mfgFeeActions.add(new MfgFeeProfitCenterAction());
                // 保存
                mfgFeeActions.add(new CompletionSaveAction());
                break;
            default:
                break;
        }
        return mfgFeeActions;
    }


    /**
     * 设置上下文
     *
     * @param mfgFeeContext
     */
    void setContext(MfgFeeContext mfgFeeContext);

    /**
     * 执行环节
     */
    void execute();
}
