/*
 * Saves the custom cost-driver bills held in the shared action context and puts them into effect.
 * It runs inside one required transaction: if the org's effect-rule parameter is off and
 * collection configs are given, it first deletes earlier records for the same org, cost account,
 * cost centers, configs and book-date scope. It then saves and effects the new bills, in batches
 * of 300 once there are more than 900. Any exception rolls the whole transaction back. The deleted
 * and added counts are written back to the context, and progress messages mark the start and end.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.List;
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

/**
 * @Description 保存归集数据单据
 */
public class DiyCostDriverSaveAction extends AbstractDiyCostDriverAction{

    private static final Log logger = LogFactory.getLog(DiyCostDriverSaveAction.class);

    @Override
    protected void doExecute() {

        refreshProgress(ResManager.loadKDString("自定义成本动因数值已保存并生效中。", "DiyCostDriverSaveAction_0", "macc-cad-mservice", new Object[0]), 11, 14, false);

        List<DynamicObject> diyCostDriverBills = this.getDiyCostDriverContext().getDiyCostDriverBills();

        DiyCostDriverArgs diyCostDriverArgs = this.getDiyCostDriverContext().getDiyCostDriverArgs();

        Set<Long> collectConfigIds = diyCostDriverArgs.getCollectConfigIds();

        // With no bills the step reports completion and returns before any transaction is opened,
        // so neither the delete nor the add count is set.
        if(CadEmptyUtils.isEmpty(diyCostDriverBills)){
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "DiyCostDriverSaveAction_1", "macc-cad-mservice", new Object[0]), -1, 0, false);
            return;
        }

        logger.info("自定义成本动因内部系统引入-引入的归集单数量：{}", diyCostDriverBills.size());

        // Any exception from the delete or from either save operation marks the transaction for
        // rollback and is rethrown. The finally block closes the handle on both paths, so the
        // delete and all batches commit or fail together.
        TXHandle txHandle = TX.required();

        try {

            //‘账套参数设置.开启对应的时点生效规则’没有被选中
            if(!SysParamHelper.getEnableEffectByOrg(diyCostDriverArgs.getAcctOrgId(), diyCostDriverArgs.getAppNum(),
                    "sca_diycostdriver") && !CadEmptyUtils.isEmpty(collectConfigIds)){

                // 删除周期日期内的本次的归集数据
                QFilter qFilter = new QFilter("org", "=", diyCostDriverArgs.getAcctOrgId());
                qFilter.and("costaccount", "=", diyCostDriverArgs.getCostAccountId());
                qFilter.and("costcenter", "in", diyCostDriverArgs.getCostCenterIds());
                qFilter.and("collconfig", "in", collectConfigIds);
                qFilter.and(SysParamHelper.getImportTimeScope(diyCostDriverArgs.getAcctOrgId(), diyCostDriverArgs.getCostAccountId(),
                        "bookdate", diyCostDriverArgs.getAppNum(), null));

                // The number of deleted rows is stored as the context's delete count. This step
                // runs only in this branch, so with the effect rule on the count is left as it
                // was.
                int deleteSize = DeleteServiceHelper.delete("sca_diycostdriver", qFilter.toArray());

                this.getDiyCostDriverContext().setDelNum(deleteSize);
            }

            int saveSize = diyCostDriverBills.size();
            int batchSize = 300;
            // Up to 900 bills (three batches of 300) are saved in one call.
            if(saveSize <= batchSize * 3){
                save(diyCostDriverBills);
            }else{
                //大量数据分批保存
                int batchCount = saveSize / batchSize + 1;
                for (int i = 0; i < batchCount; i++) {
                    int startCount = i * batchSize;
                    int endCount = (i + 1) * batchSize;
                    if( i == batchCount - 1){
                        endCount = saveSize;
                    }

                    // subList returns a view over the original list, so each batch shares its
                    // elements with the context's bill list.
                    List<DynamicObject> batchBillList = diyCostDriverBills.subList(startCount, endCount);
                    save(batchBillList);
                }
            }
        }catch (Exception e){
            txHandle.markRollback();
            throw e;
        }finally {
            txHandle.close();
        }

        // This line is reached only if no exception was thrown. It records the full bill count,
        // not the number of batches.
        this.getDiyCostDriverContext().setAddNum(diyCostDriverBills.size());

        refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "DiyCostDriverSaveAction_1", "macc-cad-mservice", new Object[0]), -1, 0, false);

    }

    /**
     * Runs the platform "save" operation and then "effect" on the same bills, both with the app
     * number passed as "currbizappid". Either failure is logged and raised as a KDBizException,
     * which the caller's catch turns into a rollback.
     */
    private void save(List<DynamicObject> diyCostDriverBills){

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", getDiyCostDriverContext().getDiyCostDriverArgs().getAppNum());
        // 保存
        OperationResult operateResult =  OperationServiceHelper.executeOperate("save", "sca_diycostdriver"
                , diyCostDriverBills.toArray(new DynamicObject[0]), operateOption);

        if(!operateResult.isSuccess()){
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            logger.error("保存失败。" + errorInfo);
            throw new KDBizException(errorInfo);
        }

        // 生效
        OperationResult effectResult =  OperationServiceHelper.executeOperate("effect", "sca_diycostdriver"
                , diyCostDriverBills.toArray(new DynamicObject[0]), operateOption);

        if(!effectResult.isSuccess()){
            String errorInfo = OperationResultHelper.errorMsgHandle(effectResult);
            logger.error("生效失败。" + errorInfo);
            throw new KDBizException(errorInfo);
        }

    }

}
