package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.store.MemoryStore;

/** Stand-in of the platform's metadata service: the entity type the store has learnt from the data. */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return MemoryStore.type(entityName);
    }
}
