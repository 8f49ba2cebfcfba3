/*
 * Imports resource consumption data for an accounting org into pct_resourceuse or sca_resourceuse,
 * depending on appNum. importResourceUse guards the run with a "resource-import" mutex keyed by
 * the org and turns uncaught exceptions into a "tip" message. executeImport first fills in missing
 * manufacturing orgs and cost centers and filters the cost centers by data rule. It then builds
 * one ResourceUseArgs and ResourceUseContext, runs each IResourceUseAction in list order on that
 * shared context, and builds the result from it. On failure it logs to the context's collect
 * report and keeps going to the result, unless the collect report is disabled. In every case
 * recordBizMetrics sends timing and counts to business metrics.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.macc.cad.common.helper.MaccBizMetricsServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.ResourceUseService;
import kd.macc.cad.mservice.resourceuse.IResourceUseAction;
import kd.macc.cad.mservice.resourceuse.ResourceResultBuilder;
import kd.macc.cad.mservice.resourceuse.ResourceUseArgs;
import kd.macc.cad.mservice.resourceuse.ResourceUseContext;

import org.apache.commons.lang3.StringUtils;

public class ResourceUseServiceImpl implements ResourceUseService {

    private static final Log logger = LogFactory.getLog(ResourceUseServiceImpl.class);

    @Override
    public Map<String, String> importResourceUse(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, Long costAccountId,
                                                 List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {
        boolean isGetLock = true;
        // A null org maps to lock id "0", so all null-org imports share one lock.
        String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
        try{
            //1、 校验是否已加互斥锁，若加锁，则返回。
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("resource-import", lockId);
            // Unlike the process structure import, the helper's lock message is passed through
            // unchanged under the "error" key. Progress parameters are cleared rather than an
            // error being shown. isGetLock is cleared so the other holder's mutex is not released.
            if(StringUtils.isNotEmpty(lockErr)) {
                isGetLock = false;
                Map<String,String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("error", lockErr, errorMsgMap);
                ProgressHelper.clearProgressParam(progressId);
                return errorMsgMap;
            }
            // Exceptions that executeImport rethrows, which happens only when the collect report
            // is disabled, are caught below.
            return executeImport(collectParamMap, mftOrderEntryIds, acctOrgId, costAccountId, costCenterIds, manuOrgIds, appNum, progressId);
        }catch (Exception ex){
            logger.error("\u6750\u6599\u8017\u7528\u5f52\u96c6\u5f02\u5e38\u3002", ex);
            Map<String,String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("\u5bfc\u5165\u5b58\u5728\u5f02\u5e38\uff1a%s", "ResourceUseServiceImpl_4", "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally{
            // Released whenever this call acquired the mutex, including when executeImport threw.
            if(isGetLock){
                SimpleMutexHelper.releaseXMutex("resource-import", lockId);
            }
        }
    }




    private Map<String, String> executeImport(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, Long costAccountId,
                                              List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {
        // 1、是否启用多工厂
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // The entity id is used both for the permission lookup of manufacturing orgs and for the
        // data rule filter below. Any appNum other than "pct" selects sca_resourceuse.
        String entity = "pct".equals(appNum) ? "pct_resourceuse" : "sca_resourceuse";
        // 2、启用多工厂，生产组织为空，取当前单据权限下的生产组织。
        if(CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory){
            // Only in multi-factory mode, and only when the caller gave no manufacturing orgs, are
            // they taken from the user's permitted orgs under this accounting org. Otherwise
            // manuOrgIds is left as passed, possibly empty or null.
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, entity, appNum);
        }
        // 3、成本中心为空，取组织下的成本中心。
        if(CadEmptyUtils.isEmpty(costCenterIds)) {
            // In multi-factory mode the cost centers come from the resolved manufacturing orgs;
            // otherwise every cost center of the accounting org is used. This runs after the
            // manufacturing-org step, which it depends on.
            if(isEnableMultiFactory) {
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds,appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }
        // 4 、使用数据规则过滤成本中心
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()),
                Collections.singletonList(acctOrgId), costCenterIds == null ? new HashSet<>() : Sets.newHashSet(costCenterIds), entity, appNum);
        // The args carry the data-rule-filtered cost centers, not the raw list. A still-null cost
        // center list is turned into an empty set before filtering, so the filter is always
        // called.
        ResourceUseArgs resourceUseArgs = new ResourceUseArgs();
        resourceUseArgs.setProgressId(progressId);
        // 财务组织
        resourceUseArgs.setAcctOrgId(acctOrgId);
        // 应用编码
        resourceUseArgs.setAppNum(appNum);
        // 成本中心
        resourceUseArgs.setCostCenterIds(enableCostCenters);
        // 制造组织
        resourceUseArgs.setManuOrgs(manuOrgIds);
        // 生产订单
        resourceUseArgs.setMftOrderEntryIds(mftOrderEntryIds);
        //查询参数.
        resourceUseArgs.setCollectParamMap(collectParamMap);
        // 成本账簿
        resourceUseArgs.setCostAccountId(costAccountId);
        ResourceUseContext resourceUseContext = new ResourceUseContext();
        resourceUseContext.setResourceUseArgs(resourceUseArgs);
        // The profit-center flag is read once per import from the accounting org and kept on the
        // context for the actions.
        resourceUseContext.setProfitCenterCalc(ProfitCenterHelper.isEnableProfitCenter(acctOrgId));
        // Base info is logged on the collect report before any action runs, so a failure report
        // already carries org, cost account, object type and app.
        resourceUseContext.getCollectReport().logBaseInfo(acctOrgId, costAccountId, CollectObjectEnum.RESOURCE_USE, appNum);

        long time = System.currentTimeMillis();
        List<IResourceUseAction> resourceUseActions = IResourceUseAction.initialize(appNum);
        // "00" stays only if every action completes. The catch sets "02" when the context was in
        // validation at the time of failure, otherwise "01". The code is passed to
        // recordBizMetrics.
        String resultCode = "00";
        try {
            for (IResourceUseAction resourceUseAction : resourceUseActions) {
                long actionTime = System.currentTimeMillis();
                resourceUseAction.setContext(resourceUseContext);
                resourceUseAction.execute();
                logger.info("\u8d44\u6e90\u8017\u7528\u5f52\u96c6\u5f15\u5165-action{},\u8017\u65f6\uff1a{}ms", resourceUseAction.getClass().getSimpleName(), (System.currentTimeMillis()-actionTime));
            }
        }catch (Exception e){
            resultCode = resourceUseContext.isValidate() ? "02" : "01";
            logger.error("\u8d44\u6e90\u8017\u7528\u5f52\u96c6\u53d1\u751f\u5f02\u5e38\u3002",e);
            // When the collect report is disabled, the exception is rethrown. importResourceUse
            // then turns it into a "tip" message, while the finally block here still records
            // metrics.
            if(CollectReportHelper.disableCollectReport()){
                throw e;
            }
            String message = e.getMessage();
            // Validation failures get a tip, a check description, the error flag and a FAILURE
            // status change, and the report is saved immediately. Other failures only log the
            // exception with a localized message on the report.
            if(resourceUseContext.isValidate()){
                resourceUseContext.getCollectReport().logTip(ResManager.loadKDString("\u63d0\u793a", "ResourceUseServiceImpl_2", "macc-cad-mservice", new Object[0]), message);
                resourceUseContext.getCollectReport().logCheckDesc(ResManager.loadKDString("\u6570\u636e\u6821\u9a8c\u53d1\u73b0\u9519\u8bef\u3002", "ResourceUseServiceImpl_3", "macc-cad-mservice", new Object[0]));
                resourceUseContext.getCollectReport().setError(true);
                resourceUseContext.getCollectReport().logStatusChange(CollectStatus.FAILURE, ResManager.loadKDString("\u63d0\u793a", "ResourceUseServiceImpl_2", "macc-cad-mservice", new Object[0]));
                SaveServiceHelper.save(new DynamicObject[] {resourceUseContext.getCollectReport().transfer2Dynamic()});
            }else {
                String errorMsg = ResManager.loadKDString("\u5185\u90e8\u7cfb\u7edf\u9519\u8bef", "ResourceUseServiceImpl_0", "macc-cad-mservice", new Object[0]);
                resourceUseContext.getCollectReport().logError(e, errorMsg);
            }
            // After clearing progress, control falls through to the result builder, so the caller
            // gets a built result rather than the exception.
            ProgressHelper.clearProgressParam(progressId);
        }finally {
            logger.info("\u8d44\u6e90\u8017\u7528\u5f52\u96c6\u5f15\u5165\u8017\u65f6\uff1a{}ms", (System.currentTimeMillis()-time));
            // Recorded in finally with the elapsed milliseconds, so success, logged failure and
            // rethrow all produce one metrics entry.
            recordBizMetrics(acctOrgId, costAccountId, resourceUseContext, resultCode,
                    (System.currentTimeMillis() - time));
        }
        return new ResourceResultBuilder(resourceUseContext).buildResult();
    }

    /**
     * Never propagates an exception: any failure is only logged, so metrics cannot break an
     * import. An org or cost account missing from the cache contributes an empty name.
     */
    private void recordBizMetrics(Long orgId, Long costAccountId, ResourceUseContext resourceUseContext, String resultCode, long costTime){
        try {
            Map<String, String> commondata = new HashMap<>();
            String orgName = "";
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            if(orgDyn!= null){
                orgName = orgDyn.getString("name");
            }
            commondata.put("orgName", orgName);
            String costAccountName = "";
            DynamicObject costAccountDyn = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
            if(costAccountDyn!= null){
                costAccountName = costAccountDyn.getString("name");
            }

            commondata.put("costAccountName", costAccountName);
            commondata.put("resultCode", resultCode);
            // A null date range on the collect report is sent as an empty string.
            String dateRange = resourceUseContext.getCollectReport().getDateRange();
            commondata.put("dateRange", dateRange==null?"":dateRange);
            // billCount sums added, updated and deleted counts; for example 3 added, 2 updated and
            // 1 deleted gives "6". The same value is sent as dataCount.
            int billCount = resourceUseContext.getAddCount() +
                            resourceUseContext.getUpdateCount() +
                            resourceUseContext.getDelCount();
            commondata.put("billCount", String.valueOf(billCount));
            commondata.put("dataCount", String.valueOf(billCount));
            commondata.put("cost", String.valueOf(costTime));


            // appNum comes from the context's args, while the two entity ids passed are fixed
            // regardless of appNum. costTime is the elapsed milliseconds measured by
            // executeImport.
            MaccBizMetricsServiceHelper.record( resourceUseContext.getResourceUseArgs().getAppNum(),
                    "sca_resourceuse",
                    "cad_resourceuse",
                    new Date(), commondata, costTime);
        }catch (Exception e){
            logger.error("recordBizMetrics error", e);
        }


    }

}
