/*
 * Runs a group cost collection for one org and cost account under a mutex chosen by entity type,
 * then returns messages built from the collection context. importGroupCostAccount maps the entity
 * name to a lock type, acquires the lock and delegates to executeImport. executeImport fills
 * GroupCostAccountArgs and a GroupCostAccountContext and runs each IGroupCostAccountAction in turn
 * on that context. Any action failure becomes a KDBizException, which the outer method turns into
 * a "tip" message.
 */
package kd.macc.cad.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.groupcostaccount.GroupCostAccountArgs;
import kd.macc.cad.mservice.groupcostaccount.GroupCostAccountContext;
import kd.macc.cad.mservice.groupcostaccount.GroupCostAccountResultBuilder;
import kd.macc.cad.mservice.groupcostaccount.IGroupCostAccountAction;

import org.apache.commons.lang3.StringUtils;

public class GroupCostAccountImportServiceImpl implements GroupCostAccountImportService {

	private static final Log logger = LogFactory.getLog(GroupCostAccountImportServiceImpl.class);
	
	@Override
	public Map<String, String> importGroupCostAccount(final Long orgId,final Long costAccountId,
			final List<Long> costCenterIds,final List<Long> manuOrgIds,final String entity,final String appNum,final String progressId) {
		Map<String,String> msgMap = new HashMap<>(3);
		boolean isGetLock = true;
		// Stays empty for any entity not listed below, so such calls use an empty lock type and a
		// key beginning with "@". Both material-use entities share "mat-import".
		String type = "";
		//锁的key	
		if("cad_costobject".equals(entity)) {
			type = "costobject-import";
		} else if("cad_plannedoutputbill".equals(entity)) {
			type = "plan-import";
		} else if("cad_factnedoutputbill".equals(entity)) {
			type = "fact-import";
		} else if("sca_resourceuse".equals(entity)) {
			type  = "resource-import";
		} else if ("sca_matusecollect".equals(entity) || "aca_matusecollect".equals(entity)) {
			type = "mat-import"; 
		} else if ("sca_workqtycollec".equals(entity)) {
			type = "work-import";
		} else if ("sca_diycostdriver".equals(entity)) {
			type = "diycostdriver-import";
		}
		// The key combines type, org and cost account, for example "plan-import@100@200". Two runs
		// for the same entity type collide only when their org and cost account also match.
		String lockId = type + "@" + orgId + "@" + costAccountId;
		try {
			String lockErr = SimpleMutexHelper.checkAndRequireXMutex(type, lockId);
			if (StringUtils.isNotEmpty(lockErr)) {
				MsgUtils.putMsg2Map("mutex", lockErr, msgMap);
				isGetLock = false;
				ProgressHelper.showError(progressId, lockErr);
				return msgMap;
			}
			return executeImport(orgId, costAccountId, manuOrgIds, costCenterIds, entity, appNum, progressId);
		} catch (Exception ex) {
			// This also catches the KDBizException from executeImport, so callers get a "tip"
			// message instead of an exception, and the progress parameters are cleared.
			logger.error("集团成本归集异常。", ex);
			final String errorMsg = String.format(ResManager.loadKDString("引入存在异常:%s","GroupCostAccountImportServiceImpl_1", "macc-cad-mservice"), ex.getMessage());
			MsgUtils.putMsg2Map("tip", errorMsg, msgMap);
			ProgressHelper.clearProgressParam(progressId);
			return msgMap;
		}finally {
			if(isGetLock) {
				SimpleMutexHelper.releaseXMutex(type, lockId);
			}
		}
	}

	/**
	 * The org and cost-center lists are passed through unchanged; the multi-factory flag is the
	 * only value looked up here.
	 */
	private Map<String, String> executeImport(Long orgId, Long costAccountId, List<Long> manuOrgIds,
			List<Long> costCenterIds, String entity, String appNum, String progressId) {
		boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
		GroupCostAccountArgs groupCostAccountArgs = new GroupCostAccountArgs();
		groupCostAccountArgs.setOrgId(orgId);
		groupCostAccountArgs.setCostAccountId(costAccountId);
		groupCostAccountArgs.setManuOrgs(manuOrgIds);
		groupCostAccountArgs.setCostCenterIds(costCenterIds);
		groupCostAccountArgs.setAppNum(appNum);
		groupCostAccountArgs.setProgressId(progressId);
		groupCostAccountArgs.setEnableMultiFactory(isEnableMultiFactory);
		GroupCostAccountContext groupCostAccountContext = new GroupCostAccountContext();
		groupCostAccountContext.setEntity(entity);
		groupCostAccountContext.setGroupCostAccountArgs(groupCostAccountArgs);
		// Only five entity names map to a collection object. For the others, such as
		// "sca_workqtycollec" and "sca_diycostdriver", no base info is logged to the collect
		// report.
		CollectObjectEnum objectEnum = null;
		if("cad_costobject".equals(entity)) {
			objectEnum = CollectObjectEnum.COST_OBJECT;
		} else if("cad_plannedoutputbill".equals(entity)) {
			objectEnum = CollectObjectEnum.PLAN_OUT;
		} else if("cad_factnedoutputbill".equals(entity)) {
			objectEnum = CollectObjectEnum.FACTNED_OUT;
		} else if("sca_resourceuse".equals(entity)) {
			objectEnum = CollectObjectEnum.RESOURCE_USE;
		} else if ("sca_matusecollect".equals(entity) || "aca_matusecollect".equals(entity)) {
			objectEnum = CollectObjectEnum.MAT_USE;
		}
		if(objectEnum != null) {
			groupCostAccountContext.getCollectReport().logBaseInfo(orgId,costAccountId,objectEnum,appNum);
		}
		long time = System.currentTimeMillis();
		// The action list is fixed rather than chosen by appNum. Every action shares the context,
		// and the first exception stops the remaining ones.
		List<IGroupCostAccountAction> groupCostAccountActions = IGroupCostAccountAction.initialize();
		try {
			for(IGroupCostAccountAction groupCostAccountAction : groupCostAccountActions) {
				long actionTime = System.currentTimeMillis();
				groupCostAccountAction.setContext(groupCostAccountContext);
				groupCostAccountAction.execute();
				logger.info("集团成本归集-action：{},耗时：{}ms",groupCostAccountAction.getClass().getSimpleName(),System.currentTimeMillis() - actionTime);
			}
		}catch (Exception e) {
			logger.error("集团成本归集异常。", e);
			// The original exception is only logged. Callers see a generic failure message, and no
			// failure status is recorded in the collect report here.
			throw new KDBizException(ResManager.loadKDString("归集失败。","GroupCostAccountImportServiceImpl_2", "macc-cad-mservice"));
		} finally {
			logger.info("集团成本归集耗时：{}ms",System.currentTimeMillis() - time);
		}
		GroupCostAccountResultBuilder groupCostAccountResultBuilder = new GroupCostAccountResultBuilder(groupCostAccountContext);
		return groupCostAccountResultBuilder.buildResult();
	}
}
