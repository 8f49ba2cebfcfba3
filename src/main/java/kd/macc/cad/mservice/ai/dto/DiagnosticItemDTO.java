/*
 * Describes the errors of one check item for a diagnostic report: its error code, a description,
 * the responsible department, a suggested fix and a list of detail lines. Instances are gathered
 * in DiagnosticReportDTO's item list.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 诊断项DTO：一个检查项的错误汇总。
 */
public class DiagnosticItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 错误代码 */
    private String errorCode;

    /** 错误描述 */
    private String errorDescription;

    /** 涉及部门 */
    private String department;

    /** 修复建议 */
    private String suggestedFix;

    /** 错误详情 */
    private List<String> errorDetails;

    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

    public String getErrorDescription() { return errorDescription; }
    public void setErrorDescription(String errorDescription) { this.errorDescription = errorDescription; }

    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }

    public String getSuggestedFix() { return suggestedFix; }
    public void setSuggestedFix(String suggestedFix) { this.suggestedFix = suggestedFix; }

    /**
     * Returns the stored list itself; it is null until set, so callers must check before
     * iterating.
     */
    public List<String> getErrorDetails() { return errorDetails; }
    public void setErrorDetails(List<String> errorDetails) { this.errorDetails = errorDetails; }
}
