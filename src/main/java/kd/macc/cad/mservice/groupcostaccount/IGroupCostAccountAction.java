/*
 * Defines the group cost accounting action contract, in which setContext must be called before
 * execute. initialize returns a new list of four actions in a fixed order: report, build
 * condition, batch, then diff.
 */
package kd.macc.cad.mservice.groupcostaccount;

import java.util.ArrayList;
import java.util.List;

/**
 * 汇总核算相关接口
 */
public interface IGroupCostAccountAction {
    static List<IGroupCostAccountAction> initialize(){
        List<IGroupCostAccountAction> collectionActions = new ArrayList<>(8);

        collectionActions.add(new GroupCostAccountReportAction());
        collectionActions.add(new GroupCostAccountBuildConditionAction());
        collectionActions.add(new GroupCostAccountBatchAction());
        collectionActions.add(new GroupCostAccountDiffAction());
        return collectionActions;
    }

    /**
     * 设置上下文参数
     * @param context
     */
    void setContext(GroupCostAccountContext context);

    /**
     * 执行方法
     */
    void execute();
}
