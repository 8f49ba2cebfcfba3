/*
 * A step in the custom cost-driver pipeline: each step is given the shared context and then
 * executed. The static factory builds the ordered list of steps for an application number.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 自定义成本动因
 */
public interface IDiyCostDriverAction {

    /***
     * 设置上下文
     */
    void setContext(DiyCostDriverContext diyCostDriverContext);

    /***
     * 执行操作
     */
    void execute();

    /***
     * 根据套件获取操作
     */
    static List<IDiyCostDriverAction> initialize(String appNum) {

        List<IDiyCostDriverAction> diyCostDriverActions = new ArrayList<>();
        // The four application numbers get the same four steps in a fixed order, with saving last
        // after the steps that prepare its input. Any other number gets an empty list, so nothing
        // runs.
        switch (appNum){
            case "aca":
            case "sca":
            case "eca":
            case "pct":

                //归集单生成条件，基础准备：归集周期、成本中心、归集配置方案
                diyCostDriverActions.add(new DiyCostDriverBuildConditionAction());

                //将归集会计对象转成归集周期
                diyCostDriverActions.add(new DiyCostDriverTransferAction());

                //自定义导入配置数据处理
                diyCostDriverActions.add(new DiyCostDriverImportDataConfigAction());

                // 保存归集数据单据
                diyCostDriverActions.add(new DiyCostDriverSaveAction());

                break;
            default:
                break;
        }

        return diyCostDriverActions;
    }

}
