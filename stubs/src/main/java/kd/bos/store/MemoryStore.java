package kd.bos.store;

/** Stand-in of the platform's database: the in-memory store behind the data layer (kd.bos.*). */
public class MemoryStore {

    public static void load(String seedJson) {
        throw new UnsupportedOperationException("seed loading comes with the store");
    }

    public static String dump(String entityName) {
        throw new UnsupportedOperationException("dump comes with the store");
    }
}
