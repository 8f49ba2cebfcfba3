package kd.bos.logging;

/** Stand-in of the platform's log factory: one {@link Log} a class. */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
