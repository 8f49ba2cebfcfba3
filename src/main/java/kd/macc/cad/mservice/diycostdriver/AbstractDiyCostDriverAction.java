/*
 * Provides the shared base for the steps of a custom cost driver run. Each step receives a
 * DiyCostDriverContext through setContext, and execute runs the subclass's doExecute only while
 * the context's continue flag is set. Subclasses call refreshProgress to update the stored
 * progress record found by the args' progress id. They call getMaterialMap to fetch material flags
 * for source bills whose target bill still lacks a cost object.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class AbstractDiyCostDriverAction implements IDiyCostDriverAction {
	private DiyCostDriverContext diyCostDriverContext;
	
	protected abstract void doExecute();
	
	@Override
	public void setContext(DiyCostDriverContext diyCostDriverContext) {
		this.diyCostDriverContext = diyCostDriverContext;
	}

	public DiyCostDriverContext getDiyCostDriverContext() {
		return diyCostDriverContext;
	}

	@Override
	public void execute() {
		// setContext must come first. When the continue flag is false the step does nothing
		// instead of running doExecute.
		if (diyCostDriverContext.isContinueExecute()) {
			doExecute();
		}
	}
	
	/**
	 * 刷新进度
	 * @param opContent 文本内容
	 * @param nowComplete 当前进度
	 * @param total 总进度
	 * @param isAddNum 是否累计进度。
	 *                 true: 当前进度 = 当前进度 + 传参；false: 当前进度 = 传参
	 */
	protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
		DiyCostDriverContext diyCostDriverContext = this.getDiyCostDriverContext();
		
		String progressId = diyCostDriverContext.getDiyCostDriverArgs().getProgressId();
		ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
		// If no progress record is stored under this id, progress is not tracked and the call just
		// returns.
		if(paramDto == null) {
			return;
		}
		paramDto.setOpContent(opContent);
		// The Boolean is unboxed here, so callers must pass true or false, not null. For example,
		// stored complete 3 with nowComplete 2 and true gives 5, while false gives 2.
		if(isAddNum) {
			Integer complete = paramDto.getComplete();
			paramDto.setComplete(complete + nowComplete);
		}else{
			paramDto.setComplete(nowComplete);
		}

		// The stored total is replaced only when CadEmptyUtils does not judge total empty;
		// otherwise the earlier total is kept.
		if(!CadEmptyUtils.isEmpty(total)) {
			paramDto.setTotal(total);
		}
		paramDto.setUnit(ResManager.loadKDString("步", "AbstractDiyCostDriverAction_0", "macc-cad-mservice", new Object[0]));
		paramDto.setDurationTimes(0);
		// A nowComplete of -1 marks the work as finished. Complete is set to the total after any
		// update above, so with total 14 it becomes 14.
		if(nowComplete == -1){
			paramDto.setComplete(paramDto.getTotal());
		}
		ProgressHelper.setProgressParam(progressId,paramDto);
	}

	/**
	 * 获取物料有效性Map
	 * @param acctOrg
	 * @param costAccountId
	 * @param srcAndTargetBillsMap
	 * @param collConfigRuleMappingMap
	 * @return
	 */
	protected Map<Long, Boolean> getMaterialMap(Long acctOrg, Long costAccountId, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, TreeMap<String, String> collConfigRuleMappingMap){
		Set<Long> materialIds = new HashSet<>(10);
		for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
			DynamicObject srcBillDyn = srcAndTargetBills.getKey();
			DynamicObject targetBillDyn = srcAndTargetBills.getValue();
			// Only pairs whose target has a first entry without a cost object contribute a
			// material id, matching the bills the caller will assign cost objects to.
			if (!CadEmptyUtils.isEmpty(targetBillDyn.getDynamicObjectCollection("entryentity"))
					&& targetBillDyn.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") == null) {
				if (collConfigRuleMappingMap != null && collConfigRuleMappingMap.containsKey("material") && !CadEmptyUtils.isEmpty(collConfigRuleMappingMap.get("material"))) {
					String material = collConfigRuleMappingMap.get("material");
					// The rule mapping's "material" value names the source bill field holding the
					// material id. That field's string form is parsed as a long, so it must hold a
					// value.
					Long materialId = Long.parseLong(srcBillDyn.get(material).toString());
					materialIds.add(materialId);
				}
			}
		}
		// The collected ids, with org and cost account, go to CostObjectHelper.getAssistMap, whose
		// result is keyed by material id.
		Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg, costAccountId);
		return materialMap;
	}
}
