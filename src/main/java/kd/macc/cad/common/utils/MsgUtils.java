/*
 * Writes a service's result message into the caller's map under two fixed keys.
 */
package kd.macc.cad.common.utils;

import java.util.Map;

/**
 * The result messages services hand back: a map with the message kind under "type" ("success",
 * "tip", "error", "mutex", "confirm") and its text under "msg".
 */
public class MsgUtils {

    private MsgUtils() {
    }

    /** Puts the kind and text into the result map, replacing an earlier message. */
    public static void putMsg2Map(String type, String msg, Map<String, String> msgMap) {
        // Both keys are overwritten together, so the map holds only the last message. A null map
        // throws here.
        msgMap.put("type", type);
        msgMap.put("msg", msg);
    }
}
