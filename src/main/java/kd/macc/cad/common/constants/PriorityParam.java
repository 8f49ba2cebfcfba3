/*
 * Carries one hit as plain fields with getters and setters and no logic. Whoever builds it decides
 * which fields are filled.
 */
package kd.macc.cad.common.constants;

import java.util.Date;

/**
 * One priority-pricing hit: the dimensions of the material asked for, the cost record found at a
 * lower priority (matId, effectId) and how it is to be copied to the asked-for keycol.
 */
public class PriorityParam {

    /**
     * These ids are boxed and read null until set, while the dimension fields below are primitive
     * and read 0 until set.
     */
    private Long matId;
    private Long effectId;
    /**
     * Dimension ids. An unset one reads 0, so a caller cannot tell it from an explicit 0.
     */
    private long material;
    private long configuredCode;
    private long trackNumber;
    private long auxpty;
    private long project;
    private long wbs;
    /**
     * The lot is a String, unlike the id-valued dimensions, and stays null until set.
     */
    private String lot;
    private String keyCol;
    /**
     * The date is held as given and the Date object is not copied, so changing it afterwards
     * changes this hit too.
     */
    private Date date;
    /**
     * copyType, type and priority are held as plain strings; nothing here checks their values.
     */
    private String copyType;
    private String type;
    private String priority;

    public Long getMatId() {
        return matId;
    }

    public void setMatId(Long matId) {
        this.matId = matId;
    }

    public Long getEffectId() {
        return effectId;
    }

    public void setEffectId(Long effectId) {
        this.effectId = effectId;
    }

    public long getMaterial() {
        return material;
    }

    public void setMaterial(long material) {
        this.material = material;
    }

    public long getConfiguredCode() {
        return configuredCode;
    }

    public void setConfiguredCode(long configuredCode) {
        this.configuredCode = configuredCode;
    }

    public long getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(long trackNumber) {
        this.trackNumber = trackNumber;
    }

    public long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(long auxpty) {
        this.auxpty = auxpty;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.project = project;
    }

    public long getWbs() {
        return wbs;
    }

    public void setWbs(long wbs) {
        this.wbs = wbs;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getKeyCol() {
        return keyCol;
    }

    public void setKeyCol(String keyCol) {
        this.keyCol = keyCol;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getCopyType() {
        return copyType;
    }

    public void setCopyType(String copyType) {
        this.copyType = copyType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
