/*
 * Holds one day's cost-roll summary: the report date, the material total, success and failure
 * counts, average elapsed time, a per-check-item failure tally, the largest cost changes and a
 * warning text. It is a plain Serializable holder with no derived values. The collection getters
 * hand back the stored instances, so callers share them with the DTO rather than getting copies.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 卷算日报DTO
 */
public class DailyReportDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 报告日期 */
    private Date reportDate;

    /** 总物料数 */
    private int totalMaterials;

    /** 成功数 */
    private Integer successCount;

    /** 失败数 */
    private Integer failCount;

    /** 平均耗时（毫秒） */
    private Long avgElapsedMs;

    /** 错误分布：检查项编码 → 失败次数 */
    private Map<String, Integer> errorDistribution;

    /** 成本变化Top10 */
    private List<CostChangeTopDTO> costChangeTop10;

    /** 提示信息 */
    private String warnMessage;

    public Date getReportDate() { return reportDate; }
    public void setReportDate(Date reportDate) { this.reportDate = reportDate; }

    /**
     * totalMaterials is a primitive int, so unlike the boxed counts it reads 0 when never set.
     * Nothing here makes successCount plus failCount agree with it.
     */
    public int getTotalMaterials() { return totalMaterials; }
    public void setTotalMaterials(int totalMaterials) { this.totalMaterials = totalMaterials; }

    /**
     * successCount, failCount and avgElapsedMs are boxed, so a report over an empty range
     * leaves them null rather than 0.
     */
    public Integer getSuccessCount() { return successCount; }
    public void setSuccessCount(Integer successCount) { this.successCount = successCount; }

    public Integer getFailCount() { return failCount; }
    public void setFailCount(Integer failCount) { this.failCount = failCount; }

    public Long getAvgElapsedMs() { return avgElapsedMs; }
    public void setAvgElapsedMs(Long avgElapsedMs) { this.avgElapsedMs = avgElapsedMs; }

    /**
     * Returns the stored map itself, so entries a caller adds or removes change this report; it is
     * null until set.
     */
    public Map<String, Integer> getErrorDistribution() { return errorDistribution; }
    public void setErrorDistribution(Map<String, Integer> errorDistribution) { this.errorDistribution = errorDistribution; }

    public List<CostChangeTopDTO> getCostChangeTop10() { return costChangeTop10; }
    public void setCostChangeTop10(List<CostChangeTopDTO> costChangeTop10) { this.costChangeTop10 = costChangeTop10; }

    public String getWarnMessage() { return warnMessage; }
    public void setWarnMessage(String warnMessage) { this.warnMessage = warnMessage; }
}
