/*
 * Imports custom cost driver values for one org under an exclusive mutex keyed by that org. It
 * resolves production orgs and cost centers, narrows the cost centers by the user's data rule on
 * "sca_diycostdriver", and runs the actions from IDiyCostDriverAction.initialize in order inside
 * one transaction over a shared context. The result is built from that context. A failure in any
 * action marks the transaction for rollback and is rethrown, and importDiyCostDriver turns it into
 * a "tip" message.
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
import kd.macc.cad.mservice.api.DiyCostDriverService;
import kd.macc.cad.mservice.diycostdriver.DiyCostDriverArgs;
import kd.macc.cad.mservice.diycostdriver.DiyCostDriverContext;
import kd.macc.cad.mservice.diycostdriver.DiyCostDriverResultBuilder;
import kd.macc.cad.mservice.diycostdriver.IDiyCostDriverAction;

import org.apache.commons.lang3.StringUtils;

public class DiyCostDriverServiceImpl implements DiyCostDriverService {

    private final static Log logger = LogFactory.getLog(DiyCostDriverServiceImpl.class);

    public Map<String, String> importDiyCostDriver(Long orgId, Long costAccountId, List<Long> costCenters, List<Long> manuOrgIds, String appNum, String progressId, String entityType) {
        boolean isGetLock = true;
        // A null org maps to lock id "0", which shares the lock with every other call made without
        // an org.
        String lockId = orgId == null ? "0" : String.valueOf(orgId);
        try {
            // 申请互斥锁
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("diycostdriver-import", lockId);
            if (StringUtils.isNotEmpty(lockErr)) {
                // Cleared so the finally block does not release another run's lock; this failure
                // is reported under the "error" key and the progress parameters are cleared.
                isGetLock = false;
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("error", lockErr, errorMsgMap);
                ProgressHelper.clearProgressParam(progressId);
                return errorMsgMap;
            } else {
                return executeImport(orgId, costAccountId, costCenters, manuOrgIds, appNum, progressId, entityType);
            }
        } catch (Exception ex) {
            // Reached by the exception that executeImport rethrows after marking the transaction
            // for rollback.
            logger.error("自定义成本动因数值归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常：%s", "DiyCostDriverServiceImpl_0", "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("diycostdriver-import", lockId);
            }
        }
    }

    /**
     * There is no empty-cost-center check here, so the resolved list goes straight to the
     * data-rule filter. entityType only drives the production org permission lookup.
     */
    private Map<String, String> executeImport(Long acctOrgId, Long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId, String entityType) {
        // 是否启用多工厂
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // 用户当前核算组织有个人权限的生产组织
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            // Only filled when none were passed and the org has multiple factories enabled.
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, entityType, appNum);
        }

        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            //如果按核算组织启用多工厂则取生产组织对应的成本中心
            if (isEnableMultiFactory) {
                // With multiple factories, cost centers come from the production orgs; otherwise
                // every cost center of the org is used.
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }

        }

        // 获取当前用户有数据权限的成本中心
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()),
                Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), "sca_diycostdriver", appNum);
        DiyCostDriverArgs diyCostDriverArgs = new DiyCostDriverArgs();
        diyCostDriverArgs.setProgressId(progressId);
        diyCostDriverArgs.setAcctOrgId(acctOrgId);
        diyCostDriverArgs.setCostAccountId(costAccountId);
        // Stores the data-rule-filtered centers, not the list resolved above.
        diyCostDriverArgs.setCostCenterIds(enableCostCenters);
        diyCostDriverArgs.setManuOrgs(manuOrgIds);
        diyCostDriverArgs.setAppNum(appNum);

        DiyCostDriverContext diyCostDriverContext = new DiyCostDriverContext();
        diyCostDriverContext.setDiyCostDriverArgs(diyCostDriverArgs);
        long time = System.currentTimeMillis();
        List<IDiyCostDriverAction> diyCostDriverActions = IDiyCostDriverAction.initialize(appNum);
        // All actions run inside this one transaction handle, so their writes are rolled back
        // together.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Actions share one context and run in the order initialize returns them; each
                // action's time is logged.
                for (IDiyCostDriverAction diyCostDriverAction : diyCostDriverActions) {
                    long actionTime = System.currentTimeMillis();
                    diyCostDriverAction.setContext(diyCostDriverContext);
                    diyCostDriverAction.execute();
                    logger.info("自定义成本动因数值归集-action{},耗时：{}ms", diyCostDriverAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
                }
            } catch (Exception e) {
                // Marked before rethrowing, so closing the handle rolls back rather than commits.
                txHandle.markRollback();
                logger.error("自定义成本动因数值归集异常。", e);
                throw e;
            } finally {
                // Total time is logged on both success and failure.
                logger.info("自定义成本动因数值归集耗时：{}ms", System.currentTimeMillis() - time);
            }
        }
        // Only reached when every action succeeded.
        return new DiyCostDriverResultBuilder(diyCostDriverContext).buildResult();
    }
}
