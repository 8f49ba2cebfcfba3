/*
 * Runs the upgrade through the host's reflective entry point on a seeded in-memory store, then
 * checks the returned UpgradeResult and reads the role-permission and append tables.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * The upgrade step appends the import/export permission items: roles holding an entity's old
 * item get the new one, and the step ends successful with its completion log.
 */
class AppendImExportPermItemUpgradeServiceTest {

    @Test
    void appendsTheItemsThroughTheHostCall() throws Exception {
        // Cleared first so rows left by other tests cannot count toward the totals asserted below.
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j27-seed.json")), StandardCharsets.UTF_8));
        // The JSON array supplies the method's four string arguments in order, and the answer is
        // cast to UpgradeResult.
        UpgradeResult result = (UpgradeResult) Start.call(
                "kd.macc.cad.mservice.AppendImExportPermItemUpgradeService.afterExecuteSqlWithResult",
                JSON.parseArray("[\"1.0\", \"1\", \"cal\", \"upgrade.sql\"]"));
        assertTrue(result.isSuccess());
        assertEquals("追加“业务角色”的“导入”“导出”权限项-升级程序，升级执行完毕。", result.getLog());
        // Role 1 held cad_planfeebill's 47156aff000000ac and cad_costbom's 47150e89000000ac only.
        assertEquals(4, QueryServiceHelper.query("perm_roleperm", "id", new QFilter[]{new QFilter("role", "=", 1L)}).size());
        // The cad_costbom row shows a new item was given for an entity role 1 already held an item
        // of.
        assertTrue(QueryServiceHelper.exists("perm_roleperm", new QFilter[]{new QFilter("entity", "=", "cad_costbom")
                .and("permitem", "=", "4730fc9f000004ae")}));
        // perm_permitemappend records what was appended, checked here for an entity other than the
        // two role 1 held.
        assertTrue(QueryServiceHelper.exists("perm_permitemappend", new QFilter[]{new QFilter("entity", "=", "eca_init")
                .and("targetpermitem", "=", "4730fc9f000003ae")}));
    }
}
