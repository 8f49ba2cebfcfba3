/*
 * Works out which cost element and sub-element each material of an accounting org is booked to on
 * a date. getSubElementByOrg reads the org's enabled configuration through a per-org cache that
 * getOrgConfigs fills in id order. It filters those rows by isValid and lets generic rows override
 * specific ones. When asked, getDefMatSubElement fills the gaps. The cache is static and shared
 * across threads, so edits to the configuration are not seen until the org is cleared.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * The cost sub-elements configured for materials by accounting org (cad_subelementandmat: org,
 * material, optional matversion, auxpty and manuorg, element, subelement, effectdate, expdate,
 * enable). A row applies on a date when effectdate &lt;= date &lt; expdate. The enabled rows of an
 * org are cached on first use and kept until clearSubElementConfigCache is called for the org.
 * The default material sub-element is the audited, enabled sub-element of type "001" marked as
 * default (lowest id if several), with its element from cad_elementdetail.
 */
public class SubElementAndMatHelper {

    private static final Log logger = LogFactory.getLog(SubElementAndMatHelper.class);

    static final String CONFIG = "cad_subelementandmat";

    static final String CONFIG_FIELDS = "id,org,material,matversion,auxpty,manuorg,element,subelement,effectdate,expdate";

    /**
     * Keyed by org id; each list is the query result as returned and is shared by every caller.
     */
    private static final Map<Long, List<DynamicObject>> CONFIG_CACHE = new ConcurrentHashMap<>(16);

    private SubElementAndMatHelper() {
    }

    /**
     * The configured {element, sub-element} of each material on the date, without defaults.
     */
    public static Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate) {
        return getSubElementByOrg(orgId, materialKeys, effectDate, false);
    }

    /**
     * The configured {element, sub-element} of each material on the date (now when null). A row
     * naming no version, auxiliary property or production org wins over one that names them; among
     * equals the lowest id. With isGetDefSubElement, a material with no row gets the default
     * material sub-element (if there is one); without it, it is left out. A null org or no materials
     * give an empty map.
     */
    public static Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate,
            boolean isGetDefSubElement) {
        Map<Long, Long[]> result = new HashMap<>(16);
        // Bad input is logged as an error and answered with an empty map rather than an exception.
        if (orgId == null || materialKeys == null || materialKeys.isEmpty()) {
            logger.error("getSubElementByOrg: orgId or materialKeys is empty, orgId==>{}", orgId);
            return result;
        }
        Date date = effectDate == null ? TimeServiceHelper.now() : effectDate;
        Set<Long> generic = new HashSet<>(16);
        for (DynamicObject row : getOrgConfigs(orgId)) {
            Long material = row.getLong("material");
            // Rows arrive in ascending id order; once a material has a generic row, later rows for
            // it are skipped, so the lowest-id generic row is final.
            if (!materialKeys.contains(material) || !isValid(row, date) || generic.contains(material)) {
                continue;
            }
            // Zero in matversion, auxpty and manuorg means the row names none of them.
            boolean isGeneric = row.getLong("matversion") == 0L && row.getLong("auxpty") == 0L
                    && row.getLong("manuorg") == 0L;
            if (isGeneric) {
                generic.add(material);
                // put replaces an earlier specific row: specific id 5 followed by generic id 9
                // yields the generic row's pair.
                result.put(material, new Long[]{row.getLong("element"), row.getLong("subelement")});
            } else {
                // putIfAbsent keeps the lowest-id specific row until a generic one turns up.
                result.putIfAbsent(material, new Long[]{row.getLong("element"), row.getLong("subelement")});
            }
        }
        if (isGetDefSubElement) {
            Long[] def = getDefMatSubElement();
            if (def != null) {
                for (Long material : materialKeys) {
                    // Each material gets its own array, so changing one result never touches
                    // another.
                    result.putIfAbsent(material, new Long[]{def[0], def[1]});
                }
            }
        }
        return result;
    }

    /** Drops the org's cached configuration, so the next look-up reads it again. */
    public static void clearSubElementConfigCache(Long orgId) {
        if (orgId != null) {
            CONFIG_CACHE.remove(orgId);
        }
    }

    private static List<DynamicObject> getOrgConfigs(Long orgId) {
        // computeIfAbsent runs the query at most once per org while it stays cached; concurrent
        // callers for the same org wait for that one load.
        return CONFIG_CACHE.computeIfAbsent(orgId, org -> {
            QFilter filter = new QFilter("org", "=", org);
            filter.and("enable", "=", Boolean.TRUE);
            return QueryServiceHelper.query(CONFIG, CONFIG_FIELDS, filter.toArray(), "id asc");
        });
    }

    /** effectdate &lt;= date &lt; expdate; an empty bound does not limit. */
    static boolean isValid(DynamicObject row, Date date) {
        Date effectDate = row.getDate("effectdate");
        Date expDate = row.getDate("expdate");
        return (effectDate == null || effectDate.compareTo(date) <= 0) && (expDate == null || expDate.compareTo(date) > 0);
    }

    /** {element, sub-element} of the default material sub-element; null when there is none. */
    static Long[] getDefMatSubElement() {
        Long subElementId = SubElementHelper.getDefSubElementId("001");
        if (subElementId == null) {
            return null;
        }
        DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter("subelement", "=", subElementId).toArray());
        // A default sub-element with no cad_elementdetail row still counts, with element 0.
        return new Long[]{detail == null ? 0L : detail.getLong("element"), subElementId};
    }
}
