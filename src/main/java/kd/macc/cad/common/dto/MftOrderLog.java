/*
 * A value object for one order-row log, set once through the constructor and read through getters.
 * All five fields take part in equality, so duplicate logs collapse in a hash set, while two logs
 * with the same id but different quantities stay apart.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * A change or split log of a manufacturing order row that planned output is collected from: the
 * log id, the quantity it changed, the log source code, the bill number to give the planned
 * output bill and the log's business time. Logs with the same values are equal.
 */
public class MftOrderLog {

    private Long logId;
    /**
     * Compared with BigDecimal.equals inside Objects.equals, so scale matters: 1.0 and 1.00 make
     * two logs unequal.
     */
    private BigDecimal changeQty;
    private String source;
    private String billNo;
    /**
     * Stored and returned without copying, so the caller's Date and this field are the same
     * object; it takes part in equals and hashCode.
     */
    private Date bizTime;

    public MftOrderLog(Long logId, BigDecimal changeQty, String source, String billNo, Date bizTime) {
        this.logId = logId;
        this.changeQty = changeQty;
        this.source = source;
        this.billNo = billNo;
        this.bizTime = bizTime;
    }

    public Long getLogId() {
        return logId;
    }

    public BigDecimal getChangeQty() {
        return changeQty;
    }

    public String getSource() {
        return source;
    }

    public String getBillNo() {
        return billNo;
    }

    public Date getBizTime() {
        return bizTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MftOrderLog)) {
            return false;
        }
        MftOrderLog that = (MftOrderLog) o;
        return Objects.equals(logId, that.logId) && Objects.equals(changeQty, that.changeQty)
                && Objects.equals(source, that.source) && Objects.equals(billNo, that.billNo)
                && Objects.equals(bizTime, that.bizTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(logId, changeQty, source, billNo, bizTime);
    }
}
