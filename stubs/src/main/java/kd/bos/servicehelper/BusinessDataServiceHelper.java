package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.MemoryStore;

/**
 * Stand-in of the platform's object loader over the in-memory store: loads give full objects with
 * their entries (whatever the selected properties), references resolved when read. The cache
 * variants read the same store.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MemoryStore.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return MemoryStore.load(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return MemoryStore.loadByIds(type.getName(), pkArray).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.find(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return MemoryStore.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return MemoryStore.find(type.getName(), pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return byId(MemoryStore.loadByIds(entityName, pkArray));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byId(MemoryStore.load(entityName, filters, null, -1));
    }

    /** Replaces the reference ids held by the objects (and their entry rows) by the referenced objects. */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
        // In this stub the method only walks down into entry-row lists and never sets any value,
        // so reference properties keep what they held; the platform's loadRefence loads the
        // referenced objects into those properties.
        for (DynamicObject object : objects) {
            for (String name : new ArrayList<>(object.values().keySet())) {
                Object value = object.get(name);
                if (value instanceof List) {
                    loadRefence(((List<?>) value).toArray(new DynamicObject[0]), type);
                }
            }
        }
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }
}
