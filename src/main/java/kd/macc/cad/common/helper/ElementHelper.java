/*
 * Resolves the cost element and sub-element a material is booked under, from the org's material
 * sub-element configuration. getDefSubEles hands a lookup for the present moment to
 * SubElementAndMatHelper. For batch work, getAcaSubElementByOrg reads all candidate rows for a
 * date range into a SubElementAndMatReturnDataParam once. matToSubEleAndEle then picks, per
 * material and book date, the best-matching row from that param, or falls back to the default it
 * carries. getStrKey builds the composite key callers can keep such results under.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.dto.SubElementAndMatReturnDataParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost elements and sub-elements of materials, from the accounting org's configuration kept by
 * {@link SubElementAndMatHelper} (cad_subelementandmat).
 */
public class ElementHelper {

    private ElementHelper() {
    }

    /**
     * The {element, sub-element} configured for each material of the org today; with
     * isGetDefSubElement, materials without one get the default material sub-element, else they are
     * left out.
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds, boolean isGetDefSubElement) {
        return SubElementAndMatHelper.getSubElementByOrg(orgId, materialIds, TimeServiceHelper.now(), isGetDefSubElement);
    }

    /**
     * The org's configuration rows of the materials valid at some time between startDate and
     * endDate, with the default material sub-element, read in one query. Rows for production orgs
     * other than the given ones (when given) are left out. No materials or dates give no rows.
     */
    public static SubElementAndMatReturnDataParam getAcaSubElementByOrg(Long orgId, Set<Long> manuOrgIds,
            Set<Long> materialIds, Date startDate, Date endDate) {
        SubElementAndMatReturnDataParam param = new SubElementAndMatReturnDataParam();
        param.setOrgId(orgId);
        param.setStartDate(startDate);
        param.setEndDate(endDate);
        // The default is filled in before the input checks, so even an early return carries a
        // fallback for matToSubEleAndEle.
        Long[] def = SubElementAndMatHelper.getDefMatSubElement();
        if (def != null) {
            param.setDefElementId(def[0]);
            param.setDefSubElementId(def[1]);
        }
        if (orgId == null || CadEmptyUtils.isEmpty(materialIds) || startDate == null || endDate == null) {
            return param;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("material", "in", materialIds);
        // These two conditions keep every row whose validity overlaps the range. A row effective
        // from day 5 and expiring on day 20 is read for a range from day 15 to day 30, since 5 ≤
        // 30 and 20 > 15.
        filter.and("effectdate", "<=", endDate);
        filter.and("expdate", ">", startDate);
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            // Rows with manuorg 0 apply to every production org, so they stay alongside the rows
            // of the given orgs.
            filter.and(new QFilter("manuorg", "in", manuOrgIds).or("manuorg", "=", 0L));
        }
        for (DynamicObject row : QueryServiceHelper.query(SubElementAndMatHelper.CONFIG,
                SubElementAndMatHelper.CONFIG_FIELDS, filter.toArray(), "id asc")) {
            param.addMatConfig(row.getLong("material"), row);
        }
        return param;
    }

    /**
     * The (sub-element, element) of a material on the book date: among the material's rows valid on
     * the date, a row's version, auxiliary property and production org must each be unset or equal
     * to the asked one, and the row matching most of them wins (lowest id among equals). Without
     * such a row the default material sub-element; null when there is none either.
     */
    public static Pair<Long, Long> matToSubEleAndEle(Long materialId, Long matVersionId, Long auxptyId, Long manuorgId,
            Date bookDate, SubElementAndMatReturnDataParam param) {
        DynamicObject best = null;
        // Starting at -1 means only a score of 0 or more can win; any mismatch costs 100, so a row
        // with one is never chosen.
        int bestScore = -1;
        for (DynamicObject row : param.getMatConfigs(materialId)) {
            if (!SubElementAndMatHelper.isValid(row, bookDate)) {
                continue;
            }
            // Example: asked version 3, no auxiliary property, production org 7. A row with
            // version 3, auxpty 0 and manuorg 7 scores 1 + 0 + 1 = 2. A row with only manuorg 7
            // set scores 1. A row with version 3 and manuorg 8 scores 1 + 0 - 100 = -99 and is
            // skipped.
            int score = score(row.getLong("matversion"), matVersionId) + score(row.getLong("auxpty"), auxptyId)
                    + score(row.getLong("manuorg"), manuorgId);
            // Strictly greater, so among rows of equal score the first one met is kept.
            if (score > bestScore) {
                best = row;
                bestScore = score;
            }
        }
        if (best != null) {
            return Pair.of(best.getLong("subelement"), best.getLong("element"));
        }
        if (param.getDefSubElementId() != null) {
            return Pair.of(param.getDefSubElementId(), param.getDefElementId());
        }
        return null;
    }

    /**
     * materialId@version@auxpty@manuorg, each empty part as "0", and "@" plus the date's epoch
     * milliseconds when a date is given. Example: ("10", 3, null, 7, null) gives "10@3@0@7".
     */
    public static String getStrKey(String materialId, Long matVersionId, Long auxptyId, Long manuorg, Date date) {
        StringBuilder key = new StringBuilder(materialId);
        key.append('@').append(CadEmptyUtils.isEmpty(matVersionId) ? "0" : matVersionId.toString());
        key.append('@').append(CadEmptyUtils.isEmpty(auxptyId) ? "0" : auxptyId.toString());
        key.append('@').append(CadEmptyUtils.isEmpty(manuorg) ? "0" : manuorg.toString());
        // The date part is added only when a date is given, so the same dimensions on different
        // dates get different keys.
        if (date != null) {
            key.append('@').append(date.getTime());
        }
        return key.toString();
    }

    /** 0 for an unset row value, 1 for an equal one, and far below zero for a different one. */
    private static int score(long rowValue, Long asked) {
        // A row value of 0 means the row leaves that dimension open, so it matches any asked
        // value, including none.
        if (rowValue == 0L) {
            return 0;
        }
        return asked != null && asked == rowValue ? 1 : -100;
    }
}
