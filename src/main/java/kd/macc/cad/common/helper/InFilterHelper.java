/*
 * Builds a query filter that compares a field with a long id list by cutting the list into
 * batches, making one QFilter per batch and joining them. It also runs a query on one entity with
 * such a filter plus any extra filters. queryDataSetIn always builds its id filter through
 * getQFilterByBachSize with BATCH_SIZE.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Filters on long id lists, cut into batches so no single "in" list grows too long.
 */
public class InFilterHelper {

    /**
     * Ids per batch: 2500 ids become batches of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    private InFilterHelper() {
    }

    /**
     * The field compared with the ids in batches of batchSize: for "in" the batches are joined
     * with "or", for "not in" with "and". No ids gives the comparison with an empty list.
     */
    public static QFilter getQFilterByBachSize(String field, List<Long> ids, String cp, int batchSize) {
        if (ids == null || ids.isEmpty()) {
            return new QFilter(field, cp, new ArrayList<Long>(0));
        }
        // The comparison is trimmed and its case ignored, so " NOT IN " also joins with and. Any
        // other comparison joins with or, since a row only has to fall in one batch.
        boolean notIn = "not in".equalsIgnoreCase(cp.trim());
        QFilter filter = null;
        // batchSize must be positive; at 0 from never advances.
        for (int from = 0; from < ids.size(); from += batchSize) {
            // Each batch is copied out of the subList view, so the filter does not hold a window
            // onto the caller's list.
            QFilter part = new QFilter(field, cp, new ArrayList<>(ids.subList(from, Math.min(from + batchSize, ids.size()))));
            if (filter == null) {
                filter = part;
            } else if (notIn) {
                filter.and(part);
            } else {
                filter.or(part);
            }
        }
        return filter;
    }

    /** The rows of the entity whose field is one of the ids and which pass the other filters. */
    public static DataSet queryDataSetIn(String entity, String selectFields, QFilter[] otherFilters, String field, List<Long> ids) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(getQFilterByBachSize(field, ids, "in", BATCH_SIZE));
        if (otherFilters != null) {
            for (QFilter other : otherFilters) {
                if (other != null) {
                    filters.add(other);
                }
            }
        }
        // The query is named by this class plus the entity, and the id filter always comes first,
        // ahead of the non-null extra filters.
        return QueryServiceHelper.queryDataSet(InFilterHelper.class.getName() + "." + entity, entity, selectFields,
                filters.toArray(new QFilter[0]), null);
    }
}
