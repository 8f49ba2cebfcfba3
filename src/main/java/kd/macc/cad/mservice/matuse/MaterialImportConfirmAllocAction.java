/*
 * Confirms the bills created by the import and allocates the ones that need a cost driver.
 * Direct-use bills go straight onto the confirm list. Other bills that have a costdriver are
 * queued for allocation through a dispatched pct service, and the last queued bill supplies the
 * org, cost account and period for the whole batch. After allocation, the queued ids that now have
 * alloc status are read back from pct_matalloc and added to the confirm list. Confirmation then
 * runs in batches of 200, and the total number of confirmed ids is logged to the collect report.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * 物料费用引入分配与确认
 */
public class MaterialImportConfirmAllocAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(MaterialImportConfirmAllocAction.class);

    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("物料费用自动分配与确认",
                "MaterialImportConfirmAllocAction_0", "macc-cad-mservice"), 1, 0, true);
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("物料费用归集自动分配与确认。",
                "MaterialImportConfirmAllocAction_1", "macc-cad-mservice"));
        List<DynamicObject> bills = getMatUseContext().getNewBillList();
        List<Long> allocBills = new ArrayList<>(bills.size());
        List<Long> confirmBills = new ArrayList<>(bills.size());
        // Ends up as the last bill queued for allocation; its org, costaccount and period are used
        // for every queued bill.
        DynamicObject baseBill = null;
        for (DynamicObject bill : bills) {
            // 直接耗用的直接确认；其余存在成本动因的需要分配
            if (ScaAllocEnum.USETYPE_DRIECT.getValue().equals(bill.getString("usetype"))) {
                confirmBills.add(bill.getLong("id"));
                continue;
            }

            // A non-direct bill without a costdriver is neither allocated nor confirmed.
            if (bill.get("costdriver") == null) {
                continue;
            }
            baseBill = bill;
            allocBills.add(bill.getLong("id"));
        }
        if (baseBill != null) {
            Long orgId = baseBill.getLong("org");
            Long costaccountId = baseBill.getLong("costaccount");
            Long periodId = baseBill.getLong("period");

            // Allocation errors are only logged; the query below still runs, so only bills that
            // already carry alloc status get confirmed.
            try {
                Map<String, Object> params = new HashMap<>(2);
                String value = ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue();
                params.put("status", value);
                doAlloc(allocBills, orgId, costaccountId, periodId, params);
            } catch (Exception ex) {
                logger.error("分配出现异常", ex);
            }
            // The filter keeps only queued ids whose allocstatus is alloc, so bills the allocation
            // did not update stay unconfirmed.
            QFilter filter = new QFilter("id", "in", allocBills);
            filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            DataSet ds = QueryServiceHelper.queryDataSet("allocId", "pct_matalloc", "id",
                    filter.toArray(), null);

            for (Row row : ds) {
                confirmBills.add(row.getLong("id"));
            }
        }
        int confirmSize = 0;
        if (!confirmBills.isEmpty()) {
            // Batches of 200: for example, 450 ids give three operations of 200, 200 and 50.
            List<List<Long>> lists = Lists.partition(new ArrayList<>(confirmBills), 200);
            for (List<Long> list : lists) {
                OperationResult confirmResult = OperationServiceHelper.executeOperate("op_confirm", "pct_matalloc", list.toArray(new Long[0]), OperateOption.create());
                // Successful ids are counted even when the batch as a whole fails, so partly
                // confirmed batches still add to the total.
                confirmSize += confirmResult.getSuccessPkIds().size();
                if (!confirmResult.isSuccess()) {
                    logger.error("材料分配单确认失败：{}", confirmResult.getMessage());
                }
            }
        }

        getMatUseContext().getCollectReport().logCheckDesc(String.format(
                ResManager.loadKDString("%s条物料费用归集单确认成功。",
                        "MaterialImportConfirmAllocAction_2", "macc-cad-mservice"), confirmSize));
    }

    /**
     * 对引入的单据触发分配
     *
     * @param params 额外参数
     */
    public static void doAlloc(List<Long> toAllocBills, Long orgId, Long costAccountId, Long periodId,
                               Map<String, Object> params) {

        // Calls matAlloc on PctMatAllocService in the pct app through the dispatch service,
        // passing org, cost account, period, bill ids and params in that order.
        DispatchServiceHelper.invokeBizService("macc", "pct", "PctMatAllocService", "matAlloc",
                new Object[]{orgId, costAccountId, periodId, toAllocBills, params});

    }
}
