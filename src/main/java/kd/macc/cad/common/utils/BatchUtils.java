/*
 * Groups source-bill entry ids into batches for separate loading. batchDataByEntryId groups
 * entries by bill, then packs whole bills greedily. batchDataEntryIds cuts the flat, deduplicated
 * id list into fixed slices. Both read the DataSet by iterating it once.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Splits the rows of a source-bill query (bill "id" with an entry id column) into batches of
 * entry ids, so each batch can be loaded and collected on its own.
 */
public class BatchUtils {

    private BatchUtils() {
    }

    /**
     * Batches of at most batchSize entry ids that never split one bill: a bill's entries stay
     * together, and a bill with more entries than batchSize forms a batch of its own (rows read
     * without the bill's "id" count each entry as a bill of its own). Entry ids repeat only once;
     * rows without an entry id are left out.
     */
    public static List<List<Long>> batchDataByEntryId(DataSet sourceBills, Integer batchSize, String entryIdField) {
        Map<Long, List<Long>> billEntryIds = new LinkedHashMap<>(64);
        for (Row row : sourceBills) {
            Long entryId = row.getLong(entryIdField);
            if (entryId == null || entryId == 0L) {
                continue;
            }
            Long billId = row.getRowMeta().getFieldIndex("id", false) >= 0 ? row.getLong("id") : entryId;
            List<Long> entryIds = billEntryIds.computeIfAbsent(billId, k -> new ArrayList<>());
            // Repeated rows of an entry within its bill are dropped here.
            if (!entryIds.contains(entryId)) {
                entryIds.add(entryId);
            }
        }
        List<List<Long>> batches = new ArrayList<>(16);
        List<Long> batch = new ArrayList<>(16);
        for (List<Long> entryIds : billEntryIds.values()) {
            // Greedy packing in bill order: with batchSize 5 and bills of 3, 2 and 4 entries, the
            // batches are [3+2] and [4]; a 7-entry bill goes alone into a batch of 7.
            if (!batch.isEmpty() && batch.size() + entryIds.size() > batchSize) {
                batches.add(batch);
                batch = new ArrayList<>(16);
            }
            batch.addAll(entryIds);
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }

    /**
     * Batches of exactly batchSize distinct entry ids in row order (the last one smaller), which
     * may split a bill's entries over two batches; rows without an entry id are left out.
     */
    public static List<List<Long>> batchDataEntryIds(DataSet sourceBills, int batchSize, String entryIdField) {
        List<Long> entryIds = new ArrayList<>(64);
        Set<Long> seen = new HashSet<>(64);
        for (Row row : sourceBills) {
            Long entryId = row.getLong(entryIdField);
            // seen rejects repeats across bills while entryIds keeps first-occurrence order.
            if (entryId != null && entryId != 0L && seen.add(entryId)) {
                entryIds.add(entryId);
            }
        }
        List<List<Long>> batches = new ArrayList<>(16);
        for (int from = 0; from < entryIds.size(); from += batchSize) {
            // Each subList is copied so the batch no longer depends on entryIds; 7 ids with
            // batchSize 3 give batches of 3, 3 and 1.
            batches.add(new ArrayList<>(entryIds.subList(from, Math.min(from + batchSize, entryIds.size()))));
        }
        return batches;
    }
}
