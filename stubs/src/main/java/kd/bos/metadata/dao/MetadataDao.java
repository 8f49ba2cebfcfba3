package kd.bos.metadata.dao;

import kd.bos.store.MemoryStore;

/**
 * Stand-in of the platform's metadata store. There is no metadata: an entity exists when the seed
 * names it or objects of it have been saved.
 */
public class MetadataDao {

    public static boolean checkNumber(String number) {
        return MemoryStore.isKnown(number);
    }
}
