/*
 * Calls MatUseService.importMatUse through DispatchServiceHelper over a store reloaded from
 * j6-matuse.json, with extra fixture files or inline JSON loaded on top by some tests. Two entry
 * points are used. One is the nine-argument form wrapped by the importMatUse helper: org, cost
 * account 500, app number and target entity, with empty maps and lists for the rest. The other is
 * a five-argument form taking a list of cost-account maps. Answers are string maps of msg, type,
 * successQty and colReportId, after which the tests read saved bills, cad_colreport, cad_keycol,
 * allocation records and cost change records. Several tests run the import twice to check that the
 * second run updates, deletes or skips instead of duplicating.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.SubElementAndMatHelper;

/**
 * Material issues and returns collected into material use bills through the collection-config
 * schemes (order method by the order entry's cost object, product method by the cost center's
 * product cost object), under the org's import lock, with a collect report.
 */
class MatUseServiceTest {

    /**
     * Target entity of the sca app, used both as the entity argument and as the table the tests
     * read.
     */
    private static final String SCA = "sca_matusecollect";

    @BeforeEach
    void seed() throws IOException {
        // Clearing first keeps bills saved by an earlier test out of this one's counts.
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j6-matuse.json")), StandardCharsets.UTF_8));
    }

    @Test
    void collectsIssuesAndReturnsThroughTheRegistry() {
        Map<String, String> result = importMatUse(100L, "sca", SCA);
        // The message carries the counts of the run; later tests show changed and deleted counts
        // added to it.
        assertEquals("引入成功。新增4条。", result.get("msg"));
        assertEquals("4", result.get("successQty"));
        // Bills are named by source bill number and entry, so PI-001-1 holds entry 1 of issue
        // PI-001.
        DynamicObject bill = billOf(SCA, "PI-001-1");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(301L, bill.getLong("costcenter"));
        assertEquals(611L, row.getLong("material"));
        // compareTo, not equals, so 100 and 100.00 both match.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("useamount")));
        assertEquals(2001L, row.getLong("costobject"));
        // Rows find the cost object of their order entry; the return takes its quantity off it
        // (10 - 3, with 1 collected in May).
        assertEquals(0, new BigDecimal("8").compareTo(sumOf(SCA, 2001L, "useqty")));
        assertEquals(0, new BigDecimal("10").compareTo(sumOf(SCA, 2002L, "useqty")));
        // The unaudited issue and the one outside the current period are not collected.
        assertNull(billOf(SCA, "PI-003-1"));
        assertNull(billOf(SCA, "PI-004-1"));
        DynamicObject report = MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")));
        assertEquals("mat", report.getString("colobj"));
        // The daterange spans the first to the last day of the current period.
        assertEquals("2024-06-01～2024-06-30", report.getString("daterange"));
        // reprocostcenters lists the ids of the cost centers the run covered, here 301 only.
        assertEquals("301", report.getString("reprocostcenters"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void allocationEntryPointCollectsForTheOrgsCostAccounts() {
        // Each cost-account map gives org, account, current period and currency; a capacity of 4
        // fits the four keys.
        Map<String, Object> costAccount = new HashMap<>(4);
        costAccount.put("org", 100L);
        costAccount.put("costaccountId", 500L);
        costAccount.put("currentperiodId", 202406L);
        costAccount.put("currencyId", 1L);
        // Argument order in this form: org, the cost-account list, progress key, app number,
        // target entity.
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatUseService",
                "importMatUse", 100L, Collections.singletonList(costAccount), "progress-matuse", "sca", SCA);
        assertEquals("4", result.get("successQty"));
        // Five bills against four new: the fixture already holds one bill, which the run neither
        // counts nor removes.
        assertEquals(5, MemoryStore.table(SCA).size());
    }

    @Test
    void actualCostCollectsByOrderAndByProductWithKeyColumns() {
        // Adds issue PI-005 of org 200, whose entry refers to manufacturing entry 1199.
        MemoryStore.load("{\"im_mdc_mftproorder\": [{\"id\": 5005, \"billno\": \"PI-005\", \"billstatus\": \"C\","
                + " \"org\": {\"$ref\": \"bos_org\", \"id\": 200}, \"bookdate\": \"2024-06-14\", \"auditdate\": \"2024-06-14 09:00\","
                + " \"billentry\": [{\"id\": 50051, \"seq\": 1, \"material\": {\"$ref\": \"bd_material\", \"id\": 612}, \"qty\": 2,"
                + " \"amount\": 24.00, \"manuentryid\": 1199}]}]}");
        // App aca writes to aca_matusecollect, and the sca table keeps only its one preloaded
        // bill.
        Map<String, String> result = importMatUse(100L, "aca", "aca_matusecollect");
        assertEquals("confirm", result.get("type"));
        assertEquals(1, MemoryStore.table(SCA).size());
        assertEquals(2001L, billOf("aca_matusecollect", "PI-001-1").getDynamicObjectCollection("entryentity").get(0).getLong("costobject"));
        // The requisition of the product-method cost center takes the cost object of its product.
        DynamicObject byProduct = billOf("aca_matusecollect", "MR-001-1");
        DynamicObject row = byProduct.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(302L, byProduct.getLong("costcenter"));
        assertEquals(2003L, row.getLong("costobject"));
        // Each row is keyed for the actual cost records by its calc key column, registered once.
        assertEquals("material:612", row.getString("keycol"));
        // keycolid points at the cad_keycol row registered for the same keycol string.
        assertEquals("material:612", MemoryStore.find("cad_keycol", row.getLong("keycolid")).getString("keycol"));
        // Rows without a cost object are not collected and show up as differences.
        assertNull(billOf("aca_matusecollect", "MR-001-2"));
        // PI-005 is left out as well; both it and MR-001 land in the differences below.
        assertNull(billOf("aca_matusecollect", "PI-005-1"));
        List<String> diffs = MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")))
                .getDynamicObjectCollection("diffentry").stream().map(diff -> diff.getString("billno") + ":" + diff.getString("reason"))
                .sorted().collect(Collectors.toList());
        // Exactly two differences, sorted by bill number so their order is fixed.
        assertEquals(2, diffs.size());
        assertTrue(diffs.get(0).startsWith("MR-001:") && diffs.get(1).startsWith("PI-005:"), diffs.toString());
    }

    @Test
    void projectCostCollectsMaterialFeesWithSubElementsAndMergesCommonUse() throws IOException {
        // The project-cost fixture is loaded on top of the base data.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j6-matuse-pct.json")), StandardCharsets.UTF_8));
        // Sub-element configurations are cached per org: drop what other runs left.
        SubElementAndMatHelper.clearSubElementConfigCache(100L);
        // The project cost app runs under its own lock, so a held material use lock does not stop it.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("mat-import", "100"));
        // Declared outside the try so the answer can be read after the lock is released.
        Map<String, String> result;
        try {
            result = importMatUse(100L, "pct", "pct_matalloc");
        } finally {
            SimpleMutexHelper.releaseXMutex("mat-import", "100");
        }
        // Two bills: the direct MR-101-1 and the merged common-use MR-101-2.
        assertEquals("2", result.get("successQty"));
        // A row of a WBS with a cost object is allocated to it at once, at the cost of its cost
        // record, under the sub-element of its material.
        DynamicObject direct = billOf("pct_matalloc", "MR-101-1");
        assertEquals(2101L, direct.getLong("costobject"));
        assertEquals("A", direct.getString("usetype"));
        DynamicObject alloc = direct.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("126").compareTo(alloc.getBigDecimal("amount")));
        assertEquals(11L, alloc.getLong("elemententry"));
        assertEquals(22L, alloc.getLong("subelemententry"));
        // Rows without a cost object are merged into one bill of common use awaiting allocation.
        DynamicObject common = billOf("pct_matalloc", "MR-101-2");
        assertEquals("B", common.getString("usetype"));
        // Its quantity 7 and amount 56 are the totals of the two merged source rows listed in
        // srcmergeentry.
        assertEquals(0, new BigDecimal("7").compareTo(common.getBigDecimal("useqty")));
        assertEquals(0, new BigDecimal("56").compareTo(common.getBigDecimal("useamount")));
        assertEquals(2, common.getDynamicObjectCollection("srcmergeentry").size());
        // Having a cost driver, it is allocated by the project cost app and then confirmed.
        assertEquals("B", common.getString("allocstatus"));
        // A requisition without cost records is a difference; a second run adds nothing.
        assertEquals(Collections.singletonList("MR-001"), MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")))
                .getDynamicObjectCollection("diffentry").stream().map(diff -> diff.getString("billno")).distinct().collect(Collectors.toList()));
        assertEquals("0", importMatUse(100L, "pct", "pct_matalloc").get("successQty"));
        // Still two bills: the re-run neither doubles the direct bill nor adds a second merged
        // one.
        assertEquals(2, MemoryStore.table("pct_matalloc").size());
        // Cleared again so this test's cached configuration does not reach later tests.
        SubElementAndMatHelper.clearSubElementConfigCache(100L);
    }

    @Test
    void secondRunUpdatesChangedRowsAndDeletesRowsThatLostTheirSource() {
        // Adds a cost object account for cost object 2002 under account 500 in status B; the
        // changed row of that cost object gets a change record below.
        MemoryStore.load("{\"cad_costobjectaccount\": [{\"id\": 2101, \"costobject\": 2002, \"costaccount\": 500, \"bizstatus\": \"B\"}]}");
        importMatUse(100L, "sca", SCA);
        DynamicObject kept = billOf(SCA, "PI-001-1");
        DynamicObject changed = billOf(SCA, "PI-002-1");
        // Id of the changed bill's first row; the two allocations loaded next point at it through
        // matcollect.
        long changedRow = changed.getDynamicObjectCollection("entryentity").get(0).getLong("id");
        // An allocation made from the changed row is dropped with it, one already in a voucher stays.
        MemoryStore.load("{\"sca_matalloc\": [{\"id\": 3001, \"matcollect\": " + changedRow + ", \"appnum\": \"sca\", \"costaccount\": 500,"
                + " \"period\": 202406, \"vouchernum\": \" \"}, {\"id\": 3002, \"matcollect\": " + changedRow + ", \"appnum\": \"sca\","
                + " \"costaccount\": 500, \"period\": 202406, \"vouchernum\": \"V-1\"}]}");
        // Issue 5002's quantity goes to 9 and it takes 5003's audit date, so it counts as changed
        // since the last run.
        DynamicObject issue = MemoryStore.table("im_mdc_mftproorder").get(5002L);
        issue.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal("9"));
        issue.set("auditdate", MemoryStore.find("im_mdc_mftproorder", 5003L).getDate("auditdate"));
        // Return PR-001 is set back to billstatus A, so its bill loses its source.
        MemoryStore.table("im_mdc_mftreturnorder").get(5101L).set("billstatus", "A");

        Map<String, String> result = importMatUse(100L, "sca", SCA);
        // One bill changed, PI-002, and one deleted, PR-001; nothing is new.
        assertEquals("引入成功。修改1条。删除1条。", result.get("msg"));
        // The five bills of the first run, less the deleted return bill.
        assertEquals(4, MemoryStore.table(SCA).size());
        assertEquals(kept.getLong("id"), billOf(SCA, "PI-001-1").getLong("id"));
        DynamicObject updated = billOf(SCA, "PI-002-1");
        // The bill is updated in place: it keeps its id and takes the new quantity 9.
        assertEquals(changed.getLong("id"), updated.getLong("id"));
        assertEquals(0, new BigDecimal("9").compareTo(updated.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("useqty")));
        assertNull(billOf(SCA, "PR-001-1"));
        // The blank vouchernum of 3001 counts as having no voucher.
        assertNull(MemoryStore.find("sca_matalloc", 3001L));
        assertNotNull(MemoryStore.find("sca_matalloc", 3002L));
        // The settled cost object of the changed row gets a cost change record of old and new values.
        List<DynamicObject> records = new ArrayList<>(MemoryStore.table("sca_costchangerecord").values());
        assertEquals(1, records.size());
        assertEquals(2002L, records.get(0).getLong("costobject"));
        assertEquals(5002L, records.get(0).getLong("sourcebill"));
        // changecontext holds the new values, then "||", then the old ones, with each value set
        // off by "@": new quantity 9, old 6.
        String[] newAndOld = records.get(0).getString("changecontext").split("\\|\\|");
        assertTrue(newAndOld[0].contains("@9@") && newAndOld[1].contains("@6@"), records.get(0).getString("changecontext"));
    }

