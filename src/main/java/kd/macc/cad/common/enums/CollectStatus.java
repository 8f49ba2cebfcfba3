/*
 * Two outcomes, each with a one-letter code from getValue: SUCCESS is "A" and FAILURE is "B", so
 * the stored code is a letter, not the constant name.
 */
package kd.macc.cad.common.enums;

/**
 * Outcome of a collection run as the collect report records it.
 */
public enum CollectStatus {
    SUCCESS("A", "成功"),
    FAILURE("B", "失败");

    private final String value;

    private final String desc;

    CollectStatus(String value, String desc) {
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
