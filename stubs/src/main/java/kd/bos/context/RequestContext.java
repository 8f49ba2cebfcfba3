package kd.bos.context;

import kd.bos.store.MemoryStore;
import kd.bos.store.Values;

/** Stand-in of the platform's request context: the user and org set by the seed's "context". */
public class RequestContext {

    /**
     * Each call makes a new context here, unlike the platform's thread-bound one.
     */
    public static RequestContext get() {
        return new RequestContext();
    }

    public static RequestContext getOrCreate() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        Long userId = Values.toLong(MemoryStore.context("userId"));
        return userId == null ? 0L : userId;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        Long orgId = Values.toLong(MemoryStore.context("orgId"));
        return orgId == null ? 0L : orgId;
    }
}