    @Test
    void skipsRowsCollectedLastMonthAndDeletesBillsOfDroppedSchemes() {
        // OLD-1 is booked in the previous period under scheme 901 for PI-002's source entry; OLD-2
        // is booked in the current period under scheme 999.
        MemoryStore.load("{\"sca_matusecollect\": ["
                + "{\"id\": 7001, \"billno\": \"OLD-1\", \"org\": 100, \"costaccount\": 500, \"costcenter\": 301, \"appnum\": \"sca\","
                + " \"collconfig\": 901, \"srcbilltype\": \"im_mdc_mftproorder\", \"bookdate\": \"2024-05-25\", \"sourcebillid\": 5002,"
                + " \"entryentity\": [{\"id\": 70011, \"sourcebillentryid\": 50021}]},"
                + "{\"id\": 7002, \"billno\": \"OLD-2\", \"org\": 100, \"costaccount\": 500, \"costcenter\": 301, \"appnum\": \"sca\","
                + " \"collconfig\": 999, \"srcbilltype\": \"im_mdc_mftproorder\", \"bookdate\": \"2024-06-05\", \"sourcebillid\": 5999,"
                + " \"entryentity\": [{\"id\": 70021, \"sourcebillentryid\": 59991}]}]}");
        Map<String, String> result = importMatUse(100L, "sca", SCA);
        // Three new instead of four because PI-002 is skipped; the one deletion is OLD-2.
        assertEquals("引入成功。新增3条。删除1条。", result.get("msg"));
        assertNull(billOf(SCA, "PI-002-1"));
        // OLD-1 stays as last period's bill, and a tip names PI-002 as already collected last
        // month.
        assertNotNull(MemoryStore.find(SCA, 7001L));
        assertNull(MemoryStore.find(SCA, 7002L));
        DynamicObject report = MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")));
        assertTrue(report.getDynamicObjectCollection("tipentry").stream()
                .anyMatch(tip -> tip.getString("tipcontent").contains("源单“PI-002”在上月已存在")));
    }

