/*
 * Imports cost objects for one accounting org under an exclusive mutex keyed by that org. It fills
 * in production orgs and cost centers the user may use, then runs the actions from
 * ICostObjectAction.initialize in order over one shared CostObjectContext and builds the result
 * from that context. The remaining methods are lookups and an update. The lookups return cost
 * object ids by source bill entry, by WBS and by project. closeCostObject marks cost objects as
 * closed for a cost account and period, after removing those that fail the plan-bill close check
 * or the WIP check. executeImport is only reached while the import lock is held.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.CostObjectFiCloseHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.CostObjectService;
import kd.macc.cad.mservice.costobject.CostObjectArgs;
import kd.macc.cad.mservice.costobject.CostObjectContext;
import kd.macc.cad.mservice.costobject.CostObjectResultInfoBuilder;
import kd.macc.cad.mservice.costobject.ICostObjectAction;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CostObjectServiceImpl implements CostObjectService {

	private final static Log logger = LogFactory.getLog(CostObjectServiceImpl.class);
	
	/**
	 * Biz type key whose cost objects go to the plan-bill close status check in closeCostObject.
	 */
	private static final String MFT_TYPE = "RO";

	public Map<String, String> importCostObject(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, Long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {

		boolean isGetLock = true;
		// A null org maps to lock id "0", so every call without an org competes for the same lock.
		String lockId = acctOrgId == null ? "0" : String.valueOf(acctOrgId);
		try {
			// 申请互斥锁
			String lockErr = SimpleMutexHelper.checkAndRequireXMutex("costobject-import", lockId);
			if (StringUtils.isNotEmpty(lockErr)) {
				Map<String, String> errorMsgMap = new HashMap<>(3);
				MsgUtils.putMsg2Map("mutex", lockErr, errorMsgMap);
				// Cleared so the finally block does not release a lock that another run holds.
				isGetLock = false;
				// A lock failure shows the error on the progress, while the exception path below
				// clears the progress parameters instead.
				ProgressHelper.showError(progressId, lockErr);
				return errorMsgMap;
			} else {
				return executeImport(collectParamMap, mftOrderEntryIds, acctOrgId, costAccountId, costCenterIds, manuOrgIds, appNum, progressId);
			}
		} catch (Exception ex) {
			// Also catches an action failure that executeImport rethrows when the collect report
			// is disabled; the message is returned under the "tip" key.
			logger.error("成本核算对象归集异常", ex);
			Map<String, String> errorMsgMap = new HashMap<>(3);
			String errorMsg = String.format(ResManager.loadKDString("导入存在异常：%s", "CostObjectServiceImpl_4", "macc-cad-mservice", new Object[0]), ex.getMessage());
			MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
			ProgressHelper.clearProgressParam(progressId);
			return errorMsgMap;
		} finally {
			if (isGetLock) {
				SimpleMutexHelper.releaseXMutex("costobject-import", lockId);
			}
		}
	}

	/**
	 * Returns errorMsgMap, with successQty "0", only on the early failure paths; a run that
	 * reaches the actions returns the builder's result instead.
	 */
	private Map<String, String> executeImport(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, Long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {

		Map<Long, List<Long>> acctOrgCostCentersMap = new HashMap<>(16);
		Map<String, String> errorMsgMap = new HashMap<>(3);
		errorMsgMap.put("successQty", "0");

		// The entity chosen from appNum is used for both permission lookups below.
		String entity = "pct".equals(appNum) ? "pct_costobject" : "cad_costobject";
		// 是否启用多工厂
		boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
		// 用户当前核算组织有个人权限的生产组织
		if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
			// Only filled when none were passed and the org has multiple factories enabled.
			manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, entity, appNum);
		}

		if (CadEmptyUtils.isEmpty(costCenterIds)) {
			//如果按核算组织启用多工厂则取生产组织对应的成本中心
			if (isEnableMultiFactory) {
				// With multiple factories, cost centers come from the chosen production orgs;
				// otherwise every cost center of the org is used.
				costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
			} else {
				costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
			}

		}


		// An empty org always fails. An empty cost center list fails for every app except "pct".
		// For example, appNum "pct" with no cost centers continues with an empty set.
		if (CadEmptyUtils.isEmpty(acctOrgId) || (!"pct".equals(appNum) && CadEmptyUtils.isEmpty(costCenterIds))) {
			String errorMsg = ResManager.loadKDString("成本中心不能为空。", "CostObjectServiceImpl_2", "macc-cad-mservice", new Object[0]);
			MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
		} else {
			// 获取当前用户有数据权限的成本中心
			List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(acctOrgId), costCenterIds == null ? new HashSet<>() : Sets.newHashSet(costCenterIds),
					entity, appNum);
			// The data rule can remove every center, which again fails for non-"pct" apps.
			if (!"pct".equals(appNum) && CollectionUtils.isEmpty(enableCostCenters)) {
				String errorMsg = ResManager.loadKDString("成本中心不能为空。", "CostObjectServiceImpl_2", "macc-cad-mservice", new Object[0]);
				MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
				return errorMsgMap;
			}
			// The map holds only this org, keyed by acctOrgId.
			acctOrgCostCentersMap.put(acctOrgId, enableCostCenters);

			CostObjectArgs costObjectArgs = new CostObjectArgs();
			costObjectArgs.setProgressId(progressId);
			costObjectArgs.setAppNum(appNum);
			costObjectArgs.setManuOrgs(manuOrgIds);
			costObjectArgs.setEnableMultiFactory(isEnableMultiFactory);
			costObjectArgs.setAcctOrgCostCentersMap(acctOrgCostCentersMap);
			costObjectArgs.setMftOrderEntryIds(mftOrderEntryIds);
			costObjectArgs.setCollectParamMap(collectParamMap);
			costObjectArgs.setCostAccount(costAccountId);

			CostObjectContext costObjectContext = new CostObjectContext();
			costObjectContext.setCostObjectArgs(costObjectArgs);
			costObjectContext.setProfitCenterCalc(false);

			// Records org, account, app and the COST_OBJECT type in the context's collect report
			// before any action runs.
			costObjectContext.getCollectReport().logBaseInfo(acctOrgId, costAccountId, CollectObjectEnum.COST_OBJECT, appNum);
            List<ICostObjectAction> costObjectActions = ICostObjectAction.initialize(appNum);

			try {
                // Actions share one context in the order initialize returns them, and the first
                // exception skips all later actions.
                for (ICostObjectAction costObjectAction: costObjectActions) {
                    costObjectAction.setContext(costObjectContext);
                    costObjectAction.execute();
                }
			} catch (Exception e) {
				logger.error("成本核算对象归集异常",e);
                // When the collect report is disabled, the exception propagates to
                // importCostObject. Otherwise it is logged into the report, and a result is still
                // built from the partly filled context.
                if(CollectReportHelper.disableCollectReport()){
				    throw e;
                }
				String errorMsg = ResManager.loadKDString("内部系统错误", "CostObjectServiceImpl_1", "macc-cad-mservice", new Object[0]);
				costObjectContext.getCollectReport().logError(e, errorMsg);
				ProgressHelper.clearProgressParam(progressId);

			}
			
			return new CostObjectResultInfoBuilder(costObjectContext).buildResult();

		}
		return errorMsgMap;
	}

	public Map<Long, List<Long>>  getCostObjectBySrcBill(List<Long> entryId, String billType) {
		return getCostObjectBySrcBill(entryId, billType, null);
	}
	
	/**
	 * Returns an empty map when the entry ids or bill type are empty, or when the helper yields no
	 * filters. close is passed through unchanged and is null from the two-argument overload.
	 */
	public Map<Long, List<Long>>  getCostObjectBySrcBill(List<Long> entryId, String billType, Boolean close) {
		if (CadEmptyUtils.isEmpty(entryId) || CadEmptyUtils.isEmpty(billType)) {
			return Collections.emptyMap();
		}
		
		List<QFilter> filters = CostObjectFiCloseHelper.getCostObjectFilterBySrcBill(entryId, billType, close);
		if (CadEmptyUtils.isEmpty(filters)) {
			return Collections.emptyMap();
		}
		
		return CostObjectFiCloseHelper.getCostObjectBySrcBill(filters, entryId.size());
	}
	
	@Override
	public void closeCostObject(Long costAccountId, Long periodId) {
		// Nothing happens without both ids.
		if (CadEmptyUtils.isEmpty(costAccountId) || CadEmptyUtils.isEmpty(periodId)) {
			return;
		}
		// 判断是否配置自动关闭成本核算对象
		String costObjectAutoFiClose = null;
		costObjectAutoFiClose = CadBgParamUtils.getCadBgParamForString("cost_object_auto_fi_close", null);
		// Any non-empty value of the "cost_object_auto_fi_close" parameter makes this method
		// return without closing anything.
		if (!CadEmptyUtils.isEmpty(costObjectAutoFiClose)) {
			return;
		}

		// 已结转
		Set<Long> costObjectIdSet = CostObjectFiCloseHelper.getCostObjectIdByCalcResult(costAccountId, periodId);
		if (CadEmptyUtils.isEmpty(costObjectIdSet)) {
			return;
		}

		// 计划订单关闭状态
		Map<String, Map<String, Map<Long, Long>>> src2co = null;
		try (DataSet costObjects = InFilterHelper
				.queryDataSetIn("cad_costobject", "id, probill, srcbilltype, biztype", null, "id", new ArrayList<>(costObjectIdSet))) {
			// Nested as bizType, then srcBillType, then probill entry id, mapping to the cost
			// object id. Two rows with the same keys keep only the later id.
			src2co = new HashMap<>(7);
			for (Row costObject : costObjects) {
				Long id = costObject.getLong("id");
				Long proBillEntryId = costObject.getLong("probill");
				String srcBillType = costObject.getString("srcbilltype");
				String bizType = costObject.getString("biztype");

				Map<String, Map<Long, Long>> bizTypeMap = src2co.computeIfAbsent(bizType, k -> new HashMap<>(8));
				bizTypeMap.computeIfAbsent(srcBillType, k -> new HashMap<>(16)).put(proBillEntryId, id);
			}
		}
		// Only the "RO" biz type's map is checked, and it is null when no cost object has that biz
		// type.
		Set<Long> illegalCostObject = CostObjectFiCloseHelper.validatePlanBillCloseStatus(src2co.get(MFT_TYPE));
		if (!CadEmptyUtils.isEmpty(illegalCostObject)) {
			costObjectIdSet.removeAll(illegalCostObject);
		}

		// The WIP check runs on the set already reduced by the plan-bill check.
		illegalCostObject = CostObjectFiCloseHelper.validateWipProduct(periodId, costObjectIdSet);
		if (!CadEmptyUtils.isEmpty(illegalCostObject)) {
			costObjectIdSet.removeAll(illegalCostObject);
		}

		// 更新成本核算对象中关账状态为关账
		CostObjectFiCloseHelper.updateFiClose(costObjectIdSet, true);
	}
	
	/**
	 * Groups pct_costobject ids by wbs. A WBS id with no cost object is simply absent from the
	 * result.
	 */
	public Map<Long,Set<Long>> getCostObjectByWbs(Set<Long> wbsIdSet) {
		if (CadEmptyUtils.isEmpty(wbsIdSet)) {
			return Collections.emptyMap();
		}
		Map<Long,Set<Long>> resultMap = new HashMap<Long,Set<Long>>(wbsIdSet.size());
		try (DataSet dataSet = InFilterHelper.queryDataSetIn("pct_costobject", "id, wbs", null, "wbs", new ArrayList<>(wbsIdSet))) {
			for (Row row : dataSet) {
				Long wbsId = row.getLong("wbs");
				Long costObjectId = row.getLong("id");
				resultMap.computeIfAbsent(wbsId, k -> new HashSet<>()).add(costObjectId);
			}
		}
		return resultMap;	
	}
	
	/**
	 * Same grouping as getCostObjectByWbs, keyed by the projectnumber field.
	 */
	public Map<Long,Set<Long>> getCostObjectByProject(Set<Long> projectIdSet){
		if (CadEmptyUtils.isEmpty(projectIdSet)) {
			return Collections.emptyMap();
		}
		Map<Long,Set<Long>> resultMap = new HashMap<Long,Set<Long>>(projectIdSet.size());
		try (DataSet dataSet = InFilterHelper.queryDataSetIn("pct_costobject", "id, projectnumber", null, "projectnumber", new ArrayList<>(projectIdSet))) {
			for (Row row : dataSet) {
				Long projectId = row.getLong("projectnumber");
				Long costObjectId = row.getLong("id");
				resultMap.computeIfAbsent(projectId, k -> new HashSet<>()).add(costObjectId);
			}
		}
		return resultMap;	
	}
}
