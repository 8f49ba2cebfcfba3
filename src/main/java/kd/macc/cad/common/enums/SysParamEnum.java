/*
 * The three TRACK_ constants give the price priority codes B, C and D, and COMPTYPE_SYS gives
 * "SYS"; callers read the codes through getValue, and each constant also carries a description
 * text.
 */
package kd.macc.cad.common.enums;

/**
 * Codes of system parameters: track-number price priorities and the system source of collected bills.
 */
public enum SysParamEnum {
    TRACK_MAT_CON("B", "物料+配置号"),
    TRACK_PLAN("C", "工单计划成本"),
    TRACK_MAT("D", "物料"),
    COMPTYPE_SYS("SYS", "系统生成");

    private final String value;

    private final String desc;

    SysParamEnum(String value, String desc) {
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
