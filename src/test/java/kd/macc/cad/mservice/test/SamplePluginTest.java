/*
 * Checks two extension samples. The cost recovery sample's hooks are observed through a
 * java.util.logging handler on the logger named after its class. The mat cost sample is called
 * both directly and through the host by name.
 */
package kd.macc.cad.mservice.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Start;
import kd.sdk.macc.cad.extpoint.IDealMatCostInfoAfterUpdate;
import kd.sdk.macc.sca.extpoint.ICostRecoveryCalcPlugin;

/** The host creates the extension samples and calls them through their extension points. */
class SamplePluginTest {

    @Test
    void costRecoveryHooksLogTheCalculation() {
        List<String> messages = new ArrayList<>();
        // getLogger returns the one logger kept under that name, so the handler sees what the
        // sample logs there.
        Logger logger = Logger.getLogger(SampleCostRecoveryCalcPlugin.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            ICostRecoveryCalcPlugin plugin = new SampleCostRecoveryCalcPlugin();
            plugin.costRecoveryCalcBefore("{\"period\":1}");
            plugin.costRecoveryCalcAfter("{\"period\":1}");
        } finally {
            // The handler is removed in finally, so it stops collecting after the test even if a
            // hook throws.
            logger.removeHandler(handler);
        }
        assertEquals(2, messages.size());
        // getMessage gives the raw message text, before any parameter formatting.
        assertTrue(messages.get(0).contains("costRecoveryCalcBefore, calcJson={\"period\":1}"));
        assertTrue(messages.get(1).contains("costRecoveryCalcAfter"));
    }

    @Test
    void matCostInfoHookAcceptsTheIds() throws Exception {
        IDealMatCostInfoAfterUpdate plugin = new SampleDealMatCostInfoAfterUpdatePlugin();
        assertTrue(plugin.dealMatCostInfoByIds(Arrays.asList(1L, 2L)));
        // The outer array is the argument list, and its one argument is the id list [1, 2].
        assertEquals(Boolean.TRUE, Start.call(
                "kd.macc.cad.mservice.test.SampleDealMatCostInfoAfterUpdatePlugin.dealMatCostInfoByIds", JSON.parseArray("[[1, 2]]")));
    }
}
