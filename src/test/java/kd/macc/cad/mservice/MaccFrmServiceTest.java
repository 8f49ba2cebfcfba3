/*
 * Exercises the getRelation service through DispatchServiceHelper against an in-memory store that
 * is reloaded from a JSON fixture before every test. The relations helper fixes org 100 and period
 * 202401 and passes the bill type with optional bill and voucher id sets. It then flattens the
 * single cached result into "entity/voucherid/sourcebillid" strings, so tests compare plain sets.
 * Because those strings go into a HashSet, the helper also checks that the set size equals the
 * cached row count, which catches a relation returned twice.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * Reconciliation asks for the relations between cost bills and GL vouchers of one org and
 * period, from bill ids and from voucher ids; the answer is a cache id whose cached rows
 * (entity, voucherid, sourcebillid) are the relations.
 */
class MaccFrmServiceTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing first keeps rows written by an earlier test out of this one; load then adds the
        // fixture's tables.
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j26-maccfrm.json")),
                StandardCharsets.UTF_8));
    }

    @Test
    void billsAndVouchersBothWaysThroughTheRegistry() {
        // Bill 1 cites voucher entries 9001 and 9002 of voucher 800, bill 2 an AP bill traced to
        // voucher 801, bill 3 an AP bill traced only in another period. Voucher 800 also leads
        // back to bill 1: that relation appears once.
        Set<String> rows = relations("cad_mfgfeebill", ids(1L, 2L, 3L), ids(800L));
        // Bill 3 is absent because its only trace lies outside period 202401. The 800/1 relation,
        // found from both the bill and the voucher side, passes the row-count check in relations,
        // so it came back once.
        assertEquals(ids("cad_mfgfeebill/800/1", "cad_mfgfeebill/801/2"), rows);
    }

    @Test
    void voucherIdsLeadBackOnlyToBillsOfTheOrgAndPeriod() {
        // Voucher 801 is traced to a fee bill of org 200 only.
        assertEquals(ids("cad_mfgfeebill/800/1"), relations("cad_mfgfeebill", null, ids(800L, 801L)));
    }

    @Test
    void matAllocByVoucherNumberOrThroughItsCostRecord() {
        // Bill 11 carries voucher number V-001; bill 12 reaches voucher 804 through its material
        // use entry 5001, cost record 6001 of the period and the tracker.
        assertEquals(ids("sca_matalloc/803/11", "sca_matalloc/804/12"),
                relations("sca_matalloc", ids(11L, 12L), null));
    }

    @Test
    void anotherBillTypeStillAnswersFromTheVoucherIds() {
        // No bill path reads AP bills, but voucher 801 leads back to AP bill 7001 in the tracker.
        assertEquals(ids("ap_finapbill/801/7001"), relations("ap_finapbill", ids(7001L), ids(801L)));
    }

    @Test
    void emptyInput() {
        // An empty parameter map is rejected with a KDBizException rather than answered with an
        // empty cache id.
        KDBizException e = assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("macc",
                "cad", "MaccFrmService", "getRelation", new HashMap<String, Object>()));
        // The message contains 【{}】, which is how an empty HashMap prints; the message is also the
        // assertion text, so a mismatch shows it.
        assertTrue(e.getMessage().contains("【{}】"), e.getMessage());
        // Without bill or voucher ids the answer is still a readable cache id, of no rows.
        assertEquals(Collections.emptySet(), relations("cad_mfgfeebill", null, Collections.emptySet()));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> relations(String billType, Set<Long> billIds, Set<Long> vchIds) {
        Map<String, Object> param = new HashMap<>();
        param.put("org", 100L);
        param.put("period", 202401L);
        param.put("billType", billType);
        // A null set is put as is, so the service sees a missing bill or voucher side as null, not
        // as an empty set.
        param.put("billIds", billIds);
        param.put("vchIds", vchIds);
        Set<String> cacheIds = (Set<String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MaccFrmService",
                "getRelation", param);
        // The service answers with a set of cache ids, and exactly one is expected per call.
        assertEquals(1, cacheIds.size());
        CachedDataSet cached = Algo.getCacheDataSet(cacheIds.iterator().next());
        Set<String> rows = new HashSet<>();
        // toDataSet(0, rowCount) reads every cached row, and try-with-resources closes the DataSet
        // once iteration ends.
        try (DataSet ds = cached.toDataSet(0, cached.getRowCount())) {
            for (Row row : ds) {
                rows.add(row.getString("entity") + "/" + row.getLong("voucherid") + "/" + row.getLong("sourcebillid"));
            }
        }
        // Equal sizes prove no relation came back twice, since the HashSet would have folded a
        // duplicate into one element.
        assertEquals(rows.size(), cached.getRowCount());
        return rows;
    }

    @SafeVarargs
    private static <T> Set<T> ids(T... values) {
        // A HashSet makes the assertions independent of order; duplicate arguments collapse to one
        // element.
        return new HashSet<>(Arrays.asList(values));
    }
}
