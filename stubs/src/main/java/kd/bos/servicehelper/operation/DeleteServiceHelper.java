package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.MemoryStore;

/** Stand-in of the platform's direct delete (no operation checks) from the in-memory store. */
public class DeleteServiceHelper {

    /** Deletes the objects matching the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, MemoryStore.queryIds(entityName, filters, null, -1));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return MemoryStore.delete(type.getName(), Arrays.asList(pks));
    }
}
