/*
 * Tests GroupCostAccountImportService.importGroupCostAccount through the dispatch registry,
 * against the j16 fixture reloaded before each test. Each call passes org 100, the group cost
 * account, two empty lists, the target entity (resource use or completion bills), app "sca" and a
 * null last argument. The answer is a map with msg, successQty, type and colReportId. The tests
 * then read the marks back from sca_resourceuse and sca_resourceabsorb (grouped by source bill),
 * along with cost change records, completion bills, cost objects and key columns. The import lock
 * is named resource-import and keyed by org and cost account.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;
import kd.macc.cad.common.helper.SimpleMutexHelper;

/**
 * The bills of the corporate books under a group book are marked as the group's, with their
 * absorb bills, cost rows and key columns; marked bills whose source left the range are cleared or,
 * once vouchered, reverted.
 */
class GroupCostAccountImportServiceTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing first matters because the tests mark, revert and reconfigure stored rows.
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j16-groupcostaccount.json")), StandardCharsets.UTF_8));
    }

    @Test
    void marksTheLeafBooksBillsAndClearsOrRevertsGoneOnesThroughTheRegistry() {
        // Book 900 is the group book, and its target here is the resource use bills.
        Map<String, String> result = importGroupCostAccount(900L, "sca_resourceuse");
        // successQty equals the two added marks, while the one deletion appears only in the
        // message.
        assertEquals("引入成功。新增2条。删除1条。", result.get("msg"));
        assertEquals("2", result.get("successQty"));
        // Audited bills of both corporate books in the period are the group's; the unaudited one
        // and the April one are not.
        assertEquals(900L, resourceUse(7001L).getLong("grpcostacccount"));
        // Besides the book, the mark also records the group org, 100.
        assertEquals(100L, resourceUse(7002L).getLong("grporg"));
        // get is used instead of getLong so that an unset mark reads as null rather than 0.
        assertNull(resourceUse(7003L).get("grpcostacccount"));
        assertNull(resourceUse(7004L).get("grpcostacccount"));
        // Each gets the group book's absorb bill at the standard rate (8 x 12.5, 4 x 12.5).
        assertEquals(0, new BigDecimal("100").compareTo(absorbOf(7001L).get(0).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount")));
        // 4 × 12.5 = 50 for bill 7002, just as 8 × 12.5 = 100 for 7001.
        assertEquals(0, new BigDecimal("50").compareTo(absorbOf(7002L).get(0).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount")));
        assertEquals(2, MemoryStore.table("sca_costchangerecord").size());
        // A gone bill without voucher loses its mark and its absorb bill.
        assertNull(resourceUse(7005L).get("grpcostacccount"));
        // Clearing 7005 removes its absorb bill entirely.
        assertTrue(absorbOf(7005L).isEmpty());
        // A gone bill with a vouchered absorb bill is reverted: the reversal negates the use and
        // its absorb bill negates the absorbed amount.
        DynamicObject original = resourceUse(7006L);
        // The original keeps voucher type "1", and its reversal is the resource use with "-1".
        assertEquals("1", original.getString("vouchertype"));
        DynamicObject reversal = MemoryStore.table("sca_resourceuse").values().stream()
                .filter(b -> "-1".equals(b.getString("vouchertype"))).findFirst().orElse(null);
        // The reversal's number is the original number, then its characters at positions 6 to 9,
        // then "cx".
        assertEquals(original.getString("billno") + original.getString("billno").substring(6, 10) + "cx", reversal.getString("billno"));
        // The factuse of -6 negates the original's 6, and 6 × 12.5 = 75 gives the reversal absorb
        // amount of -75.
        assertEquals(0, new BigDecimal("-6").compareTo(reversal.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("factuse")));
        assertEquals(0, new BigDecimal("-75").compareTo(absorbOf(reversal.getLong("id")).get(0)
                .getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount")));
        DynamicObject report = MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")));
        // Importing resource use records the report under the collect object "resource", without
        // an error flag.
        assertEquals("resource", report.getString("colobj"));
        assertFalse(report.getBoolean("iserror"));
    }

    @Test
    void aRunUnderAHeldLockAnswersMutexAndTouchesNothing() {
        // The test takes the lock keyed "resource-import@100@900", that is, org 100 and book 900.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("resource-import", "resource-import@100@900"));
        try {
            Map<String, String> result = importGroupCostAccount(900L, "sca_resourceuse");
            // Under the held lock the run answers mutex and leaves 7001 unmarked.
            assertEquals("mutex", result.get("type"));
            assertNull(resourceUse(7001L).get("grpcostacccount"));
            // The lock stays with its holder: a second try is refused too.
            assertEquals("mutex", importGroupCostAccount(900L, "sca_resourceuse").get("type"));
        } finally {
            SimpleMutexHelper.releaseXMutex("resource-import", "resource-import@100@900");
        }
        // Once the lock is released, the same run marks the two bills.
        assertEquals("2", importGroupCostAccount(900L, "sca_resourceuse").get("successQty"));
    }

    @Test
    void aCorporateGroupBookMarksItsOwnFieldAndOnlyItsOwnBillsAreItsExisting() {
        set("cal_bd_costaccount", 900L, "isgroup", false);
        set("cal_bd_costaccount", 900L, "iscropgroup", true);
        // With isgroup off and iscropgroup on, book 900 is treated as a corporate group book.
        assertEquals("2", importGroupCostAccount(900L, "sca_resourceuse").get("successQty"));
        // The corporate group book writes cropcostaccount and leaves grpcostacccount unset.
        assertEquals(900L, resourceUse(7001L).getLong("cropcostaccount"));
        assertNull(resourceUse(7001L).get("grpcostacccount"));
        // The bills marked by the group book are none of the corporate group's, so none is gone.
        assertEquals(900L, resourceUse(7005L).getLong("grpcostacccount"));
        // The second run finds nothing new, and the group-marked 7005 is not counted as its own.
        assertEquals("0", importGroupCostAccount(900L, "sca_resourceuse").get("successQty"));
    }

    @Test
    void completionBillsGetTheGroupBooksCostRowsAndKeyColumns() {
        // Completion bills are the target entity here, so the marks also bring cost rows.
        Map<String, String> result = importGroupCostAccount(900L, "cad_factnedoutputbill");
        assertEquals("1", result.get("successQty"));
        DynamicObject bill = MemoryStore.find("cad_factnedoutputbill", 7501L);
        assertEquals(900L, bill.getLong("grpcostacccount"));
        DynamicObjectCollection costRows = bill.getDynamicObjectCollection("entrycost");
        // The added cost row belongs to book 900 and carries an amount of 10.
        assertEquals(900L, costRows.get(0).getLong("costaccount"));
        assertEquals(0, new BigDecimal("10").compareTo(costRows.get(0).getBigDecimal("amount")));
        // The bill without a cost record of the group book is left out and reported.
        assertNull(MemoryStore.find("cad_factnedoutputbill", 7502L).get("grpcostacccount"));
        // The type is confirm because bill 7502 was reported instead of being marked.
        assertEquals("confirm", result.get("type"));
        DynamicObject costObject = MemoryStore.find("cad_costobject", 2001L);
        // Only the group key column fields are filled: grpkeycolfield and a cad_keycol row holding
        // "material:601", while calckeycol stays unset.
        assertEquals("material,lot", costObject.getString("grpkeycolfield"));
        assertEquals("material:601", MemoryStore.find("cad_keycol", costObject.getLong("grpcalckeycol")).getString("keycol"));
        assertNull(costObject.get("calckeycol"));
    }

    @Test
    void aBookWithoutCurrentPeriodFailsAndReleasesItsLock() {
        DynamicObject control = MemoryStore.find("cal_sysctrlentity", 1L);
        // Removing book 900's rows from control row 1 and saving leaves that book without a
        // current period.
        control.getDynamicObjectCollection("entry").removeIf(row -> row.getLong("costaccount") == 900L);
        MemoryStore.save(new DynamicObject[]{control});
        Map<String, String> result = importGroupCostAccount(900L, "sca_resourceuse");
        // The failure comes back as a tip whose message contains the collect failure text.
        assertEquals("tip", result.get("type"));
        assertTrue(result.get("msg").contains("归集失败"));
        // Obtaining the lock proves the failed run released it, and the next line frees it again.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("resource-import", "resource-import@100@900"));
        SimpleMutexHelper.releaseXMutex("resource-import", "resource-import@100@900");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> importGroupCostAccount(Long costAccountId, String entity) {
        // The org is fixed at 100, and the null last argument stands in place of a progress key.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "GroupCostAccountImportService",
                "importGroupCostAccount", 100L, costAccountId, new ArrayList<Long>(), new ArrayList<Long>(), entity, "sca", null);
    }

    private static DynamicObject resourceUse(Long id) {
        return MemoryStore.find("sca_resourceuse", id);
    }

    private static List<DynamicObject> absorbOf(Long sourceBill) {
        // getLong is compared with the Long argument by value, since the argument is unboxed.
        return MemoryStore.table("sca_resourceabsorb").values().stream()
                .filter(b -> b.getLong("sourcebill") == sourceBill).collect(Collectors.toList());
    }

    private static void set(String entity, Long id, String field, Object value) {
        DynamicObject object = MemoryStore.find(entity, id);
        object.set(field, value);
        // Saving writes the change back to the store, so the next import reads the changed field.
        MemoryStore.save(new DynamicObject[]{object});
    }
}
