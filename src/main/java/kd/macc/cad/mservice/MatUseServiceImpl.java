/*
 * Imports material consumption for one accounting organization by filling a MatUseArgs, wrapping
 * it in a MatUseContext and running the action list from IMatUseAction.initialize(appNum) in
 * order. Every action works on that same context, and MatUseResultBuilder turns the context into
 * the returned message map. The first entry point takes per-cost-account rows. The second holds a
 * mutex per organization, resolves manufacturing organizations and cost centers, filters the
 * centers by data rule, and records business metrics. A failure goes into the context's collect
 * report, or is rethrown when CollectReportHelper.disableCollectReport() is true.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaccBizMetricsServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.MatUseService;
import kd.macc.cad.mservice.matuse.IMatUseAction;
import kd.macc.cad.mservice.matuse.MatUseArgs;
import kd.macc.cad.mservice.matuse.MatUseContext;
import kd.macc.cad.mservice.matuse.MatUseResultBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * 材料耗用引入的服务实现
 *
 */
public class MatUseServiceImpl implements MatUseService {

    private static final Log logger = LogFactory.getLog(MatUseServiceImpl.class);

    /**
     * 材料耗用分配引入。
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> orgCostAccountList, String progressId, String appNum, String entityId) {

        MatUseArgs matUseArgs = new MatUseArgs();
        matUseArgs.setProgressId(progressId);
        matUseArgs.setAcctOrgId(orgId);
        // Both maps are keyed by cost account id. A row enters a map only when its account id and
        // that value are both non-null, so a row with no period can still register its currency.
        Map<Long, Long> costAccountPeriodMap = new HashMap<>(2);
        Map<Long, Long> costAccountCurrencyMap = new HashMap<>(2);
        Long costAccount = 0L;
        for (Map<String, Object> orgCostAccount : orgCostAccountList) {
            Object costAccountId = orgCostAccount.get("costaccountId");
            Object periodId = orgCostAccount.get("currentperiodId");
            Object currencyId = orgCostAccount.get("currencyId");
            if (costAccountId != null && periodId != null) {
                costAccountPeriodMap.put(Long.valueOf(costAccountId.toString()), Long.valueOf(periodId.toString()));
            }
            if (costAccountId != null && currencyId != null) {
                costAccountCurrencyMap.put(Long.valueOf(costAccountId.toString()), Long.valueOf(currencyId.toString()));
            }
            // costAccount starts at 0 and is replaced only while CadEmptyUtils.isEmpty reports it
            // empty, so it keeps the account id of the first row that sets it.
            if (CadEmptyUtils.isEmpty(costAccount)) {
                costAccount = Long.parseLong(String.valueOf(costAccountId));
            }
        }
        matUseArgs.setCostAccountId(costAccount);
        matUseArgs.setCostAccountPeriodMap(costAccountPeriodMap);
        matUseArgs.setCostAccountCurrencyMap(costAccountCurrencyMap);
        Map<Long, List<Long>> acctOrgCostCentersMap = new HashMap<>(1);
        // An organization with no matching cost centers gets an empty acctOrgCostCentersMap, while
        // costCenterIds is still set to the empty list.
        List<Long> costCenterIds = getCostCenterByOrg(orgId);
        if (!costCenterIds.isEmpty()) {
            acctOrgCostCentersMap.put(orgId, costCenterIds);
        }
        matUseArgs.setAcctOrgCostCentersMap(acctOrgCostCentersMap);
        matUseArgs.setCostCenterIds(costCenterIds);
        matUseArgs.setOrgCostAccountList(orgCostAccountList);
        matUseArgs.setAppNum(appNum);
        matUseArgs.setEntityId(entityId);
        MatUseContext matUseContext = new MatUseContext();
        matUseContext.setMatUseArgs(matUseArgs);
        // 处理检查报告
        if ("eca".equals(appNum)) {
            matUseContext.getCollectReport().logBaseInfo(orgId, costAccount, CollectObjectEnum.MAT_ALLOC, appNum);
        } else {
            matUseContext.getCollectReport().logBaseInfo(orgId, costAccount, CollectObjectEnum.MAT_USE, appNum);
        }
        long time = System.currentTimeMillis();
        // 执行具体的引入动作，导入材料耗用
        List<IMatUseAction> iMatUseActions = IMatUseAction.initialize(appNum);
        try {
            for (IMatUseAction iMatUseAction : iMatUseActions) {
                long actionTime = System.currentTimeMillis();
                iMatUseAction.setContext(matUseContext);
                iMatUseAction.execute();
                logger.info("材料耗用分配引入-action：{},耗时：{}ms", iMatUseAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            logger.error("材料耗用分配异常。", e);
            if (CollectReportHelper.disableCollectReport()) {
                throw e;
            }
            String errorMsg = ResManager.loadKDString("内部系统错误", "MatUseServiceImpl_0", "macc-cad-mservice");
            matUseContext.getCollectReport().logError(e, errorMsg);
        } finally {
            logger.info("材料耗用分配引入耗时：{}ms", System.currentTimeMillis() - time);
        }
        // The result is built from the context even after a caught failure, so callers get what
        // the actions and the report recorded.
        return new MatUseResultBuilder(matUseContext).buildResult();
    }

    @Override
    @SuppressWarnings({"unchecked", "AlibabaUndefineMagicConstant"})
    public Map<String, String> importMatUse(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, Long costAccountId,
        List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String entityId, String progressId) {
        // 检查互斥标志
        boolean isGetLock = true;
        // The lock key is the organization id, or "0" when it is null, so all calls with a null
        // organization contend for one lock.
        String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
        // The "pct" app uses its own mutex type, and every other app shares "mat-import". Calls of
        // different types for the same organization do not block each other.
        String mutexType = "pct".equals(appNum) ? "pctimportcollc" : "mat-import";
        try {
            // A non-empty lockErr means the mutex was not obtained. isGetLock is cleared so the
            // finally block does not release a lock this call does not hold, and the error is
            // shown on the progress bar and returned under the "mutex" key.
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex(mutexType, lockId);
            if (StringUtils.isNotEmpty(lockErr)) {
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("mutex", lockErr, errorMsgMap);
                isGetLock = false;
                ProgressHelper.showError(progressId, lockErr);
                return errorMsgMap;
            }
            return executeImport(collectParamMap, mftOrderEntryIds, acctOrgId, costAccountId, costCenterIds, manuOrgIds, appNum, entityId, progressId);
        } catch (Exception ex) {
            logger.error("材料耗用归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(
                ResManager.loadKDString("导入存在异常：%s", "MatUseServiceImpl_4", "macc-cad-mservice"),
                ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            // Runs on every exit path, including the early mutex return, but releases only when
            // isGetLock is still true.
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex(mutexType, lockId);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> executeImport(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, Long costAccountId,
        List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String entityId, String progressId) {
        // 制造组织过滤
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, entityId, appNum);
        }
        // 成本中心过滤
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                costCenterIds =
                    new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }
        // 根据数据权限过滤成本中心。
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(),
            Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds),
            entityId, appNum);

        MatUseArgs matUseArgs = new MatUseArgs();
        matUseArgs.setProgressId(progressId);
        matUseArgs.setAcctOrgId(acctOrgId);
        matUseArgs.setCostCenterIds(enableCostCenters);
        matUseArgs.setMftOrderEntryIds(mftOrderEntryIds);
        matUseArgs.setCollectParamMap(collectParamMap);
        matUseArgs.setManuOrgs(manuOrgIds);
        matUseArgs.setAppNum(appNum);
        matUseArgs.setEntityId(entityId);
        matUseArgs.setCostAccountId(costAccountId);
        MatUseContext matUseContext = new MatUseContext();
        matUseContext.setMatUseArgs(matUseArgs);
        // Profit center calculation is switched off for this path.
        matUseContext.setProfitCenterCalc(false);
        // 处理检查报告
        if ("pct".equals(appNum)) {
            matUseContext.getCollectReport().logBaseInfo(acctOrgId, matUseArgs.getCostAccountId(), CollectObjectEnum.MAT_ALLOC, appNum);
        } else {
            matUseContext.getCollectReport().logBaseInfo(acctOrgId, matUseArgs.getCostAccountId(), CollectObjectEnum.MAT_USE, appNum);
        }
        long time = System.currentTimeMillis();
        // 执行具体的引入动作，导入材料耗用
        List<IMatUseAction> iMatUseActions = IMatUseAction.initialize(appNum);
        // "00" marks success. A caught exception sets "02" when the context is flagged as
        // validating, otherwise "01". The code is set before any rethrow, so the metrics in
        // finally see the failure code.
        String resultCode = "00";
        try {
            for (IMatUseAction iMatUseAction : iMatUseActions) {
                long actionTime = System.currentTimeMillis();
                iMatUseAction.setContext(matUseContext);
                iMatUseAction.execute();
                logger.info("材料耗用归集引入-action：{},耗时：{}ms", iMatUseAction.getClass().getSimpleName(),
                    System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            resultCode = matUseContext.isValidate() ? "02" : "01";
            logger.error("材料耗用归集异常。", e);
            if (CollectReportHelper.disableCollectReport()) {
                throw e;
            }
            String message = e.getMessage();
            // A validation failure is logged as a tip with a check description, the report is
            // flagged as an error and set to FAILURE, and the report is saved at once as a
            // DynamicObject. Any other failure is logged as an internal system error.
            if (matUseContext.isValidate()) {
                matUseContext.getCollectReport().logTip(ResManager.loadKDString("提示", "MatUseServiceImpl_2", "macc-cad-mservice"), message);
                matUseContext.getCollectReport().logCheckDesc(ResManager.loadKDString("数据校验发现错误。", "MatUseServiceImpl_3", "macc-cad-mservice"));
                matUseContext.getCollectReport().setError(true);
                matUseContext.getCollectReport().logStatusChange(CollectStatus.FAILURE, ResManager.loadKDString("提示", "MatUseServiceImpl_2", "macc-cad-mservice"));
                // 立即生成报告
                SaveServiceHelper.save(new DynamicObject[] {matUseContext.getCollectReport().transfer2Dynamic()});
            } else {
                String errorMsg = ResManager.loadKDString("内部系统错误", "MatUseServiceImpl_0", "macc-cad-mservice");
                matUseContext.getCollectReport().logError(e, errorMsg);
            }
            // 错误就删除进度条
            ProgressHelper.clearProgressParam(progressId);
        } finally {
            logger.info("材料耗用归集引入耗时：{}ms", System.currentTimeMillis() - time);
            // 记录引入指标
            recordBizMetrics(acctOrgId, costAccountId, entityId, matUseContext, resultCode,
                System.currentTimeMillis() - time);
        }
        return new MatUseResultBuilder(matUseContext).buildResult();
    }

    /**
     * Builds label strings for one import run. The organization and cost account names come from
     * the cached "bos_org" and "cal_bd_costaccount" records and become empty strings when no
     * record is found. A null date range also becomes an empty string.
     */
    private void recordBizMetrics(Long orgId, Long costAccountId, String entityId,
        MatUseContext matUseContext, String resultCode, long elapsed) {
        try {
            Map<String, String> labels = new HashMap<>();
            String orgName = "";
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            if (orgDyn != null) {
                orgName = orgDyn.getString("name");
            }
            labels.put("orgName", orgName);
            String costAccountName = "";
            DynamicObject costAccountDyn =
                BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
            if (costAccountDyn != null) {
                costAccountName = costAccountDyn.getString("name");
            }
            labels.put("costAccountName", costAccountName);
            labels.put("resultCode", resultCode);
            String dateRange = matUseContext.getCollectReport().getDateRange();
            labels.put("dateRange", dateRange == null ? "" : dateRange);
            // billCount adds the added, updated and deleted counts (for example 3 + 2 + 1 = 6),
            // and the same number is used for both billCount and dataCount.
            int billCount = matUseContext.getAddNum() + matUseContext.getUpdateNum()
                + matUseContext.getDelNum();
            labels.put("billCount", String.valueOf(billCount));
            labels.put("dataCount", String.valueOf(billCount));
            labels.put("cost", String.valueOf(elapsed));
            // An empty entityId falls back to "sca_matusecollect". Any exception while building or
            // recording is only logged, so a metrics failure never changes the import result.
            MaccBizMetricsServiceHelper.record(matUseContext.getMatUseArgs().getAppNum(),
                StringUtils.isEmpty(entityId) ? "sca_matusecollect" : entityId,
                "cad_matusecollect", new Date(), labels, elapsed);
        } catch (Exception e) {
            logger.error("recordBizMetrics error", e);
        }
    }

    /**
     * Returns the primary keys of "bos_costcenter" rows whose accountorg equals orgId and whose
     * orgduty is not 5, with -1 passed as the row limit. Each key is cast to Long.
     */
    private List<Long> getCostCenterByOrg(Long orgId) {
        QFilter orgFilter = new QFilter("accountorg", "=", orgId);
        // 排除组织职能为5的成本中心
        QFilter orgdutyFilter = new QFilter("orgduty", "!=", 5L);
        List<Long> ids = new ArrayList<>(1);
        QueryServiceHelper.queryPrimaryKeys("bos_costcenter", new QFilter[] {orgFilter, orgdutyFilter}, null, -1)
            .forEach(p -> ids.add((Long)p));
        return ids;
    }

}
