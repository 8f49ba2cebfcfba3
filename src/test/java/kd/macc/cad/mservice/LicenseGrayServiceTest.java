/*
 * Runs the three licence gray-control upgrade hooks by name through Start.call. Each must return
 * an unsuccessful UpgradeResult whose error info mentions "refused"; a thrown exception fails the
 * test instead.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Start;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * The upgrade runner calls each licence gray-control hook; the licence server refuses, and
 * each hook hands the refusal back as an unsuccessful result instead of throwing.
 */
class LicenseGrayServiceTest {

    @Test
    void everyHookReportsTheRefusal() throws Exception {
        for (String hook : new String[]{"GroupCostLicenseGrayService", "PcaLicenseGrayService", "PctLicenseGrayService"}) {
            // The JSON array gives the hook its four string arguments in order. The hook name is
            // also the assertion message, so a failure names the hook.
            UpgradeResult result = (UpgradeResult) Start.call("kd.macc.cad.mservice." + hook + ".afterExecuteSqlWithResult",
                    JSON.parseArray("[\"1.0\", \"1\", \"cal\", \"upgrade.sql\"]"));
            assertFalse(result.isSuccess(), hook);
            assertTrue(result.getErrorInfo().contains("refused"), hook);
        }
    }
}
