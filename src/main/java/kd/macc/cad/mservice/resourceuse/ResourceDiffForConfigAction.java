/*
 * When the collect report is not disabled, turns each entry of the context's error-info map into a
 * CollectDiff. It adds the cost-center differences found by CollNumCheckHelper and marks the
 * report as an error if any difference exists. It then logs the count and saves the report.
 */
package kd.macc.cad.mservice.resourceuse;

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
 * 资源耗用量归集获取差异信息
 *
 */
public class ResourceDiffForConfigAction extends AbstractResourceUseAction {

    private final Log logger = LogFactory.getLog(ResourceDiffForConfigAction.class);

    @Override
    protected void doExecute() {

        if (!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = getResourceUseContext().getCollectReport();

            getResourceUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查资源耗用量归集差异", "ResourceDiffForConfigAction_0", "macc-cad-mservice"));
            refreshProgress(ResManager.loadKDString("检查资源耗用量归集差异", "ResourceDiffForConfigAction_0", "macc-cad-mservice"), -1, 7, false);

            Map<String, String> billNoReasonMap = getResourceUseContext().getErrorInfMap();
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
                String key = billNoReason.getKey();
                // Each key must split into at least three parts on "@": bill number, a sequence
                // that becomes 0 when empty, and source bill type. For example, "B1@@T" gives
                // ("B1", 0, "T").
                String[] split = key.split("@");
                String value = billNoReason.getValue();

                CollectDiff collectDiff = new CollectDiff(
                        split[0],
                        CadEmptyUtils.isEmpty(split[1]) ? 0 : Integer.parseInt(split[1]),
                        split[2],
                        value
                );
                collectDiff.setSrcbillType(split[2]);
                // The value already goes to the constructor; it is set as the reason again only
                // when non-empty.
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                diffs.add(collectDiff);
            }

            //原因收集
            getDiffReason(collectReport.getDateRange(), diffs);

            // The count includes differences added by getDiffReason, so the report can be marked
            // as an error even when the error-info map is empty.
            if (diffs.size() > 0) {
                getResourceUseContext().getCollectReport().getCollectDiffs().addAll(diffs);
                getResourceUseContext().getCollectReport().setError(true);
            }

            String desc = ResManager.loadKDString("共有差异数据%s条。", "ResourceDiffForConfigAction_1", "macc-cad-mservice");
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));

            // The report is saved whether or not any difference was found.
            SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.FALSE)});
        }
    }

    /**
     * Adds the accounting org's cost-center differences for the report's date range, application
     * and requested cost centers to the same list.
     */
    private void getDiffReason(String daterange, List<CollectDiff> diffs) {
        Long accountOrgId = getResourceUseContext().getResourceUseArgs().getAcctOrgId();
        String appNum = getResourceUseContext().getResourceUseArgs().getAppNum();
        List<Long> costCenterIds = getResourceUseContext().getResourceUseArgs().getCostCenterIds();

        CollNumCheckHelper.getCostCenterDiff("D", daterange, accountOrgId, appNum, costCenterIds, diffs, null);
    }
}
