/*
 * Pairs each settle code with its display text. The three groups share one code space, so "10",
 * "20", "30", "40", "50" and "70" each belong to several constants, and only the constant's prefix
 * tells which group a code is read in.
 */
package kd.macc.cad.business.settle.common;

/**
 * Codes of the month-end settle report (cad_settlereport): the task status, the status of a
 * settle item and the function type of a task step, each with its display text.
 */
public enum CalcSettleEnum {
    SETTLESTATUS_UNEXEC("10", "未执行"),
    SETTLESTATUS_RUN("20", "执行中"),
    SETTLESTATUS_WARN("30", "执行警告"),
    SETTLESTATUS_SUCC("40", "执行成功"),
    SETTLESTATUS_FAIL("50", "执行失败"),
    SETTLESTATUS_ABORT("60", "已终止"),
    SETTLESTATUS_CONFIRM("70", "已确认"),

    SETTLESUB_UNEXEC("10", "未执行"),
    /**
     * Only item statuses have "12", and only task statuses have "60".
     */
    SETTLESUB_WAIT("12", "等待执行"),
    SETTLESUB_RUN("20", "执行中"),
    SETTLESUB_WARN("30", "执行警告"),
    SETTLESUB_SUCC("40", "执行成功"),
    SETTLESUB_FAIL("50", "执行失败"),
    SETTLESUB_CONFIRM("70", "已确认"),

    FUNCTYPE_READY("10", "月结准备"),
    FUNCTYPE_CALC("20", "成本计算"),
    FUNCTYPE_VOUCHER("30", "生成凭证"),
    FUNCTYPE_ACCOUNT("40", "对账"),
    FUNCTYPE_CLOSEACCOUNT("50", "关账");

    private final String value;

    private final String desc;

    CalcSettleEnum(String value, String desc) {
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
