/*
 * Finishes the collection run: unless the target entity is cad_planfeebill or no report is set, it
 * turns the report's bill-key-to-reason map into CollectDiff records, appends them to the report
 * and flags the report as an error when there are any. It then deletes the bill IDs queued in the
 * context and saves the queued bills through the "save" operation, both inside one transaction
 * scope, so a failed save also undoes the deletion. Up to 900 bills are saved in one call and
 * larger sets in slices of 300. The delete and add counts are then written back to the context.
 */
package kd.macc.cad.mservice.mfgfee;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 记录归集差异，删除旧的费用归集单并分批保存新的费用归集单
 */
public class CompletionSaveAction extends AbstractMfgFeeAction {
    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        MfgFeeImportReport report = getMfgFeeContext().getReport();
        // 校验归集差异（计划费用单除外）
        if (!"cad_planfeebill".equals(getMfgFeeContext().getTargetEntity())
                && report != null) {
            report.logReportDetail(ResManager.loadKDString("检查成本归集配置实际费用归集差异", "CompletionSaveAction_29", "macc-cad-mservice", new Object[0]));
            // 键为 单据编号@序号@单据类型，值为差异原因
            Map<String, String> billNoReasonMap = report.getBillNoReasonMap();
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
                String key = billNoReason.getKey();
                // The key must hold three @-separated parts: the number, the sequence and the bill
                // type. For "B01@2@T" that gives B01, sequence 2 and type T. A shorter key or a
                // non-numeric sequence throws here.
                String[] split = key.split("@");
                String value = billNoReason.getValue();
                CollectDiff collectDiff = new CollectDiff(split[0], Integer.parseInt(split[1]), split[2], value);
                collectDiff.setBillType(split[2]);
                // 存储差异原因
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                // 收集差异数据
                diffs.add(collectDiff);
            }
            // 存在差异数据
            if (diffs.size() > 0) {
                report.getCollectDiffs().addAll(diffs);
                report.setError(true);
            }
            // The count is logged even when it is zero, so the report records the check whenever
            // this branch ran.
            String desc = ResManager.loadKDString("共有差异数据%s条。", "CompletionSaveAction_30", "macc-cad-mservice", new Object[0]);
            report.logCheckDesc(String.format(desc, diffs.size()));

        }
        List<DynamicObject> mfgFeeBills = getMfgFeeContext().getMfgFeeBills();
        Set<Long> deleteBillIds = getMfgFeeContext().getDeleteMfgBillIds();
        TXHandle txHandle = TX.required();
        try {
            if(!CadEmptyUtils.isEmpty(deleteBillIds)){
                // 删除已存在费用归集单
                MainEntityType dt = EntityMetadataCache.getDataEntityType(getMfgFeeContext().getTargetEntity());
                DeleteServiceHelper.delete(dt,deleteBillIds.toArray());
                getMfgFeeContext().setDeleteNum(deleteBillIds.size());
            }
            // Returning here still closes the transaction in finally, but it skips the addNum
            // update below.
            if(CadEmptyUtils.isEmpty(mfgFeeBills))return;
            logger.info("制造费用归集内部系统引入-引入的归集单数量：{}", mfgFeeBills.size());
            int saveSize = mfgFeeBills.size();
            // 不超过三个批次（300 * 3）时一次保存
            int batchSize = 300;
            // 保存
            if (saveSize <= batchSize * 3) {
                save(mfgFeeBills, getMfgFeeContext().getMfgFeeArgs().getAppNum());
            } else {
                // 分批保存
                int batchCount = saveSize / 300 + 1;
                for (int i = 0; i < batchCount; i++) {
                    int startCount = i * 300;
                    int endCount = (i + 1) * 300;
                    if (i == batchCount - 1) {
                        endCount = saveSize;
                    }
                    // subList is a view over mfgFeeBills, so no bills are copied for each slice.
                    List<DynamicObject> billType = mfgFeeBills.subList(startCount, endCount);
                    // 保存
                    save(billType, getMfgFeeContext().getMfgFeeArgs().getAppNum());
                }
            }
        } catch (Exception e) {
            // Any failure marks the scope for rollback before rethrowing, including the
            // KDBizException thrown by save. This keeps the deletion and any slices already saved
            // from being committed.
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        // 生成单数量
        getMfgFeeContext().setAddNum(getMfgFeeContext().getAddNum() + mfgFeeBills.size());
    }

    /**
     * 保存
     *
     * @param mfgFeeBills
     */
    private void save(List<DynamicObject> mfgFeeBills,String appNum) {
        // Runs the platform "save" operation on the target entity and passes the app code as the
        // currbizappid variable. A failed result is turned into one message by
        // OperationResultHelper, logged and thrown as KDBizException. The catch in doExecute then
        // turns that exception into a rollback.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid",appNum);
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", getMfgFeeContext().getTargetEntity(), mfgFeeBills.toArray(new DynamicObject[0]), operateOption);
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            logger.error("保存失败。" + errorInfo);
            throw new KDBizException(errorInfo);
        }
    }

}
