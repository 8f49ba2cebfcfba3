/*
 * Holds one node of a material cost tree: the material's key and display fields, its
 * SubElementCostDTO lines, and its child nodes of the same type. The whole tree is reached from
 * the root through children. Every member is a plain get/set pair with no checks, so nulls pass
 * through as given.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 成本构成树DTO：一个物料（keycol）的子要素成本明细。
 */
public class BomCostTreeDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized nodes readable across recompiles that leave the
     * fields unchanged.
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

    /** 子要素成本明细 */
    private List<SubElementCostDTO> costDetails;

    /** 下级节点 */
    private List<BomCostTreeDTO> children;

    public String getKeycol() { return keycol; }
    public void setKeycol(String keycol) { this.keycol = keycol; }

    public String getMaterialNumber() { return materialNumber; }
    public void setMaterialNumber(String materialNumber) { this.materialNumber = materialNumber; }

    public String getMaterialName() { return materialName; }
    public void setMaterialName(String materialName) { this.materialName = materialName; }

    public String getAuxPtyName() { return auxPtyName; }
    public void setAuxPtyName(String auxPtyName) { this.auxPtyName = auxPtyName; }

    public List<SubElementCostDTO> getCostDetails() { return costDetails; }
    public void setCostDetails(List<SubElementCostDTO> costDetails) { this.costDetails = costDetails; }

    /**
     * Returns the stored list itself, so changes made through it change this node's children.
     */
    public List<BomCostTreeDTO> getChildren() { return children; }
    public void setChildren(List<BomCostTreeDTO> children) { this.children = children; }
}
