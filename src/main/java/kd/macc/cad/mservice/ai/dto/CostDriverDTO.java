/*
 * Carries one sub-element's cost change for a material: quantity, unit price and cost for the
 * current and previous period, the change, and a driver type. The fields are independent. The
 * class does not compute cost from quantity and price, or the change from the two costs, so any
 * relation between them is up to the producer. All numbers are BigDecimal and may be null.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 单个子要素的成本驱动DTO：本期与上期的数量、单价、成本及驱动类型。
 */
public class CostDriverDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles that do not
     * change the fields.
     */
    private static final long serialVersionUID = 1L;

    /** 子要素名称 */
    private String subElementName;

    /** 子件物料名称 */
    private String subMaterialName;

    /** 本期数量 */
    private BigDecimal currentQty;

    /** 本期单价 */
    private BigDecimal currentPrice;

    /** 本期成本 */
    private BigDecimal currentCost;

    /** 上期数量 */
    private BigDecimal previousQty;

    /** 上期单价 */
    private BigDecimal previousPrice;

    /** 上期成本 */
    private BigDecimal previousCost;

    /** 变化金额 */
    private BigDecimal changeAmount;

    /** 变化率（%） */
    private BigDecimal changeRate;

    /** 驱动类型 */
    private String driverType;

    public String getSubElementName() { return subElementName; }
    public void setSubElementName(String subElementName) { this.subElementName = subElementName; }

    public String getSubMaterialName() { return subMaterialName; }
    public void setSubMaterialName(String subMaterialName) { this.subMaterialName = subMaterialName; }

    /**
     * Quantity, price and cost are stored separately. A current cost need not equal currentQty
     * times currentPrice unless the producer makes it so.
     */
    public BigDecimal getCurrentQty() { return currentQty; }
    public void setCurrentQty(BigDecimal currentQty) { this.currentQty = currentQty; }

    public BigDecimal getCurrentPrice() { return currentPrice; }
    public void setCurrentPrice(BigDecimal currentPrice) { this.currentPrice = currentPrice; }

    public BigDecimal getCurrentCost() { return currentCost; }
    public void setCurrentCost(BigDecimal currentCost) { this.currentCost = currentCost; }

    public BigDecimal getPreviousQty() { return previousQty; }
    public void setPreviousQty(BigDecimal previousQty) { this.previousQty = previousQty; }

    public BigDecimal getPreviousPrice() { return previousPrice; }
    public void setPreviousPrice(BigDecimal previousPrice) { this.previousPrice = previousPrice; }

    public BigDecimal getPreviousCost() { return previousCost; }
    public void setPreviousCost(BigDecimal previousCost) { this.previousCost = previousCost; }

    /**
     * Stored as given and not derived from currentCost and previousCost here.
     */
    public BigDecimal getChangeAmount() { return changeAmount; }
    public void setChangeAmount(BigDecimal changeAmount) { this.changeAmount = changeAmount; }

    /**
     * Holds a percentage, so 5 means 5%, and it keeps whatever scale the caller used.
     */
    public BigDecimal getChangeRate() { return changeRate; }
    public void setChangeRate(BigDecimal changeRate) { this.changeRate = changeRate; }

    /**
     * A free string, and no set of allowed driver types is checked here.
     */
    public String getDriverType() { return driverType; }
    public void setDriverType(String driverType) { this.driverType = driverType; }
}
