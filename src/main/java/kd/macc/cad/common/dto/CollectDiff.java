/*
 * Holds one diff as plain data. Bill number and row number are fixed by the constructor, the other
 * texts can change, and the source bill type and suggestion stay null until set.
 */
package kd.macc.cad.common.dto;

/**
 * One source bill row a collection run could not collect, as the collect report lists it: bill
 * number, row number, bill type, and the reason with an optional suggestion.
 */
public class CollectDiff {

    private String billNo;
    private int seq;
    private String billType;
    /**
     * srcbillType and suggest are not constructor arguments, so a diff saved without setting them
     * writes null to its report row.
     */
    private String srcbillType;
    private String reason;
    private String suggest;

    public CollectDiff(String billNo, int seq, String billType, String reason) {
        this.billNo = billNo;
        this.seq = seq;
        this.billType = billType;
        this.reason = reason;
    }

    public String getBillNo() {
        return billNo;
    }

    public int getSeq() {
        return seq;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getSrcbillType() {
        return srcbillType;
    }

    public void setSrcbillType(String srcbillType) {
        this.srcbillType = srcbillType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }
}
