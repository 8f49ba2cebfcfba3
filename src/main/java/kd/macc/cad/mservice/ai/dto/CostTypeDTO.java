/*
 * Carries a cost type's id, code, name and enabled flag.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;

/**
 * 成本类型DTO
 */
public class CostTypeDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles that do not
     * change the fields.
     */
    private static final long serialVersionUID = 1L;

    /** 成本类型ID */
    private Long costTypeId;

    /** 成本类型编码 */
    private String costTypeNumber;

    /** 成本类型名称 */
    private String costTypeName;

    /** 是否启用 */
    private boolean enabled;

    /**
     * A boxed Long, so an unset id reads as null rather than 0.
     */
    public Long getCostTypeId() { return costTypeId; }
    public void setCostTypeId(Long costTypeId) { this.costTypeId = costTypeId; }

    public String getCostTypeNumber() { return costTypeNumber; }
    public void setCostTypeNumber(String costTypeNumber) { this.costTypeNumber = costTypeNumber; }

    public String getCostTypeName() { return costTypeName; }
    public void setCostTypeName(String costTypeName) { this.costTypeName = costTypeName; }

    /**
     * A primitive boolean, so a new instance reads as disabled until setEnabled(true) is called.
     */
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
