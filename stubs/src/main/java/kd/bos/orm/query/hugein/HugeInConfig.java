package kd.bos.orm.query.hugein;

/** Stand-in of the platform's large in-list setting: the most values one in-list holds. */
public class HugeInConfig {

    public static int inMaxSize() {
        return 1000;
    }
}
