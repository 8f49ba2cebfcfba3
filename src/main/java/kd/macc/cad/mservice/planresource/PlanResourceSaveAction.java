/*
 * Persists the plan resource bills that the transfer step queued in the shared context, and writes
 * the resulting counts back into the context for the summary line. Updates go straight to storage.
 * Additions run through the platform save operation so its validations apply, which lets each
 * refused addition be traced back to its source row.
 */
package kd.macc.cad.mservice.planresource;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.OperationResultHelper;

/**
 * 保存计划资源：changed records are updated in place, new ones go through the save operation of
 * the app; the records the operation refuses are reported and turn the report to error. The
 * counts are those written.
 */
public class PlanResourceSaveAction extends AbstractPlanResourceAction {

    @Override
    protected void doExecute() {
        PlanResourceContext context = getPlanResourceContext();
        List<DynamicObject> addBills = context.getAddBills();
        List<DynamicObject> updateBills = context.getUpdateBills();
        // When nothing is queued, the step writes no progress step and no summary line.
        if (addBills.isEmpty() && updateBills.isEmpty()) {
            return;
        }
        CollectReport report = context.getCollectReport();
        refreshProgress(ResManager.loadKDString("保存计划资源。", "PlanResourceSaveAction_0", "macc-cad-mservice"), 4, 5);
        report.logReportDetail(ResManager.loadKDString("保存计划资源。", "PlanResourceSaveAction_0", "macc-cad-mservice"));
        if (!updateBills.isEmpty()) {
            SaveServiceHelper.update(updateBills.toArray(new DynamicObject[0]));
            // The update count is the number of bills handed to the update.
            context.setUpdateNum(updateBills.size());
        }
        if (!addBills.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            // The save operation reads the run's app number from this option variable.
            operateOption.setVariableValue("currbizappid", context.getPlanResourceArgs().getAppNum());
            OperationResult operateResult = OperationServiceHelper.executeOperate("save", PlanResourceTransferAction.ENTITY,
                    addBills.toArray(new DynamicObject[0]), operateOption);
            if (!operateResult.isSuccess()) {
                // Error indexes are positions in the array passed to the save. That array was
                // built from addBills in order, so each index maps back to its bill and to the
                // source key billno@row@type.
                for (Integer index : operateResult.getValidateResult().getErrorDataIndexs()) {
                    DynamicObject bill = addBills.get(index);
                    context.logErrorMsg(bill.getString("srcbillnumber") + "@" + bill.getString("srcbillrow") + "@" + bill.getString("srcbilltype"),
                            ResManager.loadKDString("生成计划资源失败。", "PlanResourceSaveAction_1", "macc-cad-mservice"));
                }
                report.setError(true);
                report.logTip(ResManager.loadKDString("数据保存发现异常。", "PlanResourceSaveAction_2", "macc-cad-mservice"),
                        OperationResultHelper.errorMsgHandle(operateResult));
            }
            // Only saved primary keys are counted, so 5 bills with 2 refused give an add count of
            // 3, even when the operation as a whole reports failure.
            context.setAddNum(operateResult.getSuccessPkIds().size());
        }
        report.logCheckDesc(String.format(ResManager.loadKDString("新增%1$s条，修改%2$s条。", "PlanResourceSaveAction_3", "macc-cad-mservice"),
                context.getAddNum(), context.getUpdateNum()));
    }
}
