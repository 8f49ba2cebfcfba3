/*
 * Each constant pairs the string kept in colobj with a description, and getValue gives that
 * string. Values do not follow constant names: MAT_USE maps to "mat" and RESOURCE_USE to
 * "resource", so a lookup by stored value must compare against getValue, not name().
 */
package kd.macc.cad.common.enums;

/**
 * Objects a collection run gathers; the value is what the collect report (cad_colreport) keeps in colobj.
 */
public enum CollectObjectEnum {
    COST_OBJECT("costobject", "成本核算对象"),
    FACTNED_OUT("factnedout", "完工产量"),
    MAT_ALLOC("matalloc", "材料耗用分配"),
    MAT_USE("mat", "材料耗用"),
    PLAN_OUT("planout", "计划产量"),
    PLAN_RESOURCE("planresource", "计划资源耗用"),
    RESOURCE_USE("resource", "资源耗用");

    private final String value;

    private final String desc;

    CollectObjectEnum(String value, String desc) {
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
