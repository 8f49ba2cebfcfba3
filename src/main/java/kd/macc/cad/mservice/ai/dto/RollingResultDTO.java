/*
 * Serializable summary of a rolling cost calculation. It holds the run and cost type ids, counts
 * of total, succeeded and failed materials, elapsed milliseconds, the success and failure detail
 * lists, a failure message, result-check problems, and extra task, batch and check-task values.
 * Two boolean flags record whether the success or failure detail lists were left out, so an empty
 * or null list does not by itself mean there were no items. The class only stores values: no count
 * is derived from a list.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 滚动测算结果DTO
 */
public class RollingResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 本次滚动任务ID */
    private Long taskId;

    /** 成本核算类型ID */
    private Long costTypeId;

    /** 总物料数 */
    private int totalMaterials;

    /** 成功数 */
    private int successCount;

    /** 失败数 */
    private int failCount;

    /** 总耗时（毫秒） */
    private long elapsedMs;

    /** 成功测算数据 */
    private List<CostItemDTO> costItems;

    /**
     * 执行失败明细。
     *
     * <p>与 {@link #checkErrors} 分开列示。
     */
    private List<FailItemDTO> failItems;

    /** 失败错误信息 */
    private String failErrMessage;

    /** 结果校验问题 */
    private List<String> checkErrors;

    /**
     * Several task ids kept together as one String, unlike the Long taskId; whatever separator or
     * format it uses is decided by the code that sets it.
     */
    private String taskIds;

    /**
     * Free-form batch text; nothing in this class parses or checks it.
     */
    private String batchInfo;

    /**
     * Id of a check task, stored separately from taskId and null until set.
     */
    private Long checkTaskId;

    /** 成功明细是否被省略 */
    private boolean costItemsOmitted;

    /** 失败明细是否被省略 */
    private boolean failItemsOmitted;

    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }
    public Long getCostTypeId() { return costTypeId; }
    public void setCostTypeId(Long costTypeId) { this.costTypeId = costTypeId; }
    public int getTotalMaterials() { return totalMaterials; }
    public void setTotalMaterials(int totalMaterials) { this.totalMaterials = totalMaterials; }
    public int getSuccessCount() { return successCount; }
    public void setSuccessCount(int successCount) { this.successCount = successCount; }
    public int getFailCount() { return failCount; }
    public void setFailCount(int failCount) { this.failCount = failCount; }
    public long getElapsedMs() { return elapsedMs; }
    public void setElapsedMs(long elapsedMs) { this.elapsedMs = elapsedMs; }
    public List<CostItemDTO> getCostItems() { return costItems; }
    public void setCostItems(List<CostItemDTO> costItems) { this.costItems = costItems; }
    public List<FailItemDTO> getFailItems() { return failItems; }
    public void setFailItems(List<FailItemDTO> failItems) { this.failItems = failItems; }
    public String getFailErrMessage() { return failErrMessage; }
    public void setFailErrMessage(String failErrMessage) { this.failErrMessage = failErrMessage; }
    public List<String> getCheckErrors() { return checkErrors; }
    public void setCheckErrors(List<String> checkErrors) { this.checkErrors = checkErrors; }
    public String getTaskIds() { return taskIds; }
    public void setTaskIds(String taskIds) { this.taskIds = taskIds; }
    public String getBatchInfo() { return batchInfo; }
    public void setBatchInfo(String batchInfo) { this.batchInfo = batchInfo; }
    public Long getCheckTaskId() { return checkTaskId; }
    public void setCheckTaskId(Long checkTaskId) { this.checkTaskId = checkTaskId; }
    public boolean isCostItemsOmitted() { return costItemsOmitted; }
    public void setCostItemsOmitted(boolean costItemsOmitted) { this.costItemsOmitted = costItemsOmitted; }
    public boolean isFailItemsOmitted() { return failItemsOmitted; }
    public void setFailItemsOmitted(boolean failItemsOmitted) { this.failItemsOmitted = failItemsOmitted; }
}
