package kd.bos.entity;

import java.util.List;

import kd.bos.store.MemoryStore;

/** Stand-in of the platform's metadata cache: the entity type the store has learnt from the data. */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return MemoryStore.type(entityName);
    }

    /** The entity's type; objects of it carry every property, so no narrower type is made. */
    public static MainEntityType getSubDataEntityType(String entityName, List<String> properties) {
        return MemoryStore.type(entityName);
    }
}
