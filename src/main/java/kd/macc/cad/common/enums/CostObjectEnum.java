/*
 * Three code groups share one enum and are told apart only by the constant prefix. A value alone
 * does not tell the group: "A" is the unsettled status here, and other enums use "A" for other
 * things. Compare a stored code against the specific constant's getValue.
 */
package kd.macc.cad.common.enums;

/**
 * Codes of cost objects: business types (the calmethod of a collection scheme), business status and origin type.
 */
public enum CostObjectEnum {
    BIZTYPE_RO("RO", "生产工单"),
    BIZTYPE_SO("SO", "销售订单"),
    BIZTYPE_FL("FL", "分类"),
    BIZTYPE_PZ("PZ", "品种"),
    BIZTYPE_CU("CU", "产品组"),
    BIZTYPE_XM("XM", "项目"),
    BIZTYPE_WBS("WBS", "WBS"),
    BIZTYPE_SP("SP", "服务项目"),
    BIZTYPE_SW("SW", "服务工单"),
    BIZSTATUS_UNSETTLE("A", "未结算"),
    ORIGINYPE_CONFIG("CONFIG", "归集配置生成");

    private final String value;

    private final String desc;

    CostObjectEnum(String value, String desc) {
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
