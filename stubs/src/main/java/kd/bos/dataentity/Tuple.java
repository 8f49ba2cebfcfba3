package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Objects;

/** Stand-in of the platform's pair of values, compared by both items. */
public class Tuple<T1, T2> implements Serializable {

    private static final long serialVersionUID = 1L;

    public T1 item1;
    public T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Tuple && Objects.equals(item1, ((Tuple<?, ?>) other).item1)
                && Objects.equals(item2, ((Tuple<?, ?>) other).item2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2);
    }
}
