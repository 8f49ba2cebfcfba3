/*
 * Turns query result rows into lists or sets of one id column, and loads complete entity objects
 * in a query's order. loadFull runs two loads: a light one reads only the ids under the filter and
 * ordering, then a full load by those ids has its results matched back to that order.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads id columns out of query results, and loads whole objects.
 */
public class DynamicObjectHelper {

    private DynamicObjectHelper() {
    }

    /** The field's id of every row, in row order. */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        // A null collection yields an empty list; duplicate ids are kept, one per row.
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

    /**
     * The whole objects (with their entries) of the entity that the filter finds, in the order
     * orderBy gives: their ids are read first, then the objects are loaded by id.
     */
    public static List<DynamicObject> loadFull(String entity, QFilter filter, String orderBy) {
        // Only the id is read here; this step decides which objects come back and in what order.
        DynamicObject[] heads = BusinessDataServiceHelper.load(entity, "id", filter.toArray(), orderBy);
        // The load by ids is not relied on for order, so its objects are keyed by primary key and
        // put back in the order of heads. An id the second load does not return leaves null at its
        // place.
        Map<Object, DynamicObject> full = new HashMap<>(heads.length);
        for (DynamicObject object : BusinessDataServiceHelper.load(Arrays.stream(heads).map(DynamicObject::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType(entity))) {
            full.put(object.getPkValue(), object);
        }
        List<DynamicObject> objects = new ArrayList<>(heads.length);
        for (DynamicObject head : heads) {
            objects.add(full.get(head.getPkValue()));
        }
        return objects;
    }
}
