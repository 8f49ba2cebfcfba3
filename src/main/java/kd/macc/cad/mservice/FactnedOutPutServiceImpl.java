/*
 * Runs the completed-output collection for one accounting organization under an exclusive mutex
 * and returns a message map built from the collection context. importCompletion takes the lock and
 * wraps executeImport. executeImport resolves the manufacturing orgs and cost centers, filters
 * them by the user's data rule, packs them into CompletionArgs inside a CompletionContext, and
 * runs each ICompletionAction in order against that shared context. Action failures are written to
 * the context's collect report; if that report is disabled, they reach importCompletion and come
 * back as a "tip" message.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.FactnedOutputService;
import kd.macc.cad.mservice.factedoutput.CompletionArgs;
import kd.macc.cad.mservice.factedoutput.CompletionContext;
import kd.macc.cad.mservice.factedoutput.CompletionResultBuilder;
import kd.macc.cad.mservice.factedoutput.ICompletionAction;

import org.apache.commons.lang3.StringUtils;

/**
 * 完工产量归集
 */
public class FactnedOutPutServiceImpl implements FactnedOutputService {

    private static final Log logger = LogFactory.getLog(FactnedOutPutServiceImpl.class);

    /**
     * The returned map holds a "mutex" entry when the lock is held elsewhere, a "tip" entry when
     * an exception escapes executeImport, and otherwise whatever CompletionResultBuilder produces.
     * A null org locks on "0", so all null-org calls share one lock.
     */
    @Override
    public Map<String, String> importCompletion(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, Long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {
        // Starts as true so the finally block releases the mutex on every path except the one
        // where the mutex call returned an error, since that run never acquired it.
        boolean isGetLock = true;
        String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
        try {
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("fact-import", lockId);
            if (StringUtils.isNotEmpty(lockErr)) {
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("mutex", lockErr, errorMsgMap);
                isGetLock = false;
                ProgressHelper.showError(progressId, lockErr);
                return errorMsgMap;
            }
            return this.executeImport(collectParamMap,
                    mftOrderEntryIds,
                    acctOrgId,
                    costAccountId,
                    costCenterIds,
                    manuOrgIds,
                    appNum,
                    progressId);
        } catch (Exception ex) {
            // Reached when executeImport rethrows because the collect report is disabled, or when
            // setup throws. The progress parameters are then cleared.
            logger.error("完工产量归集异常。", ex);
            final Map<String, String> errorMsgMap = new HashMap<>(3);
            final String errorMsg = String.format(ResManager.loadKDString("导入存在异常：%s", "FactnedOutPutServiceImpl_4", "macc-cad-mservice"), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("fact-import", lockId);
            }
        }
    }

    /**
     * The builder's result is returned even after an action failed, because the catch records the
     * failure in the context instead of throwing, unless the collect report is disabled.
     */
    private Map<String, String> executeImport(Map<String, Object> collectParamMap,
                                              List<Long> mftOrderEntryIds,
                                              Long acctOrgId,
                                              Long costAccountId,
                                              List<Long> costCenterIds,
                                              List<Long> manuOrgIds,
                                              String appNum,
                                              String progressId) {
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // Only in multi-factory mode is an empty manufacturing-org list replaced by the orgs the
        // user has permission on for this bill; otherwise it stays as passed.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, "cad_factnedoutputbill", appNum);
        }
        // An empty cost-center list means all of them: the centers under the resolved
        // manufacturing orgs in multi-factory mode, or else every center of the accounting org.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }
        // CompletionArgs receives only the centers the current user's data rule allows, with
        // duplicates dropped by the set. A non-numeric user id throws NumberFormatException, which
        // importCompletion catches.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()),
                Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), "cad_factnedoutputbill", appNum);
        CompletionArgs completionArgs = new CompletionArgs();
        completionArgs.setProgressId(progressId);
        completionArgs.setMftOrderEntryIds(mftOrderEntryIds);
        completionArgs.setCollectParamMap(collectParamMap);
        completionArgs.setAcctOrgId(acctOrgId);
        completionArgs.setCostCenterIds(enableCostCenters);
        completionArgs.setManuOrgs(manuOrgIds);
        completionArgs.setAppNum(appNum);
        completionArgs.setCostAccountId(costAccountId);
        CompletionContext completionContext = new CompletionContext();
        completionContext.setCompletionArgs(completionArgs);
        completionContext.getCollectReport().logBaseInfo(acctOrgId,
                costAccountId,
                CollectObjectEnum.FACTNED_OUT,
                appNum);
        long time = System.currentTimeMillis();
        // The action list depends on appNum. Every action shares one context, so later actions see
        // what earlier ones stored, and the first exception stops the rest.
        List<ICompletionAction> completionActions = ICompletionAction.initialize(appNum);
        try {
            for (ICompletionAction completionAction : completionActions) {
                long actionTime = System.currentTimeMillis();
                completionAction.setContext(completionContext);
                completionAction.execute();
                logger.info("完工产量归集-action{},耗时：{}ms", completionAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            logger.error("完工产量归集异常。", e);
            if (CollectReportHelper.disableCollectReport()) {
                // 归集报告关闭时直接抛出异常
                throw e;
            }
            String message = e.getMessage();
            // A validation failure is saved to the report directly as a tip with FAILURE status.
            // Any other exception is logged as an internal system error through logError.
            if (completionContext.isValidate()) {
                completionContext.getCollectReport().logTip(ResManager.loadKDString("提示", "FactnedOutPutServiceImpl_2", "macc-cad-mservice"), message);
                completionContext.getCollectReport().logCheckDesc(ResManager.loadKDString("数据校验发现错误。", "FactnedOutPutServiceImpl_3", "macc-cad-mservice"));
                completionContext.getCollectReport().setError(true);
                completionContext.getCollectReport().logStatusChange(CollectStatus.FAILURE, ResManager.loadKDString("提示", "FactnedOutPutServiceImpl_2", "macc-cad-mservice"));
                SaveServiceHelper.save(new DynamicObject[]{completionContext.getCollectReport().transfer2Dynamic()});
            } else {
                final String errorMsg = ResManager.loadKDString("内部系统错误", "FactnedOutPutServiceImpl_0", "macc-cad-mservice");
                completionContext.getCollectReport().logError(e, errorMsg);
            }
            ProgressHelper.clearProgressParam(progressId);
        } finally {
            logger.info("完工产量归集耗时：{}ms", System.currentTimeMillis() - time);
        }
        CompletionResultBuilder resultBuilder = new CompletionResultBuilder(completionContext);
        return resultBuilder.buildResult();
    }
}
