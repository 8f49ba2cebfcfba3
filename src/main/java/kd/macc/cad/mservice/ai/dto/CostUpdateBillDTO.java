/*
 * Carries one cost update bill: its number, its source and target cost types by id and name, its
 * status and creation time, a material count, and its entries. It also carries a warning text for
 * the caller. materialCount is stored separately from entries, so it matches the list's size only
 * if the producer sets it that way. Ids are boxed and may be null.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 成本更新申请单DTO
 */
public class CostUpdateBillDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles that do not
     * change the fields.
     */
    private static final long serialVersionUID = 1L;

    /** 申请单号 */
    private String billNo;

    /** 源成本类型ID */
    private Long sourceCostTypeId;

    /** 源成本类型名称 */
    private String sourceCostTypeName;

    /** 目标成本类型ID */
    private Long targetCostTypeId;

    /** 目标成本类型名称 */
    private String targetCostTypeName;

    /** 更新状态 */
    private String updateStatus;

    /** 创建时间 */
    private Date createTime;

    /** 物料数 */
    private int materialCount;

    /** 申请单分录 */
    private List<CostUpdateEntryDTO> entries;

    /** 提示信息 */
    private String warnMessage;

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }

    /**
     * The id and the name of each cost type are set separately, and nothing here keeps them in
     * step.
     */
    public Long getSourceCostTypeId() { return sourceCostTypeId; }
    public void setSourceCostTypeId(Long sourceCostTypeId) { this.sourceCostTypeId = sourceCostTypeId; }

    public String getSourceCostTypeName() { return sourceCostTypeName; }
    public void setSourceCostTypeName(String sourceCostTypeName) { this.sourceCostTypeName = sourceCostTypeName; }

    public Long getTargetCostTypeId() { return targetCostTypeId; }
    public void setTargetCostTypeId(Long targetCostTypeId) { this.targetCostTypeId = targetCostTypeId; }

    public String getTargetCostTypeName() { return targetCostTypeName; }
    public void setTargetCostTypeName(String targetCostTypeName) { this.targetCostTypeName = targetCostTypeName; }

    public String getUpdateStatus() { return updateStatus; }
    public void setUpdateStatus(String updateStatus) { this.updateStatus = updateStatus; }

    /**
     * Returns the stored Date itself, and Date is mutable, so changing it changes this bill.
     */
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }

    /**
     * Defaults to 0 when unset, and is independent of entries.
     */
    public int getMaterialCount() { return materialCount; }
    public void setMaterialCount(int materialCount) { this.materialCount = materialCount; }

    /**
     * Returns the stored list itself, so changes made through it change this bill.
     */
    public List<CostUpdateEntryDTO> getEntries() { return entries; }
    public void setEntries(List<CostUpdateEntryDTO> entries) { this.entries = entries; }

    /**
     * Null when never set, and stored as given.
     */
    public String getWarnMessage() { return warnMessage; }
    public void setWarnMessage(String warnMessage) { this.warnMessage = warnMessage; }
}