    @Test
    void answersWithoutCostCentersWhileLockedAndWhenTheRunFails() {
        // Org 101 has no cost centers set for import, so the answer is a tip.
        Map<String, String> noCostCenter = importMatUse(101L, "sca", SCA);
        assertEquals("tip", noCostCenter.get("type"));
        assertEquals("没有在成本参数中配置需要内部系统引入的成本中心。", noCostCenter.get("msg"));

        // A null answer means the lock was taken here; the import then answers mutex, and the
        // table still holds only its preloaded bill.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("mat-import", "100"));
        try {
            assertEquals("mutex", importMatUse(100L, "sca", SCA).get("type"));
            assertEquals(1, MemoryStore.table(SCA).size());
        } finally {
            SimpleMutexHelper.releaseXMutex("mat-import", "100");
        }

        // Without a current period the run fails; the report keeps the failure and the lock is freed.
        MemoryStore.table("cal_sysctrlentity").clear();
        // With cal_sysctrlentity emptied there is no current period, yet the run still answers
        // confirm with a report.
        Map<String, String> failed = importMatUse(100L, "sca", SCA);
        assertEquals("confirm", failed.get("type"));
        DynamicObject report = MemoryStore.find("cad_colreport", Long.valueOf(failed.get("colReportId")));
        assertEquals("内部系统错误", report.getString("statusdesc"));
        assertTrue(report.getDynamicObjectCollection("tipentry").get(0).getString("tipcontent").contains("没有当前期间"));
        // The lock can be taken again, so the failed run released it; it is released once more for
        // the next test.
        assertNull(SimpleMutexHelper.checkAndRequireXMutex("mat-import", "100"));
        SimpleMutexHelper.releaseXMutex("mat-import", "100");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> importMatUse(Long orgId, String appNum, String entityId) {
        // Arguments in order: an empty map, an empty id list, org, cost account 500, two more
        // empty lists, app number, target entity, progress key.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatUseService", "importMatUse",
                new HashMap<String, Object>(), new ArrayList<Long>(), orgId, 500L, new ArrayList<Long>(), new ArrayList<Long>(),
                appNum, entityId, "progress-matuse");
    }

