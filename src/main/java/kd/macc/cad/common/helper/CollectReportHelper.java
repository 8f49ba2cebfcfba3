/*
 * Reads one background parameter to decide whether collection runs skip their collect report; the
 * class holds no state.
 */
package kd.macc.cad.common.helper;

import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Whether collection runs keep a collect report.
 */
public class CollectReportHelper {

    private CollectReportHelper() {
    }

    /**
     * True when the background parameter disableCollectReport is "1": runs then keep no report
     * and let their failures reach the caller.
     */
    public static boolean disableCollectReport() {
        // The default "0" keeps the report when the parameter is missing; only the exact text "1"
        // disables it.
        return "1".equals(CadBgParamUtils.getCadBgParamForString("disableCollectReport", "0"));
    }
}
