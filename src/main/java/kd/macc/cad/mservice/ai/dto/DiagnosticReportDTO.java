/*
 * Wraps the diagnostics of one task under one cost type: the task and cost type ids, when the
 * report was produced, one DiagnosticItemDTO per check item and an optional warning text. The ids
 * are boxed and stay null until set. items is held by reference, so a list passed to setItems is
 * shared, not copied.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 诊断报告DTO
 */
public class DiagnosticReportDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 任务ID */
    private Long taskId;

    /** 成本核算类型ID */
    private Long costTypeId;

    /** 报告生成时间 */
    private Date reportTime;

    /** 诊断项 */
    private List<DiagnosticItemDTO> items;

    /** 提示信息 */
    private String warnMessage;

    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }

    public Long getCostTypeId() { return costTypeId; }
    public void setCostTypeId(Long costTypeId) { this.costTypeId = costTypeId; }

    public Date getReportTime() { return reportTime; }
    public void setReportTime(Date reportTime) { this.reportTime = reportTime; }

    public List<DiagnosticItemDTO> getItems() { return items; }
    public void setItems(List<DiagnosticItemDTO> items) { this.items = items; }

    public String getWarnMessage() { return warnMessage; }
    public void setWarnMessage(String warnMessage) { this.warnMessage = warnMessage; }
}
