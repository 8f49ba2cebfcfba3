/*
 * Two groups share codes: ALLOCSTATUS_UNALLOC and USETYPE_DRIECT are both "A", and the other two
 * are both "B", so a code string identifies a constant only together with the field it came from.
 */
package kd.macc.cad.common.enums;

/**
 * Material allocation codes: allocation status and use type.
 */
public enum ScaAllocEnum {
    ALLOCSTATUS_UNALLOC("A", "未分配"),
    ALLOCSTATUS_ALLOC("B", "已分配"),
    USETYPE_DRIECT("A", "直接耗用"),
    USETYPE_PUBLIC("B", "共同耗用");

    private final String value;

    private final String desc;

    ScaAllocEnum(String value, String desc) {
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
