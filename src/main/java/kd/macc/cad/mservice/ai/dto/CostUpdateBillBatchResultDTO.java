/*
 * Carries the summary of one batch of bill creation: the range it covered, how many materials
 * qualified, were skipped and were included, the per-bill limit, and the bills made. The counts
 * are set independently, so their relations, for example that billCount matches billNos, hold only
 * if the producer keeps them. No material detail is carried.
 */
package kd.macc.cad.mservice.ai.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 批量创建成本更新申请单的汇总结果DTO（不含物料明细）。
 */
public class CostUpdateBillBatchResultDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles that do not
     * change the fields.
     */
    private static final long serialVersionUID = 1L;

    /** 建单范围描述（taskIds 或日期区间） */
    private String dateRange;

    /** 范围内卷算成功物料数 */
    private int totalSuccess;

    /** 因已在待审核单据中而跳过的物料数 */
    private Integer skippedAlreadyInBill;

    /** 纳入建单的物料数 */
    private int totalIncluded;

    /** 单张申请单物料上限 */
    private int perBillLimit;

    /** 创建的申请单数 */
    private int billCount;

    /** 创建的申请单号 */
    private List<String> billNos;

    public String getDateRange() { return dateRange; }
    public void setDateRange(String dateRange) { this.dateRange = dateRange; }

    /**
     * The int counts default to 0 when never set, so an unset count cannot be told from a real
     * zero.
     */
    public int getTotalSuccess() { return totalSuccess; }
    public void setTotalSuccess(int totalSuccess) { this.totalSuccess = totalSuccess; }

    /**
     * skippedAlreadyInBill is boxed: it stays null when no de-duplication ran, as opposed to
     * 0 skipped.
     */
    public Integer getSkippedAlreadyInBill() { return skippedAlreadyInBill; }
    public void setSkippedAlreadyInBill(Integer skippedAlreadyInBill) { this.skippedAlreadyInBill = skippedAlreadyInBill; }

    public int getTotalIncluded() { return totalIncluded; }
    public void setTotalIncluded(int totalIncluded) { this.totalIncluded = totalIncluded; }

    public int getPerBillLimit() { return perBillLimit; }
    public void setPerBillLimit(int perBillLimit) { this.perBillLimit = perBillLimit; }

    /**
     * Set separately from billNos, so it is not read from the list's size.
     */
    public int getBillCount() { return billCount; }
    public void setBillCount(int billCount) { this.billCount = billCount; }

    /**
     * Returns the stored list itself, so changes made through it change this result.
     */
    public List<String> getBillNos() { return billNos; }
    public void setBillNos(List<String> billNos) { this.billNos = billNos; }
}
