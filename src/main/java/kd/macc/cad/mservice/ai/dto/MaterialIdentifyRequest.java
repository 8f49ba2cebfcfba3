/*
 * Serializable request holding the inputs for a material identification call: a cost type id, an
 * organization range string, and day counts for the BOM and production order maintenance windows.
 * It only stores and returns values; nothing is validated or defaulted, so nulls pass through
 * unchanged.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;

public class MaterialIdentifyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 成本核算类型ID */
    private Long costTypeId;

    /** 组织范围 */
    private String orgRange;

    /** BOM维护日期范围（天） */
    private Integer bomDays;

    /** 生产工单维护日期范围（天） */
    private Integer mftDays;

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public String getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(String orgRange) {
        this.orgRange = orgRange;
    }

    public Integer getBomDays() {
        return bomDays;
    }

    public void setBomDays(Integer bomDays) {
        this.bomDays = bomDays;
    }

    public Integer getMftDays() {
        return mftDays;
    }

    public void setMftDays(Integer mftDays) {
        this.mftDays = mftDays;
    }
}
