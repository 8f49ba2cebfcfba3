/*
 * Holds one run's report, reasons and validation flag in a single object. The getters hand out the
 * live report and map, so callers change them in place.
 */
package kd.macc.cad.common.base;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.macc.cad.common.dto.CollectReport;

/**
 * Base of the contexts of collection runs: the run's collect report, the reasons source rows
 * were not collected (keyed "billno@seq@billtype", which the diff actions turn into report
 * diffs), and whether the run failed on data validation.
 */
public class CollectReportContext {

    /**
     * Not final but has no setter, so every caller of this context shares the report created here.
     */
    private CollectReport collectReport = new CollectReport();

    /**
     * A LinkedHashMap: reasons come out in the order rows first failed, and replacing a reason
     * keeps the row's place.
     */
    private final Map<String, String> errorInfMap = new LinkedHashMap<>(16);

    private boolean validate;

    public CollectReport getCollectReport() {
        return collectReport;
    }

    /** Records why a source row was not collected; a later reason for the same row replaces the earlier one. */
    public void logErrorMsg(String billNoKey, String reason) {
        errorInfMap.put(billNoKey, reason);
    }

    public Map<String, String> getErrorInfMap() {
        return errorInfMap;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }
}
