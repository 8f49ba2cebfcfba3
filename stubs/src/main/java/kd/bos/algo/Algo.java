package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the platform's row-set engine: builds row sets and keeps the cached ones by id. */
public class Algo {

    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(r -> list.add(DataSetBuilder.convert(rowMeta, r)));
        return new DataSet(rowMeta, list);
    }

    /** The cached row set kept under an id by {@link DataSet#cache(CacheHint)}; a missing or expired id throws. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        if (cached != null && cached.expired()) {
            CACHE.remove(cacheId);
            cached = null;
        }
        if (cached == null) {
            throw new IllegalStateException("No cached data set under id " + cacheId);
        }
        return cached;
    }

    @Override
    public String toString() {
        return "Algo[" + algoKey + "]";
    }
}
