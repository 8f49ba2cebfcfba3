package kd.bos.logging;

/**
 * Stand-in of the platform's logger: messages with "{}" placeholders, a trailing Throwable printed
 * with its stack. Warnings and errors go to standard error; info and debug only when the system
 * property kd.log.level is info or debug.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public boolean isDebugEnabled() {
        return "debug".equalsIgnoreCase(System.getProperty("kd.log.level"));
    }

    public boolean isInfoEnabled() {
        return isDebugEnabled() || "info".equalsIgnoreCase(System.getProperty("kd.log.level"));
    }

    public void debug(String msg, Object... args) {
        if (isDebugEnabled()) {
            print("DEBUG", msg, args);
        }
    }

    public void info(String msg, Object... args) {
        if (isInfoEnabled()) {
            print("INFO", msg, args);
        }
    }

    public void warn(String msg, Object... args) {
        print("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        print("ERROR", msg, args);
    }

    public void error(Throwable error) {
        print("ERROR", String.valueOf(error.getMessage()), error);
    }

    private void print(String level, String msg, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        Throwable error = null;
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at >= 0) {
                text.replace(at, at + 2, String.valueOf(arg));
            } else if (arg instanceof Throwable) {
                error = (Throwable) arg;
            }
        }
        System.err.println(level + " " + name + " - " + text);
        if (error != null) {
            error.printStackTrace();
        }
    }
}
