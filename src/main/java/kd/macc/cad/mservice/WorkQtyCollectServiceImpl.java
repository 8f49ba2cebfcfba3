/*
 * Imports work-quantity collection data for an accounting org while holding an exclusive
 * "work-import" mutex keyed by the org id. importWorkQtyCollect takes the lock and delegates to
 * executeImport. It turns a lock conflict or any exception into a message map and clears the
 * progress parameter. executeImport fills in production orgs and cost centers when none were
 * given, narrows the cost centers by data rules, and places the arguments in a WorkQtyContext. It
 * then runs the IWorkQtyAction steps in list order inside a new transaction, and the result map is
 * built from that shared context.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.WorkQtyCollectService;
import kd.macc.cad.mservice.workqty.IWorkQtyAction;
import kd.macc.cad.mservice.workqty.WorkQtyArgs;
import kd.macc.cad.mservice.workqty.WorkQtyContext;
import kd.macc.cad.mservice.workqty.WorkQtyResultBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 作业数量归集服务的实现
 */
public class WorkQtyCollectServiceImpl implements WorkQtyCollectService {

    private static final Log logger = LogFactory.getLog(WorkQtyCollectServiceImpl.class);

    /**
     * 作业数量归集单导入服务
     *
     * 入参：核算组织id
     * 出参：提示信息
     *
     * @param orgId   核算组织id
     */
    @Override
    public Map<String, String> importWorkQtyCollect(Long orgId, Long costAccountId, List<Long> costCenters, List<Long> manuOrgIds, String appNum, String progressId) {
        // isGetLock starts true and becomes false only when a lock error string comes back. If
        // checkAndRequireXMutex throws, the finally block still calls release.
        boolean isGetLock = true;
        // A null org id locks on "0", so every call without an org shares one lock.
        String lockId = orgId == null ? "0" : orgId.toString();
        try {
            // A non-empty string means the lock could not be taken. It is returned under the key
            // "error" and nothing is imported.
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("work-import", lockId);
            if (StringUtils.isNotEmpty(lockErr)) {
                isGetLock = false;
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("error", lockErr, errorMsgMap);
                ProgressHelper.clearProgressParam(progressId);
                return errorMsgMap;
            }
            // A normal return still passes through finally, which releases the lock.
            return executeImport(orgId, costAccountId, costCenters, manuOrgIds, appNum, progressId);
        } catch (Exception e) {
            logger.error("作业数量归集异常。", e);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            // The exception message is inserted into a localized text and returned under the key
            // "tip", unlike the "error" key used for lock failures.
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常：%s",
                    "WorkQtyCollectServiceImpl_0", "macc-cad-mservice", new Object[0]), e.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("work-import", lockId);
            }
        }
    }

    private Map<String, String> executeImport(Long acctOrgId, Long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        //未选生产组织,获取有权限的生产组织
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            // This runs only in multi-factory mode. Otherwise manuOrgIds stays as passed, possibly
            // null or empty.
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, "sca_workqtycollec", appNum);
        }
        //未选成本中心，将可导入的成本中心全部取出
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                // In multi-factory mode, cost centers come from the production orgs found above.
                // Otherwise all cost centers of the accounting org are used.
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }
        // 按单据使用的数据规则过滤成本中心
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()),
                Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), "sca_workqtycollec", appNum);
        // The actions receive the rule-filtered cost centers, not costCenterIds, so centers
        // outside the user's data rules are never imported.
        WorkQtyArgs workQtyArgs = new WorkQtyArgs();
        workQtyArgs.setProgressId(progressId);
        workQtyArgs.setAcctOrgId(acctOrgId);
        workQtyArgs.setCostCenterIds(enableCostCenters);
        workQtyArgs.setManuOrgs(manuOrgIds);
        workQtyArgs.setAppNum(appNum);
        workQtyArgs.setCostAccountId(costAccountId);
        WorkQtyContext workQtyContext = new WorkQtyContext();
        workQtyContext.setWorkQtyArgs(workQtyArgs);
        // 作业数量归集处理步骤
        long time = System.currentTimeMillis();
        // The list depends on appNum, and list order is execution order. Every action gets the
        // same context, so each step can read what earlier steps placed in it.
        List<IWorkQtyAction> workQtyActions = IWorkQtyAction.initialize(appNum);
        // 开启新事务执行各处理步骤
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (IWorkQtyAction workQtyAction : workQtyActions) {
                    long actionTime = System.currentTimeMillis();
                    workQtyAction.setContext(workQtyContext);
                    workQtyAction.execute();
                    logger.info("作业数量归集-action{},耗时：{}ms", workQtyAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
                }
            } catch (Exception e) {
                // The transaction is marked for rollback and the exception is rethrown, so
                // importWorkQtyCollect catches it and returns a "tip" message.
                txHandle.markRollback();
                logger.error("作业数量归集异常。", e);
                throw e;
            } finally {
                // The total time is logged on both success and failure.
                logger.info("作业数量归集耗时：{}ms", System.currentTimeMillis() - time);
            }
        }
        // The result is built after the transaction handle has closed, from whatever the actions
        // left in the context.
        return new WorkQtyResultBuilder(workQtyContext).buildResult();
    }

}