    /** The stored bill of the number, or null. */
    private static DynamicObject billOf(String entity, String billNo) {
        // The first bill with the number is read again through find by its primary key.
        return MemoryStore.table(entity).values().stream().filter(bill -> billNo.equals(bill.getString("billno")))
                .findFirst().map(bill -> MemoryStore.find(entity, bill.getPkValue())).orElse(null);
    }

    /** The field's total over the rows collected for the cost object. */
    private static BigDecimal sumOf(String entity, long costObject, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        // Walks every row of every bill, so rows of one cost object spread over several bills are
        // added together.
        for (DynamicObject bill : MemoryStore.table(entity).values()) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("costobject") == costObject) {
                    sum = sum.add(row.getBigDecimal(field));
                }
            }
        }
        return sum;
    }

    @Test
    void rowsOfAnUnauditedCostObjectAreDifferences() throws IOException {
        // Cost object 2002 of order entry 1102 is saved but not audited: its issue rows are not collected.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j6-matuse-unaudited.json")), StandardCharsets.UTF_8));
        Map<String, String> result = importMatUse(100L, "sca", SCA);
        // A signum of 0 means no quantity at all was collected for 2002.
        assertEquals(0, sumOf(SCA, 2002L, "useqty").signum());
        // Only differences whose reason contains 已审核 are kept: both issues of the unaudited cost
        // object.
        assertEquals("PI-001,PI-002", MemoryStore.find("cad_colreport", Long.valueOf(result.get("colReportId")))
                .getDynamicObjectCollection("diffentry").stream().filter(diff -> diff.getString("reason").contains("已审核"))
                .map(diff -> diff.getString("billno")).sorted().collect(Collectors.joining(",")));
    }

    @Test
    void countsOnlyTheBillsSavedNotTheRowsRejected() throws IOException {
        // PI-005's row has no cost object: it is rejected, neither saved nor counted, on each run.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j6-matuse-rejected.json")), StandardCharsets.UTF_8));
        Map<String, String> result = importMatUse(100L, "sca", SCA);
        // Four saved plus the preloaded bill gives five; the rejected row is neither stored nor
        // counted.
        assertEquals("4", result.get("successQty"));
        assertEquals(5, MemoryStore.table(SCA).size());
        // The second run finds nothing new and rejects PI-005's row again without counting it.
        assertEquals("0", importMatUse(100L, "sca", SCA).get("successQty"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void serviceCostAllocatesCostRecordsUpdatesChangedAndDeletesUnauditedOnes() throws IOException {
        // Service-cost fixture: org 310, cost account 350, current period 202410.
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j6-matuse-eca.json")), StandardCharsets.UTF_8));
        Map<String, Object> costAccount = new HashMap<>(4);
        costAccount.put("org", 310L);
        costAccount.put("costaccountId", 350L);
        costAccount.put("currentperiodId", 202410L);
        costAccount.put("currencyId", 1L);
        // The same args array is passed to both calls, so the re-run below is identical.
        Object[] args = {310L, Collections.singletonList(costAccount), "progress-matuse", "eca", "aca_matalloc"};
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatUseService", "importMatUse", args);
        // CR-001 and CR-002 are new, 8503 is changed and 8504 is deleted.
        assertEquals("引入成功。新增2条。修改1条。删除1条。", result.get("msg"));
        // New rows of the custom and the service project cost center take their cost objects.
        assertEquals(2501L, billOf("aca_matalloc", "CR-001-1").getLong("costobject"));
        assertEquals(2502L, billOf("aca_matalloc", "CR-002-1").getLong("costobject"));
        // The changed source updates its bill in place.
        assertEquals(0, new BigDecimal("4").compareTo(MemoryStore.find("aca_matalloc", 8503L).getBigDecimal("qty")));
        // The bill whose source is no longer audited goes, with its carry bill that has no voucher.
        assertNull(MemoryStore.find("aca_matalloc", 8504L));
        assertNull(MemoryStore.find("eca_costcarrybill", 8604L));
        assertNotNull(MemoryStore.find("eca_costcarrybill", 8605L));
        // A re-run adds nothing.
        result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatUseService", "importMatUse", args);
        assertEquals("归集配置范围内所有单据已正常归集。", result.get("msg"));
        // Three bills remain: the two new ones and the updated 8503.
        assertEquals(3, MemoryStore.table("aca_matalloc").size());
    }

    @Test
    void updateChangesOnlyTheRowOfTheChangedSourceEntry() {
        importMatUse(100L, "sca", SCA);
        // The bill is taken from the table itself, and the new row is added to that object.
        DynamicObject changed = MemoryStore.table(SCA).get(billOf(SCA, "PI-002-1").getLong("id"));
        DynamicObject row = changed.getDynamicObjectCollection("entryentity").get(0);
        // A second row, of another source entry, ahead of the row of 50021.
        DynamicObject other = new DynamicObject(row.getDynamicObjectType());
        // The extra row copies cost object, material and profit center from the real row, but
        // belongs to source entry 59999 with quantity 5.
        for (String field : new String[] {"costobject", "material", "profitcenter"}) {
            other.set(field, row.get(field));
        }
        other.set("id", 777L);
        other.set("sourcebillentryid", 59999L);
        other.set("useqty", new BigDecimal("5"));
        // Inserted at index 0, ahead of the row of 50021, so an update that took the first row
        // would change the wrong one.
        changed.getDynamicObjectCollection("entryentity").add(0, other);
        DynamicObject issue = MemoryStore.table("im_mdc_mftproorder").get(5002L);
        issue.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal("9"));
        issue.set("auditdate", MemoryStore.find("im_mdc_mftproorder", 5003L).getDate("auditdate"));
        importMatUse(100L, "sca", SCA);
        // 50021 gets the new 9 while 59999 keeps its 5; sorting by entry id makes the row order
        // irrelevant.
        assertEquals("50021=9,59999=5", billOf(SCA, "PI-002-1").getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getLong("sourcebillentryid") + "=" + r.getBigDecimal("useqty").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.joining(",")));
    }
}
