/*
 * Carries one point of a material's cost trend: a date, the total standard cost, three ratios and
 * the sub-element lines behind them. The ratios are stored as given, so nothing checks that they
 * come from costDetails or add up to any total.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 成本趋势DTO：一个生效日期的标准成本及子要素明细。
 */
public class CostTrendDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles that do not
     * change the fields.
     */
    private static final long serialVersionUID = 1L;

    /** 生效日期（yyyy-MM-dd） */
    private String effectDate;

    /** 标准成本合计 */
    private BigDecimal totalStdCost;

    /** 材料成本占比 */
    private BigDecimal materialCostRatio;

    /** 制造费用占比 */
    private BigDecimal mfgFeeRatio;

    /** 工艺路线成本占比 */
    private BigDecimal routeCostRatio;

    /** 子要素成本明细 */
    private List<SubElementCostDTO> costDetails;

    /**
     * Held as yyyy-MM-dd text, so sorting these strings orders the points by date.
     */
    public String getEffectDate() { return effectDate; }
    public void setEffectDate(String effectDate) { this.effectDate = effectDate; }

    public BigDecimal getTotalStdCost() { return totalStdCost; }
    public void setTotalStdCost(BigDecimal totalStdCost) { this.totalStdCost = totalStdCost; }

    /**
     * Stored as given, with the caller's scale.
     */
    public BigDecimal getMaterialCostRatio() { return materialCostRatio; }
    public void setMaterialCostRatio(BigDecimal materialCostRatio) { this.materialCostRatio = materialCostRatio; }

    public BigDecimal getMfgFeeRatio() { return mfgFeeRatio; }
    public void setMfgFeeRatio(BigDecimal mfgFeeRatio) { this.mfgFeeRatio = mfgFeeRatio; }

    public BigDecimal getRouteCostRatio() { return routeCostRatio; }
    public void setRouteCostRatio(BigDecimal routeCostRatio) { this.routeCostRatio = routeCostRatio; }

    /**
     * Returns the stored list itself, so changes made through it change this point.
     */
    public List<SubElementCostDTO> getCostDetails() { return costDetails; }
    public void setCostDetails(List<SubElementCostDTO> costDetails) { this.costDetails = costDetails; }
}
