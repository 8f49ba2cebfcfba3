/*
 * Imports planned output for one accounting org under an exclusive "plan-import" mutex keyed by
 * that org. importPlannedOut takes the lock, delegates to executeImport and releases an acquired
 * lock in finally, returning lock conflicts and exceptions as message maps. executeImport resolves
 * manufacturing orgs and cost centers and filters the centers by the current user's data rules. It
 * then builds a PlannedContext with the arguments and a profit-center flag, prepares
 * center-related data on the collect report, and runs each IPlannedAction in list order on that
 * shared context. PlannedResultBuilder builds the returned map from the context.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.PlannedOutputService;
import kd.macc.cad.mservice.plannedoutput.IPlannedAction;
import kd.macc.cad.mservice.plannedoutput.PlannedArgs;
import kd.macc.cad.mservice.plannedoutput.PlannedContext;
import kd.macc.cad.mservice.plannedoutput.PlannedResultBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * 计划产量
 */
public class PlannedOutputServiceImpl implements PlannedOutputService {
    private static final Log logger = LogFactory.getLog(PlannedOutputServiceImpl.class);

    public Map<String, String> importPlannedOut(Map<String, Object> collectParamMap, Long acctOrg, Long costAccount, List<Long> costCenters, List<Long> mftorderentryids, List<Long> manuOrgIds, String appNum, String progressId) {
        // Stays true unless the lock is held elsewhere, so finally releases only a lock this call
        // obtained.
        boolean isGetLock = true;
        // A null accounting org locks under the id "0", so all null-org imports exclude one
        // another.
        String lockId = acctOrg == null ? "0" : acctOrg.toString();

        try {
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("plan-import", lockId);
            // On a lock conflict the message goes under the key "mutex" and is shown as an error
            // on the progress entry instead of clearing it.
            if (StringUtils.isNotEmpty(lockErr)) {
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("mutex", lockErr, errorMsgMap);
                isGetLock = false;
                ProgressHelper.showError(progressId, lockErr);
                return errorMsgMap;
            } else {
                return this.executeImport(collectParamMap, acctOrg, costAccount, costCenters, mftorderentryids, manuOrgIds, appNum, progressId);
            }
        } catch (Exception ex) {
            // Also catches the exception rethrown from executeImport when the collect report is
            // disabled; the message is returned under the key "tip".
            logger.error("计划产量归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常：%s", "PlannedOutputServiceImpl_4", "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("plan-import", lockId);
            }

        }
    }

    private Map<String, String> executeImport(Map<String, Object> collectParamMap, Long acctOrg, Long costAccount, List<Long> costCenters, List<Long> mftorderentryids, List<Long> manuOrgIds, String appNum, String progressId) {
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg);
        // Empty manufacturing orgs are filled with the user's permitted orgs for
        // cad_plannedoutputbill only when multi-factory is enabled.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrg, "cad_plannedoutputbill", appNum);
        }

        // Without given cost centers, they default to the resolved manufacturing orgs' centers
        // under multi-factory, or to all centers of the accounting org otherwise.
        if (CadEmptyUtils.isEmpty(costCenters)) {
            if (isEnableMultiFactory) {
                costCenters = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrg, manuOrgIds, appNum));
            } else {
                costCenters = OrgHelper.getCostCentersByOrg(acctOrg);
            }
        }

        // The user's data rules narrow the centers passed to the actions; mftorderentryids and
        // collectParamMap go into the arguments unchanged.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(acctOrg), Sets.newHashSet(costCenters), "cad_plannedoutputbill", appNum);
        PlannedArgs plannedArgs = new PlannedArgs();
        plannedArgs.setProgressId(progressId);
        plannedArgs.setAccountOrgId(acctOrg);
        plannedArgs.setCostCenterIds(enableCostCenters);
        plannedArgs.setMftOrderEntryIds(mftorderentryids);
        plannedArgs.setCollectParamMap(collectParamMap);
        plannedArgs.setManuOrgs(manuOrgIds);
        plannedArgs.setAppNum(appNum);
        plannedArgs.setCostAccountId(costAccount);
        PlannedContext plannedContext = new PlannedContext();
        plannedContext.setPlannedArgs(plannedArgs);
        // Whether profit center calculation applies is fixed per accounting org before any action
        // runs.
        plannedContext.setProfitCenterCalc(ProfitCenterHelper.isEnableProfitCenter(acctOrg));
        plannedContext.getCollectReport().logBaseInfo(acctOrg, costAccount, CollectObjectEnum.PLAN_OUT, appNum);
        // Import date scope for the org, with 0L as the second argument; the three center lookups
        // below share it.
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(acctOrg, 0L, appNum);
        // The three lookups receive costCenters as resolved above, before data-rule filtering,
        // together with the collect report.
        CostCenterHelper.getWorkCenter(costCenters, importScopeDate, plannedContext.getCollectReport());
        CostCenterHelper.getAdminOrg(costCenters, importScopeDate, plannedContext.getCollectReport());
        CostCenterHelper.getBosOrgs(costCenters, importScopeDate, plannedContext.getCollectReport());
        long time = System.currentTimeMillis();
        // Here the action list depends only on appNum.
        List<IPlannedAction> plannedActions = IPlannedAction.initialize(appNum);

        try {
            // All actions share one context, so later actions see earlier results; the first
            // exception skips the rest.
            for (IPlannedAction plannedAction : plannedActions) {
                long actionTime = System.currentTimeMillis();
                plannedAction.setContext(plannedContext);
                plannedAction.execute();
                logger.info("计划产量归集-action：{},耗时：{}ms", plannedAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            logger.error("计划产量归集异常。", e);
            // With the collect report disabled the exception propagates to importPlannedOut.
            if (CollectReportHelper.disableCollectReport()) {
                throw e;
            }

            String message = e.getMessage();
            // A validation failure is saved to the report as a tip with a check description and
            // FAILURE status; other errors are logged on the report as internal system errors.
            if (plannedContext.isValidate()) {
                plannedContext.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedOutputServiceImpl_2", "macc-cad-mservice", new Object[0]), message);
                plannedContext.getCollectReport().logCheckDesc(ResManager.loadKDString("数据校验发现错误。", "PlannedOutputServiceImpl_3", "macc-cad-mservice", new Object[0]));
                plannedContext.getCollectReport().setError(true);
                plannedContext.getCollectReport().logStatusChange(CollectStatus.FAILURE, ResManager.loadKDString("提示", "PlannedOutputServiceImpl_2", "macc-cad-mservice", new Object[0]));
                SaveServiceHelper.save(new DynamicObject[]{plannedContext.getCollectReport().transfer2Dynamic()});
            } else {
                String errorMsg = ResManager.loadKDString("内部系统错误", "PlannedOutputServiceImpl_0", "macc-cad-mservice", new Object[0]);
                plannedContext.getCollectReport().logError(e, errorMsg);
            }

            // Progress is cleared after any handled failure.
            ProgressHelper.clearProgressParam(progressId);
        } finally {
            logger.info("计划产量归集耗时：{}ms", System.currentTimeMillis() - time);
        }

        // The result is built from the context even after a failure, so it reflects what the
        // report recorded.
        PlannedResultBuilder plannedResultBuilder = new PlannedResultBuilder(plannedContext);
        return plannedResultBuilder.buildResult();
    }
}
