/*
 * Identifies one material whose cost roll failed, by its keycol value, material number, material
 * name and auxiliary property. Every field is a String, unlike the Long ids in the other DTOs, and
 * each stays null until set.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;

/**
 * 卷算失败物料DTO
 */
public class FailItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 物料keycol */
    private String keycol;

    /** 物料编码 */
    private String materialNumber;

    /** 物料名称 */
    private String materialName;

    /** 辅助属性 */
    private String auxPty;

    public String getKeycol() { return keycol; }
    public void setKeycol(String keycol) { this.keycol = keycol; }

    public String getMaterialNumber() { return materialNumber; }
    public void setMaterialNumber(String materialNumber) { this.materialNumber = materialNumber; }

    public String getMaterialName() { return materialName; }
    public void setMaterialName(String materialName) { this.materialName = materialName; }

    public String getAuxPty() { return auxPty; }
    public void setAuxPty(String auxPty) { this.auxPty = auxPty; }
}
