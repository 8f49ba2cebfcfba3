/*
 * Carries one material's comparison of current and previous total cost, with a list of
 * per-sub-element CostDriverDTO lines that explain the change. The totals and the lines are set
 * separately. Nothing here checks that the drivers add up to totalChangeAmount, or that the change
 * fields match the two totals, so the producer has to keep them in agreement. dataSource records
 * where the previous figures came from, as free text.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 成本驱动因素分析DTO：物料本期与上期总成本的对比及各子要素的驱动明细。
 */
public class CostDriverAnalysisDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles that do not
     * change the fields.
     */
    private static final long serialVersionUID = 1L;

    /** 物料编码 */
    private String materialNumber;

    /** 物料名称 */
    private String materialName;

    /** 辅助属性名称 */
    private String auxPtyName;

    /** 本期总成本 */
    private BigDecimal currentTotalCost;

    /** 上期总成本 */
    private BigDecimal previousTotalCost;

    /** 总变化金额 */
    private BigDecimal totalChangeAmount;

    /** 总变化率（%） */
    private BigDecimal totalChangeRate;

    /** 子要素驱动明细 */
    private List<CostDriverDTO> drivers;

    /** 上期数据来源 */
    private String dataSource;

    public String getMaterialNumber() { return materialNumber; }
    public void setMaterialNumber(String materialNumber) { this.materialNumber = materialNumber; }

    public String getMaterialName() { return materialName; }
    public void setMaterialName(String materialName) { this.materialName = materialName; }

    public String getAuxPtyName() { return auxPtyName; }
    public void setAuxPtyName(String auxPtyName) { this.auxPtyName = auxPtyName; }

    public BigDecimal getCurrentTotalCost() { return currentTotalCost; }
    public void setCurrentTotalCost(BigDecimal currentTotalCost) { this.currentTotalCost = currentTotalCost; }

    public BigDecimal getPreviousTotalCost() { return previousTotalCost; }
    public void setPreviousTotalCost(BigDecimal previousTotalCost) { this.previousTotalCost = previousTotalCost; }

    /**
     * Stored as given, not computed from the two totals.
     */
    public BigDecimal getTotalChangeAmount() { return totalChangeAmount; }
    public void setTotalChangeAmount(BigDecimal totalChangeAmount) { this.totalChangeAmount = totalChangeAmount; }

    /**
     * Holds a percentage, so 12.5 means 12.5%, not 0.125, and it keeps the caller's scale.
     */
    public BigDecimal getTotalChangeRate() { return totalChangeRate; }
    public void setTotalChangeRate(BigDecimal totalChangeRate) { this.totalChangeRate = totalChangeRate; }

    /**
     * Returns the stored list itself, so changes made through it change this analysis.
     */
    public List<CostDriverDTO> getDrivers() { return drivers; }
    public void setDrivers(List<CostDriverDTO> drivers) { this.drivers = drivers; }

    /**
     * Free text with no fixed set of values enforced here.
     */
    public String getDataSource() { return dataSource; }
    public void setDataSource(String dataSource) { this.dataSource = dataSource; }
}
