/*
 * A plain mutable bean passed to a progress bar: a job sets the texts and counts as it goes and
 * sets errorMsg once it fails. Nothing here relates the fields to each other: complete is not
 * bounded by total, and every int defaults to 0 until set, so a ratio of complete to total is only
 * meaningful once total is set above zero.
 */
package kd.macc.cad.common.dto;

/**
 * Progress of a long-running job as its progress bar shows it: what is being done, steps done of
 * the total, the unit of a step, seconds since the last step, and an error text once it failed.
 */
public class ProgressParamDto {

    private String opContent;
    private int complete;
    private int total;
    private String unit;
    private int durationTimes;
    /**
     * Stays null until set, so a null value is what marks a job that has not failed.
     */
    private String errorMsg;

    public String getOpContent() {
        return opContent;
    }

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getDurationTimes() {
        return durationTimes;
    }

    public void setDurationTimes(int durationTimes) {
        this.durationTimes = durationTimes;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
