/*
 * Asks for a cost roll under one cost type over a list of algox Material objects. The list is held
 * by reference, and Java serialization of the request succeeds only if each Material is
 * serializable too.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.List;

import kd.macc.cad.algox.Data.Material;

/**
 * 卷算请求DTO
 */
public class RollingRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 成本核算类型ID */
    private Long costTypeId;

    /** 卷算物料列表 */
    private List<Material> materials;

    public Long getCostTypeId() { return costTypeId; }
    public void setCostTypeId(Long costTypeId) { this.costTypeId = costTypeId; }

    public List<Material> getMaterials() { return materials; }
    public void setMaterials(List<Material> materials) { this.materials = materials; }
}
