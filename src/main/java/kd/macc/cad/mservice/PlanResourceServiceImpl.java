/*
 * Imports plan resource data for one accounting org under an exclusive "plan-resource-import"
 * mutex keyed by that org. importPlanResource takes the lock, delegates to executeImport and
 * releases the lock in finally, turning lock conflicts and exceptions into a message map.
 * executeImport resolves manufacturing orgs and cost centers and narrows the centers to those the
 * current user may access. It then builds a PlanResourceContext and runs each IPlanResourceAction
 * in list order against that shared context. The returned map comes from PlanResourceResultBuilder
 * reading the context, whether or not the actions failed.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
import kd.macc.cad.mservice.api.PlanResourceService;
import kd.macc.cad.mservice.planresource.IPlanResourceAction;
import kd.macc.cad.mservice.planresource.PlanResourceArgs;
import kd.macc.cad.mservice.planresource.PlanResourceContext;
import kd.macc.cad.mservice.planresource.PlanResourceResultBuilder;

import org.apache.commons.lang3.StringUtils;

public class PlanResourceServiceImpl implements PlanResourceService {
    private static final Log logger = LogFactory.getLog(PlanResourceServiceImpl.class);

    public Map<String, String> importPlanResource(Long acctOrgId, Long costAccountId, Long planSchemeId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {
        // Starts true so finally releases the mutex; it turns false only when the lock is held
        // elsewhere, so this call does not release a lock it did not obtain.
        boolean isGetLock = true;
        // A null accounting org still locks, under the id "0", so null-org imports exclude one
        // another.
        String lockId = acctOrgId == null ? "0" : acctOrgId.toString();

        try {
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("plan-resource-import", lockId);
            // A non-empty message means another import holds the lock for this org; the caller
            // gets it under the key "error" and the progress entry is cleared.
            if (StringUtils.isNotEmpty(lockErr)) {
                isGetLock = false;
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("error", lockErr, errorMsgMap);
                ProgressHelper.clearProgressParam(progressId);
                return errorMsgMap;
            } else {
                return this.executeImport(acctOrgId, costAccountId, planSchemeId, costCenterIds, manuOrgIds, appNum, progressId);
            }
        } catch (Exception ex) {
            // Also reached when executeImport rethrows because the collect report is disabled; the
            // message is returned under the key "tip".
            logger.error("计划资源归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常：%s", "PlanResourceServiceImpl_4", "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("plan-resource-import", lockId);
            }

        }
    }
    private Map<String, String> executeImport(Long acctOrgId, Long costAccountId, Long planSchemeId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // An empty manufacturing org list is replaced by the user's permitted orgs for
        // cad_planresource only when multi-factory is enabled; otherwise it stays as given.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, "cad_planresource", appNum);
        }

        // With no cost centers given, they default to the centers of the resolved manufacturing
        // orgs under multi-factory, or to all centers of the accounting org otherwise.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }

        // The current user's data rules filter the chosen centers, and only the survivors go into
        // the arguments the actions read.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), "cad_planresource", appNum);
        PlanResourceArgs resourceUseArgs = new PlanResourceArgs();
        resourceUseArgs.setProgressId(progressId);
        resourceUseArgs.setAcctOrgId(acctOrgId);
        resourceUseArgs.setCostAccountId(costAccountId);
        resourceUseArgs.setAppNum(appNum);
        resourceUseArgs.setCostCenterIds(enableCostCenters);
        resourceUseArgs.setManuOrgs(manuOrgIds);
        resourceUseArgs.setPlanSchemeId(planSchemeId);
        // The plan scheme is loaded only to copy its number into the arguments.
        DynamicObject planScheme = BusinessDataServiceHelper.loadSingle(planSchemeId, "cad_planscheme");
        resourceUseArgs.setPlanSchemeNumber(planScheme.getString("number"));
        PlanResourceContext planResourceContext = new PlanResourceContext();
        planResourceContext.setPlanResourceArgs(resourceUseArgs);
        // Base information is written to the collect report before any action runs.
        planResourceContext.getCollectReport().logBaseInfo(acctOrgId, costAccountId, CollectObjectEnum.PLAN_RESOURCE, appNum);
        long time = System.currentTimeMillis();
        Boolean startCollConfigScheme = ImportServiceHelper.isStartCollConfigScheme();
        // The action list depends on appNum and on whether the collection config scheme is
        // switched on.
        List<IPlanResourceAction> planResourceActions = IPlanResourceAction.initialize(appNum, startCollConfigScheme);

        try {
            // Actions share one context, so later actions see what earlier ones stored; the first
            // exception skips all following actions.
            for (IPlanResourceAction planResourceAction : planResourceActions) {
                long actionTime = System.currentTimeMillis();
                planResourceAction.setContext(planResourceContext);
                planResourceAction.execute();
                logger.info("计划资源归集引入-action{},耗时：{}ms", planResourceAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            logger.error("计划资源归集发生异常。", e);
            // With the collect report disabled the exception propagates to importPlanResource,
            // which returns it as a tip.
            if (CollectReportHelper.disableCollectReport()) {
                throw e;
            }

            String message = e.getMessage();
            // A validation failure is recorded as a tip with a check description and a FAILURE
            // status, and the report is saved; any other error is logged on the report as an
            // internal system error.
            if (planResourceContext.isValidate()) {
                planResourceContext.getCollectReport().logTip(ResManager.loadKDString("提示", "PlanResourceServiceImpl_2", "macc-cad-mservice", new Object[0]), message);
                planResourceContext.getCollectReport().logCheckDesc(ResManager.loadKDString("数据校验发现错误", "PlanResourceServiceImpl_3", "macc-cad-mservice", new Object[0]));
                planResourceContext.getCollectReport().setError(true);
                planResourceContext.getCollectReport().logStatusChange(CollectStatus.FAILURE, ResManager.loadKDString("提示", "PlanResourceServiceImpl_2", "macc-cad-mservice", new Object[0]));
                SaveServiceHelper.save(new DynamicObject[]{planResourceContext.getCollectReport().transfer2Dynamic()});
            } else {
                String errorMsg = ResManager.loadKDString("内部系统错误", "PlanResourceServiceImpl_0", "macc-cad-mservice", new Object[0]);
                planResourceContext.getCollectReport().logError(e, errorMsg);
            }

            // Progress is cleared on every handled failure before the result is built.
            ProgressHelper.clearProgressParam(progressId);
        } finally {
            logger.info("计划资源归集引入耗时：{}ms", System.currentTimeMillis() - time);
        }

        // Built from the context even after a failure, so the caller sees whatever the report
        // recorded.
        PlanResourceResultBuilder resultBuilder = new PlanResourceResultBuilder(planResourceContext);
        return resultBuilder.buildResult();
    }

}
