/*
 * Turns the recorded material-usage errors into collection difference entries, adds cost-center
 * differences, and saves the collection report. Nothing runs when collect reports are disabled.
 * Each error key has the form "billNo@seq@sourceBillType". Its value becomes the reason, and a
 * matching key in the suggestion map gives the suggestion. The report is marked as an error only
 * when the diff list ends up non-empty, and is saved in either case.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.numcheck.CollNumCheckHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 检查材料耗用归集差异
 */
public class EcaMatDiffAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(EcaMatDiffAction.class);

    @Override
    protected void doExecute() {
        if (CollectReportHelper.disableCollectReport()) {
            return;
        }
        MatUseContext matUseContext = getMatUseContext();
        CollectReport collectReport = getMatUseContext().getCollectReport();
        matUseContext.getCollectReport().logReportDetail(ResManager.loadKDString("检查材料耗用归集差异", "EcaMatDiffAction_0", "macc-cad-mservice", new Object[0]));

        Map<String, String> billNoReasonMap = matUseContext.getErrorInfMap();
        Map<String, String> billNoSuggestMap = matUseContext.getBillNoSuggestMap();
        List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
        for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
            String key = billNoReason.getKey();
            // The key needs at least three "@"-separated parts, because split[1] and split[2] are
            // read directly.
            String[] split = key.split("@");
            String value = billNoReason.getValue();
            String billNo = split[0];
            int seqInt = Integer.parseInt(CadEmptyUtils.isEmpty(split[1]) ? "0" : split[1]);
            try {
                // A trailing "-N" on the bill number replaces the seq from the key. Example:
                // "AB-0001-3" becomes bill "AB-0001" with seq 3. Parse failures are only logged,
                // and the entry is still turned into a diff.
                int lastIndex = billNo.lastIndexOf("-");
                String seq = billNo.substring(lastIndex + 1);
                seqInt = Integer.parseInt(seq);
                billNo = billNo.substring(0, lastIndex);
            } catch (Exception e) {
                logger.error("deal billno error -> {}, {}", billNo, e.getMessage());
            }

            CollectDiff collectDiff = new CollectDiff(billNo, seqInt, split[2], value);
            collectDiff.setSrcbillType(split[2]);
            if (value.length() > 0) {
                collectDiff.setReason(value);
            }
            // The suggestion is looked up with the full unsplit key, the same key used for the
            // reason.
            collectDiff.setSuggest(billNoSuggestMap.get(key));
            diffs.add(collectDiff);
        }

        // This runs before the size check, so anything the helper puts into the list is also
        // reported, counted and flags the error.
        getDiffReason(collectReport.getDateRange(), diffs);
        if (diffs.size() > 0) {
            matUseContext.getCollectReport().getCollectDiffs().addAll(diffs);
            matUseContext.getCollectReport().setError(true);
        }
        refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "EcaMatDiffAction_1","macc-cad-mservice",  new Object[0]), -1, 0, false);
        String desc = ResManager.loadKDString("共有差异数据%s条。","EcaMatDiffAction_2","macc-cad-mservice",  new Object[0]);
        matUseContext.getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
        // The report is saved whether or not any differences were found.
        SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.FALSE)});
    }

    private void getDiffReason(String daterange, List<CollectDiff> diffs) {
        Long accountOrgId = getMatUseContext().getMatUseArgs().getAcctOrgId();
        String appNum = getMatUseContext().getMatUseArgs().getAppNum();
        List<Long> costCenterIds = getMatUseContext().getMatUseArgs().getCostCenterIds();
        CollNumCheckHelper.getCostCenterDiff("F", daterange, accountOrgId, appNum, costCenterIds, diffs, null);
    }
}
