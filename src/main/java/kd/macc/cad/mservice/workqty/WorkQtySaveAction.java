/*
 * Persists the collected work-quantity bills held in the context. If there are none, it just
 * reports completion. If any bill has an empty cost driver, it records an error result and stops
 * without touching the database. Otherwise, inside one transaction, it deletes audited bills that
 * match the args scope and collection configs, then saves the new bills in batches. It records the
 * deleted and added counts on the context.
 */
package kd.macc.cad.mservice.workqty;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class WorkQtySaveAction extends AbstractWorkQtyAction {

    private static final Log logger = LogFactory.getLog(WorkQtySaveAction.class);

    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("作业数量保存中，请稍候。", "WorkQtySaveAction_0", "macc-cad-mservice"), 11, 14, false);
        List<DynamicObject> workQtyBills = this.getWorkQtyContext().getWorkQtyCollectBills();
        WorkQtyArgs workQtyArgs = this.getWorkQtyContext().getWorkQtyArgs();
        Set<Long> collectConfigIds = workQtyArgs.getCollectConfigIds();

        if (CadEmptyUtils.isEmpty(workQtyBills)) {
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "WorkQtySaveAction_1", "macc-cad-mservice"), -1, 0, false);
            return;
        }

        boolean isCostDriverEmpty = false;
        // The loop stops at the first bill with an empty cost driver, so no deletion or save
        // happens if even one bill fails this check.
        for (DynamicObject workBill : workQtyBills) {
            Object costDriver = workBill.get("costdriver");
            if (costDriver == null) {
                isCostDriverEmpty = true;
            } else if (costDriver instanceof Long && CadEmptyUtils.isEmpty(Long.valueOf(Long.parseLong(String.valueOf(costDriver))))) {
                isCostDriverEmpty = true;
            } else if (costDriver instanceof DynamicObject && CadEmptyUtils.isEmpty((DynamicObject) costDriver)) {
                isCostDriverEmpty = true;
            }

            if (isCostDriverEmpty) {
                // Failure is reported through the context's result map rather than an exception,
                // so the caller must check the type and msg entries.
                Map<String, String> resultInfo = this.getWorkQtyContext().getResultInfo();
                resultInfo.put("type", "error");
                resultInfo.put("msg", ResManager.loadKDString("引入失败，存在成本动因为空的单据。", "WorkQtySaveAction_3", "macc-cad-mservice"));
                refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "WorkQtySaveAction_1", "macc-cad-mservice"), -1, 0, false);
                return;
            }
        }

        logger.info("作业数量内部系统引入-引入的归集单数量：{}", workQtyBills.size());
        // The delete and every batch save share this transaction, so a failure in any batch also
        // undoes the deletion.
        TXHandle txHandle = TX.required();
        try {
            // 根据归集方案删除数据
            if (!CadEmptyUtils.isEmpty(collectConfigIds)) {
                QFilter qFilter = new QFilter("billstatus", "=", "C");
                qFilter.and("org", "=", workQtyArgs.getAcctOrgId());
                qFilter.and("costaccount", "=", workQtyArgs.getCostAccountId());
                qFilter.and("costcenter", "in", workQtyArgs.getCostCenterIds());
                qFilter.and("collconfig", "in", collectConfigIds);
                // The import time scope comes from system parameters for this organization,
                // account and app, applied to the bizdate field, so only bills inside that window
                // are removed.
                qFilter.and(SysParamHelper.getImportTimeScope(workQtyArgs.getAcctOrgId() , workQtyArgs.getCostAccountId(),  "bizdate" , workQtyArgs.getAppNum(),  null));
                int  deleteSize = DeleteServiceHelper.delete("sca_workqtycollec", qFilter.toArray());
                this.getWorkQtyContext().setDelNum(deleteSize);
            }

            int saveSize = workQtyBills.size();
            int batchSize = 300;
            // Up to 900 bills are saved in one call; above that they are split into batches of
            // 300.
            if (saveSize <= batchSize * 3) {
                this.save(workQtyBills, workQtyArgs.getAppNum());
            } else {
                // For example, 1000 bills give 1000 / 300 + 1 = 4 batches: 0-300, 300-600,
                // 600-900, and a last batch that is stretched to end at 1000.
                int batchCount = saveSize / batchSize + 1;
                for (int i = 0; i < batchCount; i++) {
                    int startCount = i * batchSize;
                    int endCount = (i + 1) * batchSize;
                    if (i == batchCount - 1) {
                        endCount = saveSize;
                    }

                    // subList is a view of the context's list, so the list must not be changed
                    // while the batches are being saved.
                    List<DynamicObject> batchBillList = workQtyBills.subList(startCount, endCount);
                    this.save(batchBillList, workQtyArgs.getAppNum());
                }
            }
        } catch (Exception e) {
            // The exception is rethrown after the rollback is marked, so the caller still sees the
            // failure and addNum is never set.
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        // The added count is the total number of bills, set only after the transaction has closed
        // without an exception.
        this.getWorkQtyContext().setAddNum(workQtyBills.size());
        refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "WorkQtySaveAction_1", "macc-cad-mservice"), -1, 0, false);
    }

    /**
     * Runs the platform save operation with the app number passed as the current business app id,
     * and converts a failed result into a KDBizException whose message is the formatted error
     * text, which aborts the enclosing transaction.
     */
    private void save(List<DynamicObject> workQtyBills , String appNum){
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", appNum);
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "sca_workqtycollec",
                workQtyBills.toArray(new DynamicObject[0]), operateOption);
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            logger.error("保存失败。" + errorInfo);
            throw new KDBizException(errorInfo);
        }
    }
}
