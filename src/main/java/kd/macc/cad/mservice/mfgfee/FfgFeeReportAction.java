/*
 * Makes sure the run has a report before any other step logs into it, and builds one only when the
 * context has none.
 */
package kd.macc.cad.mservice.mfgfee;

import java.util.Set;

import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 报告结果：the first step of a manufacturing fee collection gives the run the import report the
 * later steps log into (several of them write to it without looking). A report the caller handed
 * in ("collectReport") is used as it is, so the caller reads, and keeps, what the run logged over
 * one or more runs; without one the run gets its own, with the accounting org, the first cost
 * account and the app as its base info.
 */
public class FfgFeeReportAction extends AbstractMfgFeeAction {

    @Override
    protected void doExecute() {
        MfgFeeContext context = getMfgFeeContext();
        // A report already on the context is kept untouched, base info included.
        if (context.getReport() != null) {
            return;
        }
        MfgFeeArgs mfgFeeArgs = context.getMfgFeeArgs();
        Set<Long> costAccountIds = mfgFeeArgs.getCostAccountIds();
        // Only one cost account goes into the base info: the first one the set yields, or null for
        // a null or empty set.
        Long costAccountId = CadEmptyUtils.isEmpty(costAccountIds) ? null : costAccountIds.iterator().next();
        MfgFeeImportReport report = new MfgFeeImportReport();
        report.logBaseInfo(mfgFeeArgs.getAccountOrgId(), costAccountId, null, mfgFeeArgs.getAppNum());
        context.setReport(report);
    }
}
