package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.store.MemoryStore;

/**
 * Stand-in of the platform's direct save (no operation checks) into the in-memory store: upserts
 * the objects, giving new objects and entry rows their ids.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return MemoryStore.save(dataEntities);
    }

    /**
     * The type argument is ignored here, whereas the platform saves the objects as that type.
     */
    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return MemoryStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        MemoryStore.save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        MemoryStore.save(dataEntities);
    }
}
