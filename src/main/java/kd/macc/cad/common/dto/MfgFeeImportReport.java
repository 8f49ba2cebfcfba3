/*
 * Adds two collections that an import run fills as it goes to a CollectReport: failure reasons per
 * source row, and the distinct collection ranges, where duplicates collapse by MfgFeeReportConfig
 * equality. Both getters return the live collections rather than copies, so a caller that adds to
 * them changes the report itself.
 */
package kd.macc.cad.common.dto;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The collect report of a manufacturing-fee import, which the caller may hand in to read what the
 * run logged: a collect report that also keeps the reasons by source row
 * ("billno@seq@billtype") and the collection ranges it went through.
 */
public class MfgFeeImportReport extends CollectReport {

    /**
     * A LinkedHashMap, so reasons are read back in the order rows were first logged; a replaced
     * reason keeps its row's first position.
     */
    private final Map<String, String> billNoReasonMap = new LinkedHashMap<>(16);
    private final Set<MfgFeeReportConfig> mfgFeeReportConfigSet = new HashSet<>(10);

    /** Records why a source row was not collected; a later reason for the same row replaces the earlier one. */
    public void logErrorMsg(String billNoKey, String reason) {
        billNoReasonMap.put(billNoKey, reason);
    }

    public Map<String, String> getBillNoReasonMap() {
        return billNoReasonMap;
    }

    public Set<MfgFeeReportConfig> getMfgFeeReportConfigSet() {
        return mfgFeeReportConfigSet;
    }

    public boolean getError() {
        return isError();
    }
}
