package kd.bos.id;

import kd.bos.store.MemoryStore;

/** Stand-in of the platform's id generator: the in-memory store's sequence. */
public class ID {

    public static long genLongId() {
        return MemoryStore.nextId();
    }
}
