package kd.bos.algo.util;

import java.io.Serializable;

/** Stand-in of the platform's two-value tuple: fields t1 and t2. */
public class Tuple2<T1, T2> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final T1 t1;
    public final T2 t2;

    public Tuple2(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
