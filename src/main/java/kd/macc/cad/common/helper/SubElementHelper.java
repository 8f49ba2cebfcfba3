/*
 * Finds the default cost sub-element of a type, either alone or after checking that a cost type
 * exists; both paths end in the same one-row query on cad_subelement.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost sub-elements (cad_subelement).
 */
public class SubElementHelper {

    private SubElementHelper() {
    }

    /**
     * The default sub-element of the type (e.g. "001", material) a cost type prices with: the
     * audited, enabled sub-element of that type marked as default (lowest id if several). Null
     * when the cost type does not exist or no such sub-element does.
     */
    public static Long getDefSubElementIdByCosttype(Long costTypeId, String type) {
        // The cost type only has to exist; none of its fields change which sub-element comes back.
        if (costTypeId == null || !QueryServiceHelper.exists("cad_costtype", new QFilter("id", "=", costTypeId).toArray())) {
            return null;
        }
        return getDefSubElementId(type);
    }

    /** The audited, enabled sub-element of the type marked as default (lowest id if several); null when none. */
    public static Long getDefSubElementId(String type) {
        QFilter filter = new QFilter("type", "=", type);
        filter.and("defaultvalue", "=", Boolean.TRUE);
        filter.and("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        // Sorting by id and limiting to one row makes the lowest id win when several defaults are
        // set.
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id", filter.toArray(), "id asc", 1);
        return subElements.isEmpty() ? null : subElements.get(0).getLong("id");
    }
}
