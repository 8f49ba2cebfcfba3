/*
 * Closes a collection run. Unless the collect report is disabled, it turns each entry of the error
 * info map into a CollectDiff and adds the diffs to the report. If there is at least one diff, it
 * marks the report as failed. It then logs the diff count and saves the report in a new
 * transaction. In every case it finishes by refreshing progress to the completed message.
 */
package kd.macc.cad.mservice.groupcostaccount;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * 检查归集差异
 * 
 */
public class GroupCostAccountDiffAction extends AbstractGroupCostAccountAction {

    private final Log logger = LogFactory.getLog(GroupCostAccountDiffAction.class);

    @Override
    protected void doExecute() {
        if (!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = getGroupCostAccountContext().getCollectReport();
            collectReport.logReportDetail(
                ResManager.loadKDString("检查归集差异", "GroupCostAccountDiffAction_1", "macc-cad-mservice", new Object[0]));
            Map<String, String> billNoReasonMap = getGroupCostAccountContext().getErrorInfMap();
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            // CollectDiff 构造参数 第一个是源单单据编号， 第二个是行，第三个是源单单据类型
            for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
                String key = billNoReason.getKey();
                // Keys take the form billNo@row@billType, for example
                // "B1@1@cad_factnedoutputbill", which is the form the actual cost action writes. A
                // key with fewer than three parts, or with a row that is not a number, throws
                // here.
                String[] split = key.split("@");
                String value = billNoReason.getValue();
                CollectDiff collectDiff = new CollectDiff(split[0], Integer.parseInt(split[1]), split[2], value);// 单据编号-行号
                collectDiff.setSrcbillType(split[2]);// 单据类型
                // The reason is set again only when it is not empty, so an empty value adds
                // nothing beyond the constructor argument.
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                diffs.add(collectDiff);
            }
            // The error flag is set only when at least one diff exists, so an empty error map
            // leaves the report's error state untouched.
            if (diffs.size() > 0) {
                getGroupCostAccountContext().getCollectReport().getCollectDiffs().addAll(diffs);
                // 标记失败的源单
                getGroupCostAccountContext().getCollectReport().setError(true);
            }
            String desc = ResManager.loadKDString("共有差异数据%s条。", "GroupCostAccountDiffAction_2", "macc-cad-mservice", new Object[0]);
            collectReport.logCheckDesc(String.format(desc, diffs.size()));

            // requiresNew runs the report save in its own transaction, separate from any
            // transaction around the caller.
            try (TXHandle handle = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[] {collectReport.transfer2Dynamic(Boolean.FALSE)});
            }
        }

        // 刷新进度
        refreshProgress(
            ResManager.loadKDString("操作完成，归集结束。", "GroupCostAccountDiffAction_3", "macc-cad-mservice", new Object[0]),
            -1, 0, false);
    }
}
