/*
 * A holder with two kinds of content. The org, the date span and the default ids are set one by
 * one. Configuration rows are grouped by material id in a map, appended with addMatConfig and read
 * back with getMatConfigs, which never returns null.
 */
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The sub-elements of materials an accounting org's element configuration yields over a date
 * span, as ElementHelper gathers them for SubElementAndMatService; ElementHelper gives it its
 * members.
 */
public class SubElementAndMatReturnDataParam {

    private Long orgId;
    private Date startDate;
    private Date endDate;
    private Long defSubElementId;
    private Long defElementId;
    /**
     * Maps a material id to its rows in the order they were added; a material with no rows has no
     * key at all.
     */
    private Map<Long, List<DynamicObject>> matConfigs = new HashMap<>(16);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** The org's default material sub-element, null when it has none. */
    public Long getDefSubElementId() {
        return defSubElementId;
    }

    public void setDefSubElementId(Long defSubElementId) {
        this.defSubElementId = defSubElementId;
    }

    /** The element of the default sub-element. */
    public Long getDefElementId() {
        return defElementId;
    }

    public void setDefElementId(Long defElementId) {
        this.defElementId = defElementId;
    }

    /** The configuration rows of each material valid in the span, in id order. */
    public List<DynamicObject> getMatConfigs(Long materialId) {
        List<DynamicObject> rows = matConfigs.get(materialId);
        // A material with no rows gets a fresh empty list that is not stored, so anything added to
        // it is lost; a material with rows gets the stored list itself, so adding to that list
        // changes the holder.
        return rows == null ? new ArrayList<>(0) : rows;
    }

    public void addMatConfig(Long materialId, DynamicObject row) {
        // computeIfAbsent creates the list on a material's first row, so later rows land in that
        // same list.
        matConfigs.computeIfAbsent(materialId, k -> new ArrayList<>()).add(row);
    }
}
