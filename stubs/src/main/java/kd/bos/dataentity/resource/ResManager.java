package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * Stand-in of the platform's resource manager. There are no translations here: the text given is
 * the text returned, with {0}-style arguments filled in.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
