/*
 * Defines the action contract, setContext and then execute, plus a factory that returns one
 * ProcessTransferAction for "sca" or "aca" and an empty list for any other app number.
 */
package kd.macc.cad.mservice.process;

import java.util.ArrayList;
import java.util.List;

/**
 * 车间工序单执行动作
 */
public interface  IProcessAction {

    /**
     * 工厂方法
     * @param appNum
     */
    static List<IProcessAction> initialize(String appNum){
        List<IProcessAction> actionList = new ArrayList<>(8);
        switch (appNum) {
            case "sca":
            case "aca":
                actionList.add(new ProcessTransferAction());
                break;
            default:
                return actionList;
        }
        return actionList;
    }

    /**
     * 执行
     */
    void execute();

    void setContext(ProcessContext processContext);


}
