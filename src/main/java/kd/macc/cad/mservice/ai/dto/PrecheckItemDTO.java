/*
 * Records one check item's precheck outcome: its code, name, result level, owning department and
 * detail lines. The detail list is held by reference, not copied.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 预检项DTO：一个检查项的检查结果。
 */
public class PrecheckItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 错误码（检查项编码） */
    private String errorCode;

    /** 检查项名称 */
    private String checkItemName;

    /** 检查结果：0=通过，1=警告，2=不通过 */
    private int result;

    /** 负责部门 */
    private String department;

    /** 详情 */
    private List<String> details;

    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

    public String getCheckItemName() { return checkItemName; }
    public void setCheckItemName(String checkItemName) { this.checkItemName = checkItemName; }

    /**
     * result is a primitive int, so an unset item reads 0, the same as the pass value. setResult
     * accepts any int, including values outside the three listed codes.
     */
    public int getResult() { return result; }
    public void setResult(int result) { this.result = result; }

    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }

    public List<String> getDetails() { return details; }
    public void setDetails(List<String> details) { this.details = details; }
}
