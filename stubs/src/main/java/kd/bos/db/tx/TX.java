package kd.bos.db.tx;

/** Stand-in of the platform's transaction scopes: every scope runs in place. */
public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    /**
     * The platform's requiresNew scope suspends the caller's transaction and commits or rolls back
     * on its own. Here it is the same in-place handle that required() gives, so nothing it does is
     * kept apart from the caller's work.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    /**
     * The platform runs a notSupported scope outside any transaction. Here it is one more in-place
     * handle, no different from the others.
     */
    public static TXHandle notSupported() {
        return new TXHandle();
    }
}
