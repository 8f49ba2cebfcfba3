/*
 * Two kinds. CalcKeycolHelper compares groupAccountType against CROPGROUP's value to pick the
 * corporate group key column fields; any other text, COMMON included, gets the grp fields.
 */
package kd.macc.cad.common.enums;

/**
 * Kinds of group cost accounting runs.
 */
public enum GroupCostaccountTypeEnum {
    COSTACCOUNT_TYPE_COMMON("COMMON", "普通"),
    COSTACCOUNT_TYPE_CROPGROUP("CROPGROUP", "法人集团");

    private final String value;

    private final String desc;

    GroupCostaccountTypeEnum(String value, String desc) {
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
