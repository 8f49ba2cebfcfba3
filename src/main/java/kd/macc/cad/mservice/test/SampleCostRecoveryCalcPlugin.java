/*
 * Logs the calculation JSON before and after product cost recovery calculation through the two
 * extension-point callbacks, without changing the input or returning anything.
 */
package kd.macc.cad.mservice.test;

import java.util.logging.Logger;

import kd.sdk.macc.sca.extpoint.ICostRecoveryCalcPlugin;

/**
 * 产品成本恢复计算-插件样例
 */
public class SampleCostRecoveryCalcPlugin implements ICostRecoveryCalcPlugin {

    private static final Logger log = Logger.getLogger(SampleCostRecoveryCalcPlugin.class.getName());

    @Override
    public void costRecoveryCalcBefore(String calcJson) {

        // The JSON string is logged unchanged, so a null argument shows up as the text "null".
        log.info("[SampleCostRecoveryCalcPlugin] costRecoveryCalcBefore, calcJson=" + calcJson);
    }

    @Override
    public void costRecoveryCalcAfter(String calcJson) {

        log.info("[SampleCostRecoveryCalcPlugin] costRecoveryCalcAfter, calcJson=" + calcJson);
    }
}
