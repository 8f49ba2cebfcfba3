/*
 * A mutable bean for one collection range, filled through setters and gathered into
 * MfgFeeImportReport's set. Equality and hash leave periodId out, so two ranges that differ only
 * in period count as one in that set, and the first one added keeps its period.
 */
package kd.macc.cad.common.dto;

import java.util.Objects;

/**
 * One collection range of a manufacturing-fee import as the report lists it: accounting org,
 * account book, period and source bill. Ranges with the same org, book and source bill are equal.
 */
public class MfgFeeReportConfig {

    /**
     * Primitive longs default to 0 until set, so an unset org or book compares equal to another
     * unset one.
     */
    private long accountOrgId;
    private long accountBook;
    private Long periodId;
    private String srcBill;

    public long getAccountOrgId() {
        return accountOrgId;
    }

    public void setAccountOrgId(long accountOrgId) {
        this.accountOrgId = accountOrgId;
    }

    public long getAccountBook() {
        return accountBook;
    }

    public void setAccountBook(long accountBook) {
        this.accountBook = accountBook;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getSrcBill() {
        return srcBill;
    }

    public void setSrcBill(String srcBill) {
        this.srcBill = srcBill;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MfgFeeReportConfig)) {
            return false;
        }
        MfgFeeReportConfig that = (MfgFeeReportConfig) o;
        // periodId is left out here and in hashCode alike, which keeps the two consistent for
        // hash-based sets.
        return accountOrgId == that.accountOrgId && accountBook == that.accountBook && Objects.equals(srcBill, that.srcBill);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountOrgId, accountBook, srcBill);
    }
}
