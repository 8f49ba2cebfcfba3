/*
 * Serializable cost line for one sub-element of a material. It holds the sub-element id and name,
 * the component material name, the new and previous standard cost, a fluctuation rate, and the
 * operation number and activity name the line belongs to. Costs and the rate are BigDecimal, so
 * exact decimal values travel without floating-point rounding, and any of them may be null.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class SubElementCostDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 子要素ID */
    private Long subElementId;

    /** 子要素名称 */
    private String subElementName;

    /** 子件物料名称 */
    private String subMaterialName;

    /** 标准成本 */
    private BigDecimal stdCost;

    /** 原标准成本 */
    private BigDecimal oldStdCost;

    /** 成本波动率 */
    private BigDecimal fluctuationRate;

    /** 工序号 */
    private String operationNo;

    /** 作业名称 */
    private String activityName;

    public Long getSubElementId() { return subElementId; }
    public void setSubElementId(Long subElementId) { this.subElementId = subElementId; }

    public String getSubElementName() { return subElementName; }
    public void setSubElementName(String subElementName) { this.subElementName = subElementName; }

    public String getSubMaterialName() { return subMaterialName; }
    public void setSubMaterialName(String subMaterialName) { this.subMaterialName = subMaterialName; }

    public BigDecimal getStdCost() { return stdCost; }
    public void setStdCost(BigDecimal stdCost) { this.stdCost = stdCost; }

    public BigDecimal getOldStdCost() { return oldStdCost; }
    public void setOldStdCost(BigDecimal oldStdCost) { this.oldStdCost = oldStdCost; }

    /**
     * The rate is stored exactly as given: nothing here computes it from stdCost and oldStdCost,
     * and the caller decides whether it is a fraction or a percentage.
     */
    public BigDecimal getFluctuationRate() { return fluctuationRate; }
    public void setFluctuationRate(BigDecimal fluctuationRate) { this.fluctuationRate = fluctuationRate; }

    public String getOperationNo() { return operationNo; }
    public void setOperationNo(String operationNo) { this.operationNo = operationNo; }

    public String getActivityName() { return activityName; }
    public void setActivityName(String activityName) { this.activityName = activityName; }
}
