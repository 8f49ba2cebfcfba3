/*
 * Carries the input for creating cost update bills: a source and a target cost type, a period, and
 * the materials to include. Every id is a boxed Long, so a value left out reads as null, and the
 * materials list is kept by reference.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 创建成本更新申请单请求DTO
 */
public class CostUpdateBillRequest implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized requests readable across recompiles that do not
     * change the fields.
     */
    private static final long serialVersionUID = 1L;

    /** 源成本类型ID */
    private Long costTypeId;

    /** 目标成本类型ID */
    private Long targetCostTypeId;

    /** 期间ID */
    private Long periodId;

    /** 物料列表 */
    private List<CostUpdateMaterialDTO> materials;

    public Long getCostTypeId() { return costTypeId; }
    public void setCostTypeId(Long costTypeId) { this.costTypeId = costTypeId; }

    public Long getTargetCostTypeId() { return targetCostTypeId; }
    public void setTargetCostTypeId(Long targetCostTypeId) { this.targetCostTypeId = targetCostTypeId; }

    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }

    /**
     * Returns the stored list itself, so changes made through it change this request.
     */
    public List<CostUpdateMaterialDTO> getMaterials() { return materials; }
    public void setMaterials(List<CostUpdateMaterialDTO> materials) { this.materials = materials; }
}
