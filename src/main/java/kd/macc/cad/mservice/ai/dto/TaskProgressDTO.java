/*
 * Reports where a cost-roll task stands: its id, percent done, current phase and estimated time
 * left.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;

/**
 * 卷算任务进度DTO
 */
public class TaskProgressDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 任务ID */
    private Long taskId;

    /** 进度百分比 */
    private int progressPercent;

    /** 当前阶段 */
    private String currentPhase;

    /** 预计剩余时间（毫秒） */
    private Long estimatedRemainingMs;

    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }

    /**
     * progressPercent is a primitive int, so it reads 0 when unset; the setter does not clamp it
     * to 0–100.
     */
    public int getProgressPercent() { return progressPercent; }
    public void setProgressPercent(int progressPercent) { this.progressPercent = progressPercent; }

    /**
     * currentPhase and estimatedRemainingMs stay null when no task record was found.
     */
    public String getCurrentPhase() { return currentPhase; }
    public void setCurrentPhase(String currentPhase) { this.currentPhase = currentPhase; }

    /**
     * The estimate is in milliseconds as a boxed Long; null means no estimate was set.
     */
    public Long getEstimatedRemainingMs() { return estimatedRemainingMs; }
    public void setEstimatedRemainingMs(Long estimatedRemainingMs) { this.estimatedRemainingMs = estimatedRemainingMs; }
}
