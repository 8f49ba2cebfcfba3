/*
 * Saves the process-structure collection bills held in the process context, adds the number saved
 * to the context's success count and reports progress. A background parameter decides whether each
 * save goes through the validating save or directly through SaveServiceHelper. Up to 900 bills are
 * saved in one call; larger lists go in slices of 300.
 */
package kd.macc.cad.mservice.process;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * 保存归集到的车间工序结构单归集单
 */
public class ProcessSaveAction extends AbstractProcessAction {
    private static final Log logger = LogFactory.getLog(ProcessSaveAction.class);
    @Override
    protected void doExecute() {
        getProcessContext().getCollectReport().logReportDetail(
                ResManager.loadKDString("保存归集到的车间工序结构单归集单", "ProcessSaveAction_0", "macc-cad-mservice"));
        List<DynamicObject> processBills = getProcessContext().getProcessBills();

        refreshProgress(ResManager.loadKDString("保存归集的数据", "ProcessSaveAction_1", "macc-cad-mservice"), 1, 0, true);

        // 保存前校验控制
        boolean saveValidate = "1".equals(CadBgParamUtils.getCadBgParamForString("factImportSaveValid", "1"));

        int saveSize = processBills.size();
        int batchSize = 300;
        int successSize = 0;

        // Three batches' worth, 900 bills, is the limit for saving everything at once.
        if (saveSize <= batchSize * 3) {
            if (saveValidate) {
                successSize += save(processBills);
            } else {
                Object[] obj = SaveServiceHelper.save(processBills.toArray(new DynamicObject[0]));
                // A null result from the save helper counts as zero bills saved.
                successSize += obj == null ? 0 : obj.length;
            }
        } else {
            // For 1000 bills this gives 1000/300+1 = 4 slices: 0–300, 300–600, 600–900 and
            // 900–1000, because the last slice always ends at saveSize to take the remainder.
            int batchCount = saveSize / batchSize + 1;
            for (int i = 0; i < batchCount; i++) {
                int startCount = i * batchSize;
                int endCount = (i + 1) * batchSize;
                if (i == batchCount - 1) {
                    endCount = saveSize;
                }
                List<DynamicObject> batchBillList = processBills.subList(startCount, endCount);
                if (saveValidate) {
                    successSize += save(batchBillList);
                } else {
                    Object[] obj = SaveServiceHelper.save(batchBillList.toArray(new DynamicObject[0]));
                    successSize += obj == null ? 0 : obj.length;
                }
            }
        }
        // Adds to the count already in the context instead of replacing it.
        getProcessContext().setSuccessNum(getProcessContext().getSuccessNum() + successSize);
        logger.info("车间工序结构单归集单，归集成功个数{}", successSize);
        refreshProgress(ResManager.loadKDString("操作完成，归集结束", "ProcessSaveAction_2", "macc-cad-mservice"), -1, 0, false);
    }
}
