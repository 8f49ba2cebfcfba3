/*
 * Represents one row in the AI cost-roll material list: which material, in which accounting and
 * manufacturing org, with which auxiliary property, when it was identified and audited, what
 * triggered it, and its status and failure reason. Rows are collected in MaterialListDTO's
 * materials list. Ids are boxed Longs and dates are java.util.Date, so unset values read null.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * AI卷算物料清单中的一条物料DTO
 */
public class MaterialItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 物料ID */
    private Long materialId;

    /** 物料编码 */
    private String materialNumber;

    /** 物料名称 */
    private String materialName;

    /** 核算组织ID */
    private Long calcOrgId;

    /** 生产组织ID */
    private Long manuOrgId;

    /** 辅助属性ID */
    private Long auxPtyId;

    /** 辅助属性名称 */
    private String auxPtyName;

    /** 识别时间 */
    private Date syndate;

    /** 审核日期 */
    private Date auditDate;

    /** 触发模式（A=BOM变更，B=无标准成本） */
    private String triggerMode;

    /** 状态 */
    private String status;

    /** 失败原因 */
    private String errMessage;

    public Long getMaterialId() { return materialId; }
    public void setMaterialId(Long materialId) { this.materialId = materialId; }

    public String getMaterialNumber() { return materialNumber; }
    public void setMaterialNumber(String materialNumber) { this.materialNumber = materialNumber; }

    public String getMaterialName() { return materialName; }
    public void setMaterialName(String materialName) { this.materialName = materialName; }

    public Long getCalcOrgId() { return calcOrgId; }
    public void setCalcOrgId(Long calcOrgId) { this.calcOrgId = calcOrgId; }

    public Long getManuOrgId() { return manuOrgId; }
    public void setManuOrgId(Long manuOrgId) { this.manuOrgId = manuOrgId; }

    /**
     * auxPtyId and auxPtyName are set independently, so a row may carry one without the other;
     * nothing here keeps them in step.
     */
    public Long getAuxPtyId() { return auxPtyId; }
    public void setAuxPtyId(Long auxPtyId) { this.auxPtyId = auxPtyId; }

    public String getAuxPtyName() { return auxPtyName; }
    public void setAuxPtyName(String auxPtyName) { this.auxPtyName = auxPtyName; }

    public Date getSyndate() { return syndate; }
    public void setSyndate(Date syndate) { this.syndate = syndate; }

    public Date getAuditDate() { return auditDate; }
    public void setAuditDate(Date auditDate) { this.auditDate = auditDate; }

    /**
     * Stored as a free string; no check restricts it to the documented codes, so readers should
     * handle other values too.
     */
    public String getTriggerMode() { return triggerMode; }
    public void setTriggerMode(String triggerMode) { this.triggerMode = triggerMode; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    /**
     * errMessage is independent of status; changing the status does not clear it.
     */
    public String getErrMessage() { return errMessage; }
    public void setErrMessage(String errMessage) { this.errMessage = errMessage; }
}
