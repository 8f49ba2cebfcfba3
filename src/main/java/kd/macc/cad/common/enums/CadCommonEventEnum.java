/*
 * Each constant pairs an event type string, given by getValue, with a description;
 * CALC_SETTLE_TASK_EXEC is the only constant, and its value is calcSettleTaskExec.
 */
package kd.macc.cad.common.enums;

/**
 * Types of the app's common business events.
 */
public enum CadCommonEventEnum {
    CALC_SETTLE_TASK_EXEC("calcSettleTaskExec", "月结任务执行");

    private final String value;

    private final String desc;

    CadCommonEventEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
