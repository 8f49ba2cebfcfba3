package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

/** Stand-in of the platform's group reducer: turns the rows of one group into result rows laid out by its meta. */
public abstract class ReduceGroupFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
