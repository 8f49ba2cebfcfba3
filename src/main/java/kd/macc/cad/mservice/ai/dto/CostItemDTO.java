/*
 * Carries one material's standard cost summed over its sub-elements: the current total, the
 * previous total and the overall fluctuation rate, plus the per-sub-element lines. The totals are
 * set apart from subElements, so nothing here checks that the lines add up to totalStdCost. All
 * amounts may be null, and the list is kept by reference.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 卷算成功物料的成本DTO：按子要素汇总的本期标准成本、上期标准成本及波动率。
 */
public class CostItemDTO implements Serializable {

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

    /** 辅助属性 */
    private String auxPty;

    /** 标准成本合计 */
    private BigDecimal totalStdCost;

    /** 原标准成本合计 */
    private BigDecimal totalOldStdCost;

    /** 总成本波动率 */
    private BigDecimal totalFluctuationRate;

    /** 子要素成本明细 */
    private List<SubElementCostDTO> subElements;

    public String getKeycol() { return keycol; }
    public void setKeycol(String keycol) { this.keycol = keycol; }

    public String getMaterialNumber() { return materialNumber; }
    public void setMaterialNumber(String materialNumber) { this.materialNumber = materialNumber; }

    public String getMaterialName() { return materialName; }
    public void setMaterialName(String materialName) { this.materialName = materialName; }

    /**
     * Held as text, unlike the auxPtyName fields of the other cost DTOs.
     */
    public String getAuxPty() { return auxPty; }
    public void setAuxPty(String auxPty) { this.auxPty = auxPty; }

    public BigDecimal getTotalStdCost() { return totalStdCost; }
    public void setTotalStdCost(BigDecimal totalStdCost) { this.totalStdCost = totalStdCost; }

    public BigDecimal getTotalOldStdCost() { return totalOldStdCost; }
    public void setTotalOldStdCost(BigDecimal totalOldStdCost) { this.totalOldStdCost = totalOldStdCost; }

    /**
     * Stored as given, not derived from the two totals here.
     */
    public BigDecimal getTotalFluctuationRate() { return totalFluctuationRate; }
    public void setTotalFluctuationRate(BigDecimal totalFluctuationRate) { this.totalFluctuationRate = totalFluctuationRate; }

    /**
     * Returns the stored list itself, so changes made through it change this item.
     */
    public List<SubElementCostDTO> getSubElements() { return subElements; }
    public void setSubElements(List<SubElementCostDTO> subElements) { this.subElements = subElements; }
}
