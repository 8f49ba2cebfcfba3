package kd.bos.algo.olap.util;

import java.io.Serializable;

/** Stand-in of the platform's two-value holder. */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A value0;
    private final B value1;

    public Pair(A value0, B value1) {
        this.value0 = value0;
        this.value1 = value1;
    }

    public static <A, B> Pair<A, B> of(A value0, B value1) {
        return new Pair<>(value0, value1);
    }

    public A getValue0() {
        return value0;
    }

    public B getValue1() {
        return value1;
    }
}
