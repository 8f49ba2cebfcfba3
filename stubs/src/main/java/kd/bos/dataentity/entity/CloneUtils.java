package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in of the platform's object cloner: copies an object with its entries; with
 * {@code clearPrimaryKeyValue} the copy and its entry rows get no ids (new objects when saved).
 * References are shared, not copied.
 */
public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /** Every property is stored here, so {@code onlyDbProperty} changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return copy(source, null);
    }

    private DynamicObject copy(DynamicObject source, Object parent) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType(), parent);
        for (Map.Entry<String, Object> field : source.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        ((DynamicObjectCollection) value).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, copy));
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values().put(field.getKey(), value);
        }
        if (clearPrimaryKeyValue) {
            copy.values().put("id", 0L);
        }
        return copy;
    }
}
