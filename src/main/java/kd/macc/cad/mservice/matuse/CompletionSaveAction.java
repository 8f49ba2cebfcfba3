/*
 * Saves every new bill gathered in the shared context for a material-use collection run, then
 * refreshes the cost centres of the multi-part cost objects recorded in the context and logs the
 * saved count on the collection report. The save runs in one new transaction, in batches of 300
 * when there are more than 900 bills. The progress count is advanced by one step before the save
 * and by one step after it. The report texts differ between the pct app and the others.
 */
package kd.macc.cad.mservice.matuse;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.macc.cad.common.helper.ProgressHelper;

public class CompletionSaveAction extends AbstractMatUseAction {
    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);
    @Override
    protected void doExecute() {
        final String appNum = getMatUseContext().getMatUseArgs().getAppNum();
        if ("pct".equals(appNum)) {
            getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的物料费用归集单。","CompletionSaveAction_15","macc-cad-mservice",new Object[0]));
        } else {
            getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的材料耗用归集单。","CompletionSaveAction_14","macc-cad-mservice",new Object[0]));
        }
        String progressId = getMatUseContext().getMatUseArgs().getProgressId();
        List<DynamicObject> matUseBills = getMatUseContext().getNewBillList();
        List<String> billNos = matUseBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("资源耗用量归集内部系统引入-引入的归集单编号：{}",billNos);
        // All batches share this one new transaction. On any exception the transaction is marked
        // for rollback, the message is shown on the progress record and the exception is rethrown.
        // The finally block calls commit and close on both paths.
        TXHandle txHandle = TX.requiresNew();
        try {
            refreshProgress(ResManager.loadKDString("保存归集的数据","CompletionSaveAction_4","macc-cad-mservice",new Object[0]), 1, 0, true);
            // Up to 900 bills go in a single save call.
            int saveSize = matUseBills.size();
            int batchSize = 300;
            // 批量保存
            if (saveSize <= batchSize*3) {
                SaveServiceHelper.save(matUseBills.toArray(new DynamicObject[0]));
            } else {
                // Take 1000 bills: 1000/300+1 = 4 batches, covering 0-300, 300-600, 600-900 and
                // 900-1000, since the last batch ends at the list size. With an exact multiple
                // such as 1200, the fifth batch is subList(1200, 1200), so an empty array is
                // saved.
                int batchCount = saveSize / batchSize + 1;
                for (int i = 0; i < batchCount; i++) {
                    int startCount = i * batchSize;
                    int endCount = (i+1) * batchSize;
                    if (i == batchCount-1) {
                        endCount = saveSize;
                    }
                    List<DynamicObject> batchBillList = matUseBills.subList(startCount, endCount);
                    SaveServiceHelper.save(batchBillList.toArray(new DynamicObject[0]));
                }
            }

            refreshProgress(ResManager.loadKDString("归集单保存成功。","CompletionSaveAction_26","macc-cad-mservice",new Object[0]), 1, 0, true);
        } catch (Exception e) {
            txHandle.markRollback();
            ProgressHelper.showError(progressId, e.getMessage());
            throw e;
        } finally {
            txHandle.commit();
            txHandle.close();
        }

        // 数据入库后，刷新多部件成本对象的成本中心
        MultiPartCcHelper.resolveMultipartCc(getMatUseContext().getCostObjCcSet());

        // This runs only after the transaction handle is closed; the logged count is the size of
        // the whole new bill list.
        if ("pct".equals(appNum)) {
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("%s条物料费用归集单保存成功。","CompletionSaveAction_33","macc-cad-mservice",new Object[0]), matUseBills.size()));
        } else {
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("%s条材料耗用归集单保存成功。","CompletionSaveAction_21","macc-cad-mservice",new Object[0]), matUseBills.size()));
        }
    }
}
