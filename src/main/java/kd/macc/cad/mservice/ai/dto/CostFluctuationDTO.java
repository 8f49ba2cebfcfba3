/*
 * Carries one material and one sub-element's cost in two periods, with the change as an amount and
 * a percent. Rows are keyed by keycol plus subElementId, so a single material can have several
 * rows. None of the change fields is computed here, and all values may be null.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 成本波动DTO：一个物料一个子要素的本期与上期成本差异。
 */
public class CostFluctuationDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles that do not
     * change the fields.
     */
    private static final long serialVersionUID = 1L;

    /** 物料keycol */
    private String keycol;

    /** 物料编码 */
    private String materialNumber;

    /** 物料名称 */
    private String materialName;

    /** 子要素ID */
    private Long subElementId;

    /** 子要素名称 */
    private String subElementName;

    /** 上期成本 */
    private BigDecimal prevCost;

    /** 本期成本 */
    private BigDecimal currCost;

    /** 变化金额 */
    private BigDecimal changeAmount;

    /** 变化百分比 */
    private BigDecimal changePercent;

    public String getKeycol() { return keycol; }
    public void setKeycol(String keycol) { this.keycol = keycol; }

    public String getMaterialNumber() { return materialNumber; }
    public void setMaterialNumber(String materialNumber) { this.materialNumber = materialNumber; }

    public String getMaterialName() { return materialName; }
    public void setMaterialName(String materialName) { this.materialName = materialName; }

    /**
     * A boxed Long, so a missing sub-element reads as null rather than 0.
     */
    public Long getSubElementId() { return subElementId; }
    public void setSubElementId(Long subElementId) { this.subElementId = subElementId; }

    public String getSubElementName() { return subElementName; }
    public void setSubElementName(String subElementName) { this.subElementName = subElementName; }

    public BigDecimal getPrevCost() { return prevCost; }
    public void setPrevCost(BigDecimal prevCost) { this.prevCost = prevCost; }

    public BigDecimal getCurrCost() { return currCost; }
    public void setCurrCost(BigDecimal currCost) { this.currCost = currCost; }

    /**
     * Stored as given, not computed from prevCost and currCost.
     */
    public BigDecimal getChangeAmount() { return changeAmount; }
    public void setChangeAmount(BigDecimal changeAmount) { this.changeAmount = changeAmount; }

    /**
     * Holds a percentage as set by the caller, with no rounding in this class.
     */
    public BigDecimal getChangePercent() { return changePercent; }
    public void setChangePercent(BigDecimal changePercent) { this.changePercent = changePercent; }
}
