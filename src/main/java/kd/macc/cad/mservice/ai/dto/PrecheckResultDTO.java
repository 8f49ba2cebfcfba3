/*
 * Serializable result of a pre-check run, holding the task and cost type ids, a total item count
 * split into pass, warn and fail counters, the per-item detail list and a list of check error
 * messages. Every member is a plain field with a getter and setter. Nothing here keeps the
 * counters consistent with each other or with the size of items, so the code that fills the object
 * must do that.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.List;

public class PrecheckResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long costTypeId;
    private int totalItems;
    private int passCount;
    private int warnCount;
    private int failCount;
    private List<PrecheckItemDTO> items;
    /**
     * Check error text lines, held apart from the per-item results in items.
     */
    private List<String> checkErrors;

    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }

    public Long getCostTypeId() { return costTypeId; }
    public void setCostTypeId(Long costTypeId) { this.costTypeId = costTypeId; }

    public int getTotalItems() { return totalItems; }
    public void setTotalItems(int totalItems) { this.totalItems = totalItems; }

    public int getPassCount() { return passCount; }
    public void setPassCount(int passCount) { this.passCount = passCount; }

    public int getWarnCount() { return warnCount; }
    public void setWarnCount(int warnCount) { this.warnCount = warnCount; }

    public int getFailCount() { return failCount; }
    public void setFailCount(int failCount) { this.failCount = failCount; }

    public List<PrecheckItemDTO> getItems() { return items; }
    public void setItems(List<PrecheckItemDTO> items) { this.items = items; }

    public List<String> getCheckErrors() { return checkErrors; }
    public void setCheckErrors(List<String> checkErrors) { this.checkErrors = checkErrors; }
}
