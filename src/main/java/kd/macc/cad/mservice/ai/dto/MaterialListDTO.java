/*
 * Answers a material-list query for one cost type: the cost type id and name, the identification
 * time, the trigger mode, a total, the material rows, a truncation flag and status counts over the
 * queried range. totalCount and truncated are primitives that default to 0 and false. The rows are
 * MaterialItemDTO instances held by reference.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * AI卷算物料清单DTO
 */
public class MaterialListDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 成本核算类型ID */
    private Long costTypeId;

    /** 成本核算类型名称 */
    private String costTypeName;

    /** 识别时间 */
    private Date identifyTime;

    /** 触发模式 */
    private String triggerMode;

    /** 物料总数 */
    private int totalCount;

    /** 物料列表 */
    private List<MaterialItemDTO> materials;

    /** 物料列表是否被截断 */
    private boolean truncated;

    /** 统计范围内已识别物料数 */
    private Integer totalIdentified;

    /** 统计范围内成功数 */
    private Integer successCount;

    /** 统计范围内待处理数 */
    private Integer pendingCount;

    /** 统计范围内失败数 */
    private Integer failCount;

    public Long getCostTypeId() { return costTypeId; }
    public void setCostTypeId(Long costTypeId) { this.costTypeId = costTypeId; }

    public String getCostTypeName() { return costTypeName; }
    public void setCostTypeName(String costTypeName) { this.costTypeName = costTypeName; }

    public Date getIdentifyTime() { return identifyTime; }
    public void setIdentifyTime(Date identifyTime) { this.identifyTime = identifyTime; }

    public String getTriggerMode() { return triggerMode; }
    public void setTriggerMode(String triggerMode) { this.triggerMode = triggerMode; }

    /**
     * totalCount is stored separately from materials, so when truncated is true it can exceed
     * getMaterials().size(); nothing here derives one from the other.
     */
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }

    public List<MaterialItemDTO> getMaterials() { return materials; }
    public void setMaterials(List<MaterialItemDTO> materials) { this.materials = materials; }

    /**
     * The boolean getter uses the is prefix, so JavaBeans-style tools see the property as
     * truncated.
     */
    public boolean isTruncated() { return truncated; }
    public void setTruncated(boolean truncated) { this.truncated = truncated; }

    /**
     * The status counts are boxed: they stay null when no statistics were gathered, as
     * opposed to a count of 0.
     */
    public Integer getTotalIdentified() { return totalIdentified; }
    public void setTotalIdentified(Integer totalIdentified) { this.totalIdentified = totalIdentified; }

    public Integer getSuccessCount() { return successCount; }
    public void setSuccessCount(Integer successCount) { this.successCount = successCount; }

    public Integer getPendingCount() { return pendingCount; }
    public void setPendingCount(Integer pendingCount) { this.pendingCount = pendingCount; }

    /**
     * successCount, pendingCount and failCount are set independently of totalIdentified, so their
     * sum is never checked against it.
     */
    public Integer getFailCount() { return failCount; }
    public void setFailCount(Integer failCount) { this.failCount = failCount; }
}
