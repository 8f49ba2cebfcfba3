/*
 * Keeps one static concurrent map from a kind@object key to the user id that took it, shared
 * across the process. putIfAbsent tests and takes the mutex in one atomic step, and releaseXMutex
 * removes it. Nothing else ever removes a key, so a mutex stays held until it is released.
 */
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * Exclusive mutexes of the app per kind of work and object (e.g. "mat-import" for an accounting
 * org), held in this process: while one caller holds a mutex, any other request for it gets an
 * error text instead.
 */
public class SimpleMutexHelper {

    private static final Map<String, Long> HOLDERS = new ConcurrentHashMap<>(16);

    private SimpleMutexHelper() {
    }

    /**
     * Takes the mutex of the kind and object. Returns null when it was taken, or the text telling
     * that the work is already running when another caller holds it.
     */
    public static String checkAndRequireXMutex(String mutexType, String objectId) {
        // The returned holder is the user id stored by the first taker and is shown in the
        // message; the same user asking again is refused as well.
        Long holder = HOLDERS.putIfAbsent(key(mutexType, objectId), RequestContext.get().getCurrUserId());
        if (holder == null) {
            return null;
        }
        return String.format(ResManager.loadKDString("当前数据正在被用户%1$s执行（%2$s），请稍后再试。", "SimpleMutexHelper_0",
                "macc-cad-common"), holder, mutexType);
    }

    /** Releases the mutex of the kind and object. */
    public static void releaseXMutex(String mutexType, String objectId) {
        // Releasing a mutex that is not held does nothing.
        HOLDERS.remove(key(mutexType, objectId));
    }

    private static String key(String mutexType, String objectId) {
        // For example, kind mat-import and object 1001 give the key mat-import@1001.
        return mutexType + "@" + objectId;
    }
}
