/*
 * Carries one material's comparison of an old and a new cost, together with the difference as an
 * amount and a percent. The class derives nothing: changeAmount and changePercent are stored
 * exactly as the caller sets them. The producer therefore has to keep them consistent with oldCost
 * and newCost. All amounts are BigDecimal, so any of them may be null.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 成本变化Top项DTO：卷算成功物料的新标准成本与核算成本类型现行成本的对比。
 */
public class CostChangeTopDTO implements Serializable {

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

    /** 辅助属性名称 */
    private String auxPtyName;

    /** 原成本 */
    private BigDecimal oldCost;

    /** 新成本 */
    private BigDecimal newCost;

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

    public String getAuxPtyName() { return auxPtyName; }
    public void setAuxPtyName(String auxPtyName) { this.auxPtyName = auxPtyName; }

    /**
     * No setter checks its argument, so a null or negative amount is stored as given.
     */
    public BigDecimal getOldCost() { return oldCost; }
    public void setOldCost(BigDecimal oldCost) { this.oldCost = oldCost; }

    public BigDecimal getNewCost() { return newCost; }
    public void setNewCost(BigDecimal newCost) { this.newCost = newCost; }

    public BigDecimal getChangeAmount() { return changeAmount; }
    public void setChangeAmount(BigDecimal changeAmount) { this.changeAmount = changeAmount; }

    /**
     * The value keeps whatever scale and rounding the caller gave, because no division or rounding
     * happens in this class.
     */
    public BigDecimal getChangePercent() { return changePercent; }
    public void setChangePercent(BigDecimal changePercent) { this.changePercent = changePercent; }
}
