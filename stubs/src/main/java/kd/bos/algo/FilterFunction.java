package kd.bos.algo;

/** Stand-in of the platform's row predicate for {@link DataSet#filter(FilterFunction)}. */
public interface FilterFunction {

    boolean test(Row row);
}
