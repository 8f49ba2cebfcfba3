/*
 * Carries the identifying dimensions of one material in a cost update request: material, auxiliary
 * property, configured code, track number, lot and project. The ids are boxed Longs and lot is a
 * String, so any dimension never set stays null; there is no logic beyond plain accessors.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;

/**
 * 成本更新申请单请求中的物料DTO
 */
public class CostUpdateMaterialDTO implements Serializable {

    /**
     * Explicit version id; Java serialization compares it on reading, and a mismatch fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** 物料ID */
    private Long materialId;

    /** 辅助属性ID */
    private Long auxPropId;

    /** 配置号ID */
    private Long configuredCode;

    /** 跟踪号ID */
    private Long trackNumber;

    /** 批号 */
    private String lot;

    /** 项目ID */
    private Long project;

    public Long getMaterialId() { return materialId; }
    public void setMaterialId(Long materialId) { this.materialId = materialId; }

    public Long getAuxPropId() { return auxPropId; }
    public void setAuxPropId(Long auxPropId) { this.auxPropId = auxPropId; }

    public Long getConfiguredCode() { return configuredCode; }
    public void setConfiguredCode(Long configuredCode) { this.configuredCode = configuredCode; }

    public Long getTrackNumber() { return trackNumber; }
    public void setTrackNumber(Long trackNumber) { this.trackNumber = trackNumber; }

    public String getLot() { return lot; }
    public void setLot(String lot) { this.lot = lot; }

    public Long getProject() { return project; }
    public void setProject(Long project) { this.project = project; }
}
