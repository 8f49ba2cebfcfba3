package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reads id columns out of query results.
 */
public class DynamicObjectHelper {

    private DynamicObjectHelper() {
    }

    /** The field's id of every row, in row order. */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }

    /** The distinct ids of the field over the rows. */
    public static Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
        return new HashSet<>(getIdList(rows, field));
    }
}
