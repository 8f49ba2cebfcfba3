/*
 * Imports material-use allocation data for one accounting organization under the "importcollc"
 * mutex and returns messages built from the allocation context. importMatAlloc guards and wraps
 * executeImport. executeImport takes every cost center of the org, narrows them by the user's data
 * rule, stores them with the other arguments in a MatAllocContext, and runs each IMatAllocAction
 * in order on that context. Action failures go into the context's collect report unless that
 * report is disabled, in which case they surface as a "tip" message.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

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
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.MatAllocConfigService;
import kd.macc.cad.mservice.matalloc.IMatAllocAction;
import kd.macc.cad.mservice.matalloc.MatAllocArgs;
import kd.macc.cad.mservice.matalloc.MatAllocContext;
import kd.macc.cad.mservice.matalloc.MatAllocResultBuilder;

import org.apache.commons.lang3.StringUtils;

public class MatAllocConfigServiceImpl implements MatAllocConfigService {

	private static final Log logger = LogFactory.getLog(MatAllocConfigServiceImpl.class);
	
	@Override
	public Map<String, String> importMatAlloc(final Long acctOrgId, final Long costAccountId, final String appNum, final String entityId,
			final String progressId) {
		boolean isGetLock = true;
		// A null org locks on "0", so all null-org calls share one lock. The lock is per org, not
		// per cost account or entity.
		String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
		try {
			String lockErr = SimpleMutexHelper.checkAndRequireXMutex("importcollc", lockId);
			if(StringUtils.isNotEmpty(lockErr)) {
				Map<String, String> errorMsgMap = new HashMap<>(3);
				MsgUtils.putMsg2Map("mutex", lockErr,errorMsgMap);
				isGetLock = false;
				ProgressHelper.showError(progressId, lockErr);
				return errorMsgMap;
			}
			return executeImport(acctOrgId,costAccountId,appNum,entityId,progressId);
		} catch (Exception ex) {
			// On an unexpected failure the error is shown on the progress display, rather than the
			// progress parameters being cleared, and is returned under "tip".
			logger.error("材料耗用归集异常。", ex);
			final Map<String, String> errorMsgMap = new HashMap<>(3);
			final String errorMsg = String.format(ResManager.loadKDString("导入存在异常：%s", "MatAllocConfigServiceImpl_0", "macc-cad-mservice"),
					ex.getMessage());
			MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
			ProgressHelper.showError(progressId, errorMsg);
			return errorMsgMap;
		} finally {
			if (isGetLock) {
				SimpleMutexHelper.releaseXMutex("importcollc", lockId);
			}
		}
		
	}
	
	private Map<String, String> executeImport(Long acctOrgId, Long costAccountId, String appNum, String entityId, String progressId) {
		
		// No cost centers come from the caller: every center of the org is taken, then filtered by
		// the current user's data rule, with entityId as the data-rule entity.
		List<Long> costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
		List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(),
				Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), entityId, appNum);
		
		MatAllocArgs allocArgs = new MatAllocArgs();
		allocArgs.setProgressId(progressId);
		allocArgs.setAcctOrgId(acctOrgId);
		allocArgs.setCostAccountId(costAccountId);
		allocArgs.setCostCenterIds(enableCostCenters);
		allocArgs.setAppNum(appNum);
		allocArgs.setEntityId(entityId);
		MatAllocContext matAllocContext = new MatAllocContext();
		matAllocContext.setMatAllocArgs(allocArgs);
		matAllocContext.getCollectReport().logBaseInfo(acctOrgId, costAccountId, CollectObjectEnum.MAT_ALLOC, appNum);
		long time = System.currentTimeMillis();
		// The action list depends on both appNum and whether the collection config scheme is
		// enabled.
		Boolean startCollConfigScheme = ImportServiceHelper.isStartCollConfigScheme();
		List<IMatAllocAction> matAllocActions = IMatAllocAction.initialize(appNum, startCollConfigScheme);
		try {
			for(IMatAllocAction matAllocAction : matAllocActions) {
				long actionTime = System.currentTimeMillis();
				matAllocAction.setContext(matAllocContext);
				matAllocAction.execute();
				logger.info("材料耗用分配引入-action：{},耗时：{}ms", matAllocAction.getClass().getSimpleName(),
						(System.currentTimeMillis() - actionTime));
			}
		} catch (Exception e) {
			logger.error("材料耗用分配异常。", e);
			// With the report disabled, the exception goes up to importMatAlloc, which turns it
			// into a "tip" message.
			if (CollectReportHelper.disableCollectReport()) {
				// 归集报告关闭时直接抛出异常
				throw e;
			}
			String message = e.getMessage();
			// A validation failure is saved to the report directly with FAILURE status. Other
			// exceptions are logged as internal system errors through logError.
			if (matAllocContext.isValidate()) {
				matAllocContext.getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocConfigServiceImpl_1", "macc-cad-mservice"), message);
				matAllocContext.getCollectReport()
						.logCheckDesc(ResManager.loadKDString("数据校验发现错误。", "MatAllocConfigServiceImpl_2", "macc-cad-mservice"));
				matAllocContext.getCollectReport().setError(true);
				matAllocContext.getCollectReport().logStatusChange(CollectStatus.FAILURE,
						ResManager.loadKDString("提示", "MatAllocConfigServiceImpl_1", "macc-cad-mservice"));
				SaveServiceHelper.save(new DynamicObject[] { matAllocContext.getCollectReport().transfer2Dynamic() });
			} else {
				final String errorMsg = ResManager.loadKDString("内部系统错误", "MatAllocConfigServiceImpl_3", "macc-cad-mservice");
				matAllocContext.getCollectReport().logError(e, errorMsg);
			}
			ProgressHelper.clearProgressParam(progressId);
		} finally {
			logger.info("材料耗用分配引入耗时：{}ms", (System.currentTimeMillis() - time));
		}
		// The builder runs even after a caught action failure, so the returned messages reflect
		// what the context recorded.
		MatAllocResultBuilder resultBuilder = new MatAllocResultBuilder(matAllocContext);
		return resultBuilder.buildResult();
		
	}
}
