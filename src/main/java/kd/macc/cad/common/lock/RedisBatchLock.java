/*
 * Grants exclusive use of many keys, per business, app and cost type, through one static set
 * shared by every instance in the JVM. Each instance remembers the keys it won, so unlock frees
 * only those and never another holder's key.
 */
package kd.macc.cad.common.lock;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lock on many keys at once, per business ("stdcalc"), cost type and app, held in this process:
 * {@link #lock()} takes every key no other holder has and reports the others as failed; the
 * holder releases the keys it is done with through {@link #unlock(Set)}.
 */
public class RedisBatchLock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String prefix;

    private final Set<String> keys;

    private final Set<String> lockedKeys = new LinkedHashSet<>(16);

    private final Set<String> lockFailedKeys = new LinkedHashSet<>(16);

    public RedisBatchLock(String bizType, Long costType, Collection<String> keys, String appNum) {
        // The prefix scopes the keys, so the same key under another cost type or app does not
        // clash.
        this.prefix = bizType + "@" + appNum + "@" + costType + "@";
        this.keys = new LinkedHashSet<>(keys);
    }

    /** Takes each key that is free; keys held elsewhere go to the failed keys. */
    public void lock() {
        for (String key : keys) {
            // add on the concurrent set is atomic and returns false when another holder already
            // has the key.
            if (HELD.add(prefix + key)) {
                lockedKeys.add(key);
            } else {
                lockFailedKeys.add(key);
            }
        }
    }

    /** The keys another holder had when {@link #lock()} ran. */
    public Set<String> getLockFailedKeys() {
        return lockFailedKeys;
    }

    /** Releases those of the keys this lock took. */
    public void unlock(Set<String> releaseKeys) {
        for (String key : releaseKeys) {
            if (lockedKeys.remove(key)) {
                HELD.remove(prefix + key);
            }
        }
    }
}
