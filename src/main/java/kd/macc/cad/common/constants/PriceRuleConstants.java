/*
 * Holds one boxed Long id; the private constructor keeps the class from being instantiated.
 */
package kd.macc.cad.common.constants;

/**
 * Ids of the preset price-rule plans (cad_pricerule plans) used when a cost type names none.
 */
public class PriceRuleConstants {

    /** 默认取价规则方案 */
    public static final Long DELRULEPLAN_ID = 1L;

    private PriceRuleConstants() {
    }
}
