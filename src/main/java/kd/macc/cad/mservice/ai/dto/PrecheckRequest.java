/*
 * Serializable request for a rolling pre-check, carrying the cost type, a scope category code and
 * an explicit material list. The fields are plain holders: scopetype is a primitive int and reads
 * 0 when never set, while costTypeId and materials stay null until set.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.List;

import kd.macc.cad.algox.Data.Material;

/**
 * 滚动预检请求DTO
 */
public class PrecheckRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 成本核算类型ID */
    private Long costTypeId;

    /** 范围类别 */
    private int scopetype;

    /** 指定物料列表 */
    private List<Material> materials;

    public Long getCostTypeId() { return costTypeId; }
    public void setCostTypeId(Long costTypeId) { this.costTypeId = costTypeId; }

    public int getScopetype() { return scopetype; }
    public void setScopetype(int scopetype) { this.scopetype = scopetype; }

    public List<Material> getMaterials() { return materials; }
    public void setMaterials(List<Material> materials) { this.materials = materials; }
}
