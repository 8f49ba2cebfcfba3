/*
 * Holds one material's dimension values and pricing flags as a plain bean, and derives from the
 * dimension values the keycol that its roll-up results are filed under. The keycol is built once,
 * on the first getKeycol call or an explicit setKeycol call, and then kept. The setters never
 * touch it, so values changed afterwards reach the key only when setKeycol is called again.
 */
package kd.macc.cad.algox.Data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * A material the standard cost roll-up calculates: its dimension values (auxiliary property,
 * configured code, track number, project, WBS, lot), the BOM to expand, its production attribute
 * and whether it is priced at its purchase price instead of through a BOM. Its keycol is the one
 * the roll-up writes its results under (the {@link CalcKeyHelper} keycol of its dimension values).
 */
public class Material {

    private Long materialId;
    /**
     * Starts at 0, as bomId does, where the other id fields start null; doCheckCalculate maps null
     * ids to 0 anyway.
     */
    private Long materialAuxPropId = 0L;
    private Long configuredcode;
    private Long tracknumber;
    private Long project;
    private Long wbs;
    private String lot;
    private Long bomId = 0L;
    private String materialAttr;
    private boolean purPrice;
    private boolean affectPrice;
    /**
     * Neither this flag, affectPrice, purPrice, materialAttr nor bomId enters the keycol.
     */
    private boolean isuseauxpty;
    private String keycol;

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getMaterialAuxPropId() {
        return materialAuxPropId;
    }

    public void setMaterialAuxPropId(Long materialAuxPropId) {
        this.materialAuxPropId = materialAuxPropId;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(Long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public Long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(Long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public Long getProject() {
        return project;
    }

    public void setProject(Long project) {
        this.project = project;
    }

    public Long getWbs() {
        return wbs;
    }

    public void setWbs(Long wbs) {
        this.wbs = wbs;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public Long getBomId() {
        return bomId;
    }

    public void setBomId(Long bomId) {
        this.bomId = bomId;
    }

    public String getMaterialAttr() {
        return materialAttr;
    }

    public void setMaterialAttr(String materialAttr) {
        this.materialAttr = materialAttr;
    }

    public boolean isPurPrice() {
        return purPrice;
    }

    public void setPurPrice(boolean purPrice) {
        this.purPrice = purPrice;
    }

    public boolean isAffectPrice() {
        return affectPrice;
    }

    public void setAffectPrice(boolean affectPrice) {
        this.affectPrice = affectPrice;
    }

    public boolean isIsuseauxpty() {
        return isuseauxpty;
    }

    public void setIsuseauxpty(boolean isuseauxpty) {
        this.isuseauxpty = isuseauxpty;
    }

    /** The keycol set by {@link #setKeycol()}; built from the current values when it was not set. */
    public String getKeycol() {
        // Built lazily once; a later setter call leaves a keycol built earlier unchanged.
        if (keycol == null) {
            setKeycol();
        }
        return keycol;
    }

    /** Builds the keycol from the dimension values that are set (empty and 0 values are left out). */
    public void setKeycol() {
        // Only these seven values enter the key, so two materials that differ only in BOM,
        // attribute or price flags get the same keycol, and so the same result records.
        Map<String, Object> values = new HashMap<>(16);
        values.put("material", materialId);
        values.put("auxproperty", materialAuxPropId);
        values.put("configuredcode", configuredcode);
        values.put("tracknumber", tracknumber);
        values.put("project", project);
        values.put("wbs", wbs);
        values.put("lot", lot);
        this.keycol = CalcKeyHelper.getKeycol(values, Collections.emptyList());
    }
}
