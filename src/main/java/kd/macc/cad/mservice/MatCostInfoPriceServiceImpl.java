/*
 * Answers batched standard-cost price lookups. getMatCost validates the request and resolves cost
 * types, calculation dimensions and a keycol for each param. It then bulk-loads material cost info
 * rows grouped under costtype@material@keycol and picks, for each param, the rows valid on its
 * date, optionally reducing them to one total or swapping them for effective-result structure
 * rows. A single MatCostParam carries all shared state in a fixed order: checkParams and
 * setCostType fill it first, getMatDimension and getKeyCol next, then getMatCostInfo and
 * getStructureData fill the maps that getStandPriceByParam reads. On a miss with priority pricing
 * on, a per-cost-type distributed lock guards a recheck and a fallback to coarser keycols or a
 * plan cost result, whose records are copied or created under the requested keycol and then also
 * published to the cost types of attached organizations.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.constants.MatCostParam;
import kd.macc.cad.common.constants.PriorityParam;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.mservice.api.MatCostInfoPriceService;

/**
 * 结果取价
 */
public class MatCostInfoPriceServiceImpl implements MatCostInfoPriceService{
	/**
	 * Logs under the interface type rather than this class, so every entry from the implementation
	 * shares the service's logger category.
	 */
	private static Log logger = LogFactory.getLog(MatCostInfoPriceService.class);
	// 子项物料
	private static final String subMatItem = "2";
	// 实配子项物料
	private static final String subMatComItem = "3";
	// 总价
	private static final String totalPrice = "4";
	// 生效标识
	private static final String EFF_PRICE = "eff";
	// 成本信息标识
	private static final String MAT_PRICE = "mat";
	
	/**
	 * Each param map is read for material, invorg, date and uniqueID, plus optional dimension,
	 * sub-element and priority keys. The result maps every uniqueID to its list of row maps.
	 * Requests over the size limit, or failing checkParams, return the default result held by a
	 * fresh MatCostParam. Any Throwable thrown after validation is logged and turned into an empty
	 * map, so a failure and a request with no data look the same to the caller.
	 */
	@Override
	public Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long org, 
			Long costAccount, String datatype, String appId) {
		// A new MatCostParam per call holds every intermediate map and flag; the class keeps no
		// instance state, so concurrent calls do not share lookup data.
		MatCostParam matCostParam = new MatCostParam();
		long start = System.currentTimeMillis();
		Map<String, List<Map<String, Object>>> costInfoResult = null;
		// datatype "4" (totalPrice) allows up to 50000 params; any other datatype, including null,
		// allows up to 20000. The size check runs before checkParams.
		if (datatype != null && datatype.equals(totalPrice)) {
			if (params.size() > 50000) {
				logger.info("params length cannot More than 50000");
				return matCostParam.getResult();
			}
		} else {
			if (params.size() > 20000) {
				logger.info("params length cannot More than 20000");
				return matCostParam.getResult();
			}
		}
		
	    logger.info("MatCostInfoPriceService getMatCost start,params ==>{},org ==>{},costAccount ==>{},datatype==>{},appId==>{}", 
	    		 params,org, costAccount, datatype, appId);
	    
	    // checkParams does more than validate: it fills org, cost account, materials, invorgs,
	    // cost types, the priority flags and sub-element targets that every later step reads.
	    if (!checkParams(matCostParam, params, org, costAccount, datatype, appId)) {
	    	return matCostParam.getResult();
	    }
	    
	    
	    try {
	    	// The system parameter equal to 1 selects the older priority pricing path in
	    	// getKeyCol, getMatDimension and getStandPriceByParam; any other value, including the
	    	// default 0, selects the per-material priority path.
	    	int lovolPrioPrice = CadBgParamUtils.getCadParamForInt("lovolPrioPrice", 0);
		    matCostParam.setPrioPriceOld(lovolPrioPrice == 1);
		    
		    // Must come before setKeyCol, because getKeyCol reads the dimension settings and
		    // priority flags that this step loads per mapped cost type.
		    getMatDimension(matCostParam);
		    // Writes keycol (and any fallback keycols) into every param map and collects them in
		    // keyCols, which getMatCostInfo needs for its query filter.
		    setKeyCol(matCostParam, params);
		    costInfoResult = getCostInfoResult(matCostParam, params);
		    
		    logger.info("MatCostInfoPriceService getMatCost end,time consuming==>{} 毫秒,return result==>{}",
				   	 (System.currentTimeMillis() - start) , costInfoResult);
	    } catch (Throwable e) {
	    	// Partial results are discarded; the exception and the params are logged at info level
	    	// only.
	    	costInfoResult = new HashMap<>(16);
	    	logger.info("取价接口异常==>{},参数 == >{}", e, params);
		}
		
		return costInfoResult;
	}
	
	/**
	 * Mutates the caller's param maps in place; they gain keycol and possibly configTrackKeyCol,
	 * configCodeKeyCol and materialKeyCol.
	 */
	private void setKeyCol(MatCostParam matCostParam, List<Map<String, Object>> params) {
		for (Map<String, Object> param : params) {
			getKeyCol(param, matCostParam);
		}
	}
	
	/**
	 * Builds the result in two passes. The first pass matches cost info rows by key and date,
	 * filters them by sub-element, and for datatype "4" collapses them to one summary row. For
	 * datatypes "2" and "3" the first pass only supplies cost info ids: setMatIds harvests and
	 * clears the result, and a second pass fills each uniqueID from effective-result structure
	 * rows, with a datatype "2" fallback to reshaped cost info rows.
	 */
	private Map<String, List<Map<String, Object>>> getCostInfoResult(MatCostParam matCostParam, List<Map<String, Object>> params) {
		Map<String, List<Map<String, Object>>> result = new HashMap<>(10);
		
		// 查询物料成本信息
		getMatCostInfo(matCostParam, params);
		for (Map<String, Object> param : params) {
			// This lookup can fall into priority pricing, which may save new records before it
			// returns, so one call can both read and write.
			List<Map<String, Object>> list = getStandPriceByParam(MAT_PRICE, matCostParam, param);
			// 根据子要素过滤
			list = filterSubElement(list, param, matCostParam);
			if (totalPrice.equals(matCostParam.getDatatype())) {
				if (!list.isEmpty()) {
					BigDecimal totalPrice = new BigDecimal("0.00"); 
					// Only rows of the first row's matcostinfoid are summed; rows of another cost
					// info record under the same key are skipped. Example: rows (id 7, 10.00), (id
					// 7, 2.50), (id 9, 4.00) give totalprice 12.50.
					long matCostInfoId = 0L;
					for (Map<String, Object> map : list) {
						if (matCostInfoId == 0L) {
							matCostInfoId = Long.parseLong(map.get("matcostinfoid").toString());
							totalPrice = totalPrice.add(new BigDecimal(map.get("standardcost").toString()));
						} else {
							long currentMatCostInfoId = Long.parseLong(map.get("matcostinfoid").toString());
							if (matCostInfoId == currentMatCostInfoId) {
								totalPrice = totalPrice.add(new BigDecimal(map.get("standardcost").toString()));
							}
						}
					}
					
					
					// The summary row replaces the detail rows inside the same list object,
					// carrying the first row's ids and the cost type resolved for this param.
					Map<String, Object> map = new HashMap<>(5);
					map.put("matcostinfoid", list.get(0).get("matcostinfoid"));
					map.put("keycol", list.get(0).get("keycol"));
					map.put("keycolid", list.get(0).get("keycolid"));
					map.put("totalprice", totalPrice);
					map.put("costtype", getCostTypeByParam(param, matCostParam));
					list.clear();
					list.add(map);
				} else {
					result.put(param.get("uniqueID").toString(), list);
				}
			}

			// Every param gets an entry, possibly an empty list; a repeated uniqueID overwrites
			// the earlier entry.
			result.put(param.get("uniqueID").toString(), list);
		}
		
		// For datatypes "2" and "3" the first-pass rows are only a bridge: they yield the cost
		// info ids that limit the structure query.
		if (subMatItem.equals(matCostParam.getDatatype()) || subMatComItem.equals(matCostParam.getDatatype())) {
			
			// After this call result is empty and matIds holds every matched cost info id, which
			// getStructureData uses as its matcostid filter.
			setMatIds(matCostParam, result);
			getStructureData(matCostParam);
			for (Map<String, Object> param : params) {
				// The effective-result map is read here; the cost info map from the first pass is
				// still held in matCostParam and serves the fallback below.
				List<Map<String, Object>> list = getStandPriceByParam(EFF_PRICE, matCostParam, param);
				// Only datatype "2" falls back to cost info rows when no structure row matches;
				// datatype "3" keeps the empty list.
				if (list.isEmpty() && subMatItem.equals(matCostParam.getDatatype())) {
					list = getStandPriceByParam(MAT_PRICE, matCostParam, param);
					if (!list.isEmpty()) {
						// The fallback rows are reshaped so a caller can read qty, price and
						// stdprice as it would from structure rows.
						transformResult(list);
					}
				}
				result.put(param.get("uniqueID").toString(), list);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Each row placed in result must carry matcostinfoid, since it is parsed through toString;
	 * duplicates collapse in the matIds set.
	 */
	private void setMatIds(MatCostParam matCostParam, Map<String, List<Map<String, Object>>> result) {
		for (Map.Entry<String, List<Map<String, Object>>> listEntry : result.entrySet()) {
			for (Map<String, Object> map : listEntry.getValue()) {
				matCostParam.getMatIds().add(Long.parseLong(map.get("matcostinfoid").toString()));
			}
		}
		result.clear();
	}
	
	/**
	 * Keeps only rows whose subelement equals the one the param asks for; with no subelementtype
	 * the list is returned unchanged. Type "SE001" takes the material's default sub-elements
	 * loaded by setSubElement (element 1 of the array), or the fixed id below when the material
	 * has none. Every other type reads the param's subelement, which setSubElement fills for SE002
	 * to SE005. When no target id is set, every row is dropped.
	 */
	private List<Map<String, Object>> filterSubElement(List<Map<String, Object>> list, 
			Map<String, Object> param, MatCostParam matCostParam) {
		Object subElementType = param.get("subelementtype");
		if (subElementType == null || CadEmptyUtils.isEmpty(subElementType.toString())) {
			return list;
		}
		
		List<Map<String, Object>> resultList = new ArrayList<>(10);
		for (Map<String, Object> map : list) {
			// The target id depends only on the param, not on the row, so each iteration computes
			// the same value.
			String type = subElementType.toString();
			long subElementId = 0L;
			if ("SE001".equals(type)) {
				Long materialId = Long.parseLong(param.get("material").toString());
				if (matCostParam.getMatSubElementMap().get(materialId) == null) {
					// 默认原材料子要素
					subElementId = 773175233367685120L;
				} else {
					subElementId = matCostParam.getMatSubElementMap().get(materialId)[1];
				}
				
			} else {
				Object subElement = param.get("subelement");
				if (subElement != null) {
					subElementId = Long.parseLong(subElement.toString());
				}
			}
			
			if (logger.isDebugEnabled()) {
    			logger.debug("MatCostInfoPriceService filterSubElement，根据子要素过滤，过滤的子要素==>{}", subElementId);
    		}
			
			// Rows are dropped while no target sub-element id is set, so a type other than SE001
			// with no subelement in the param yields an empty list.
			if (CadEmptyUtils.isEmpty(subElementId)) {
				continue;
			} 
			
			// Rows must contain subelement; it is parsed from its string form and compared as a
			// primitive long.
			long subElement = Long.parseLong(map.get("subelement").toString());
			if (logger.isDebugEnabled()) {
    			logger.debug("MatCostInfoPriceService filterSubElement，根据子要素过滤，查询结果中的子要素==>{}", subElement);
    		}
			
			if (subElement != subElementId) {
				continue;
			}
			resultList.add(map);
		}
		
		return resultList;
	}
	
	/**
	 * Gives cost info rows the fields of a structure row: qty 1 and both price and stdprice equal
	 * to standardcost. The maps are changed in place, and they are the same map objects held in
	 * matCostParam's cost info result, since getResultData adds references rather than copies.
	 */
	private void transformResult(List<Map<String, Object>> list) {
		for (Map<String, Object> map : list) {
			map.put("qty", 1);
			map.put("price", map.get("standardcost"));
			map.put("stdprice", map.get("standardcost"));
		}
	}
	
	/**
	 * Copies the source records found by priority pricing so that the requested keycol gets its
	 * own records. A param is skipped when matId is empty, when this batch already copied that
	 * matId, or when cost info with the target keycol already exists in the source's cost type on
	 * the param date. Otherwise the cost info is cloned with a new id and the param's dimension
	 * values, and with a non-empty effectId either the effective result (copyType "1") or the
	 * purchase price record (other values) is cloned and linked through matcostid. All copies are
	 * saved in one new transaction before attached-organization copies are generated.
	 */
	private void copyMatAndEffectResult(List<PriorityParam> priorityParams, Long org, Long costAccount) {
		logger.info("copyMatAndEffectResult priorityParams size==>{}", priorityParams.size());
		MainEntityType effEntityType = EntityMetadataCache.getDataEntityType("cad_calceffectiveresult");
		MainEntityType purEntityType = EntityMetadataCache.getDataEntityType("cad_purprices");
		MainEntityType matEntityType = EntityMetadataCache.getDataEntityType("cad_matcostinfo");
		
		List<DynamicObject> matList = new ArrayList<>(16);
		List<DynamicObject> effList = new ArrayList<>(16);
		List<DynamicObject> purList = new ArrayList<>(16);
		
		List<Long> existMatIds = new ArrayList<>(10);
		// One cloner is reused for every record built in this batch.
		CloneUtils cloneUtils = new CloneUtils(true, true);
		for (PriorityParam priorityParam : priorityParams) {
			Long matId = priorityParam.getMatId();
			Long effectId = priorityParam.getEffectId();
			if (CadEmptyUtils.isEmpty(matId)) {
				logger.info("优先级取价未找到关联单据,复制类型=>{},物料成本信息ID==>{}", 
						priorityParam.getCopyType(), matId);
				continue;
			}
			// Keeps one copy per source record even when several params in the list point at the
			// same matId.
			if (existMatIds.contains(matId)) {
				logger.info("优先级取价当前物料成本信息ID已复制，自动跳过，物料成本信息ID==>{}", 
						matId);
				continue;
			}
			String copyType = priorityParam.getCopyType();
			DynamicObject matLoad = BusinessDataServiceHelper.loadSingle(matId,
					matEntityType);
			// Existence is checked in the source record's own cost type, so these copies stay in
			// that cost type; generateAttachData checks each target cost type instead.
			boolean dataExist = checkDataIsExist(matLoad.getLong("costtype.id"), priorityParam);
			if (dataExist) {
				continue;
			}
			// The copy's modifier and auditor are set to the source record's creator, not to the
			// current user.
			long matCreatorId = matLoad.getLong("creator.id");
			String remark = "";
			// Priority "1" gives the remark for material plus configured code; every other value,
			// including "2", gives the material-only remark.
			if ("1".equals(priorityParam.getPriority())) {
				remark = ResManager.loadKDString("当前单据按优先级取价复制生成，取价优先级为“物料+配置号”。", "MatCostInfoPriceServiceImpl_0", "macc-cad-mservice");
			} else {
				remark = ResManager.loadKDString("当前单据按优先级取价复制生成，取价优先级为物料。", "MatCostInfoPriceServiceImpl_1", "macc-cad-mservice");
			}
			
			// Both branches build the same cost info copy; they differ in the linked record:
			// copyType "1" clones the effective result (auxproperty field, ismaindata 1, isleaf
			// "0"), other values clone the purchase price record (auxpty, wbs and remark).
			if ("1".equals(copyType)) {
				Long keyColId = getKeyColId(priorityParam.getKeyCol());
				
				// 物料成本信息处理
				DynamicObject matNewDataEntity = (DynamicObject) cloneUtils.clone(matLoad);
				// The new id is assigned before the linked record is built, because the linked
				// copy stores it in matcostid.
				matNewDataEntity.set("id", ID.genLongId());
				matNewDataEntity.set("auxpty", priorityParam.getAuxpty());
				matNewDataEntity.set("auxpty_id", priorityParam.getAuxpty());
				matNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
				matNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
				matNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
				matNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
				matNewDataEntity.set("project", priorityParam.getProject());
				matNewDataEntity.set("project_id", priorityParam.getProject());
				matNewDataEntity.set("wbs", priorityParam.getWbs());
				matNewDataEntity.set("wbs_id", priorityParam.getWbs());
				matNewDataEntity.set("lot", priorityParam.getLot());
				// Copies take the default validity window from DateUtils rather than the source
				// record's dates.
				matNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
				matNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
				matNewDataEntity.set("keycol", priorityParam.getKeyCol());
				matNewDataEntity.set("keycolid", keyColId);
				matNewDataEntity.set("keycolid_id", keyColId);
				matNewDataEntity.set("modifier", matCreatorId);
				matNewDataEntity.set("modifier_id", matCreatorId);
				matNewDataEntity.set("auditor", matCreatorId);
				matNewDataEntity.set("auditor_id", matCreatorId);
				matNewDataEntity.set("datasource", "syscopy");
				matNewDataEntity.set("remark", remark);
				// srckeycol keeps the source's keycol, so each copy can be traced back to the
				// record it was cloned from.
				matNewDataEntity.set("srckeycol", matLoad.getString("keycol"));
				
				// 卷算明细处理
				if (!CadEmptyUtils.isEmpty(effectId)) {
					// When getEffectId found no linked record, only the cost info copy is saved.
					DynamicObject effLoad = BusinessDataServiceHelper.loadSingle(effectId,
							effEntityType);
					long effCreateId = effLoad.getLong("creator.id");
					DynamicObject effNewDataEntity = (DynamicObject) cloneUtils.clone(effLoad);
					effNewDataEntity.set("auxproperty", priorityParam.getAuxpty());
					effNewDataEntity.set("auxproperty_id", priorityParam.getAuxpty());
					effNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
					effNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
					effNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
					effNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
					effNewDataEntity.set("project", priorityParam.getProject());
					effNewDataEntity.set("project_id", priorityParam.getProject());
					effNewDataEntity.set("lot", priorityParam.getLot());
					effNewDataEntity.set("matcostid", matNewDataEntity.getLong("id"));
					effNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
					effNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
					effNewDataEntity.set("keycol", priorityParam.getKeyCol());
					effNewDataEntity.set("keycolid", keyColId);
					effNewDataEntity.set("keycolid_id", keyColId);
					effNewDataEntity.set("modifier", effCreateId);
					effNewDataEntity.set("modifier_id", effCreateId);
					effNewDataEntity.set("auditor", effCreateId);
					effNewDataEntity.set("auditor_id", effCreateId);
					effNewDataEntity.set("ismaindata", 1);
					effNewDataEntity.set("isleaf", "0");
					
					effList.add(effNewDataEntity);
				}
				
				matList.add(matNewDataEntity);
			} else {
				// Purchase price branch, taken when getEffectId found no effective result for the
				// cost info id.
				Long keyColId = getKeyColId(priorityParam.getKeyCol());
				DynamicObject matNewDataEntity = (DynamicObject) cloneUtils.clone(matLoad);
				matNewDataEntity.set("id", ID.genLongId());
				matNewDataEntity.set("auxpty", priorityParam.getAuxpty());
				matNewDataEntity.set("auxpty_id", priorityParam.getAuxpty());
				matNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
				matNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
				matNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
				matNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
				matNewDataEntity.set("project", priorityParam.getProject());
				matNewDataEntity.set("project_id", priorityParam.getProject());
				matNewDataEntity.set("wbs", priorityParam.getWbs());
				matNewDataEntity.set("wbs_id", priorityParam.getWbs());
				matNewDataEntity.set("lot", priorityParam.getLot());
				matNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
				matNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
				matNewDataEntity.set("keycol", priorityParam.getKeyCol());
				matNewDataEntity.set("keycolid", keyColId);
				matNewDataEntity.set("keycolid_id", keyColId);
				matNewDataEntity.set("modifier", matCreatorId);
				matNewDataEntity.set("modifier_id", matCreatorId);
				matNewDataEntity.set("auditor", matCreatorId);
				matNewDataEntity.set("auditor_id", matCreatorId);
				matNewDataEntity.set("datasource", "syscopy");
				matNewDataEntity.set("remark", remark);
				matNewDataEntity.set("srckeycol", matLoad.getString("keycol"));
				
				if (!CadEmptyUtils.isEmpty(effectId)) {
					DynamicObject purLoad = BusinessDataServiceHelper.loadSingle(effectId,
							purEntityType);
					long purCreateId = purLoad.getLong("creator.id");
					DynamicObject purNewDataEntity = (DynamicObject) cloneUtils.clone(purLoad);
					purNewDataEntity.set("auxpty", priorityParam.getAuxpty());
					purNewDataEntity.set("auxpty_id", priorityParam.getAuxpty());
					purNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
					purNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
					purNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
					purNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
					purNewDataEntity.set("project", priorityParam.getProject());
					purNewDataEntity.set("project_id", priorityParam.getProject());
					purNewDataEntity.set("wbs", priorityParam.getWbs());
					purNewDataEntity.set("wbs_id", priorityParam.getWbs());
					purNewDataEntity.set("lot", priorityParam.getLot());
					purNewDataEntity.set("matcostid", matNewDataEntity.getLong("id"));
					purNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
					purNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
					purNewDataEntity.set("keycol", priorityParam.getKeyCol());
					purNewDataEntity.set("keycolid", keyColId);
					purNewDataEntity.set("keycolid_id", keyColId);
					purNewDataEntity.set("modifier", purCreateId);
					purNewDataEntity.set("modifier_id", purCreateId);
					purNewDataEntity.set("auditor", purCreateId);
					purNewDataEntity.set("auditor_id", purCreateId);
					purNewDataEntity.set("remark", remark);
					purList.add(purNewDataEntity);
				}
				
				matList.add(matNewDataEntity);
			}
			// Recorded only after the copy is built; a param skipped by the existence check does
			// not mark its matId, so a later param with that matId is checked again.
			existMatIds.add(matId);
		}
		
		// The saves run in a new transaction, apart from any caller transaction. A failure in any
		// of the three saves marks it for rollback and rethrows, so cost info, effective result
		// and purchase price copies are kept together or not at all.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				if (!matList.isEmpty()) {
					SaveServiceHelper.save(matList.toArray(new DynamicObject[] {}));
				}
				if (!effList.isEmpty()) {
					SaveServiceHelper.save(effList.toArray(new DynamicObject[] {}));
				}
				if (!purList.isEmpty()) {
					SaveServiceHelper.save(purList.toArray(new DynamicObject[] {}));
				}
			} catch (Exception e) {
				handle.markRollback();
				throw e;
			}
		}
		
		// 附加标识处理
		generateAttachDataCheck(priorityParams, org, costAccount);
	}
	
	
	/**
	 * 处理附加校验
	 */
	@SuppressWarnings("unchecked")
	private void generateAttachDataCheck(List<PriorityParam> priorityParams, Long org, Long costAccount) {
		// Prepares three lookups for generateAttachData and returns with a log line as soon as one
		// is empty: material group to attached org ids from the org's enabled track-number
		// settings, material to group under the first setting's group standard, and org to cost
		// type from currently active cost-type relations for the org and cost account. Exceptions
		// from generateAttachData are logged and swallowed, so primary copies saved earlier are
		// not affected.
		QFilter[] filters = new QFilter [] {new QFilter("org", "=", org), new QFilter("enable", "=", true)};
		DynamicObject[] truckNumberSettings = BusinessDataServiceHelper.load("cad_tracknumber_setting", 
				"matgrpstd,entryentityupdate.matgrp,entryentityupdate.attachorg", filters);
		if (CadEmptyUtils.isEmpty(truckNumberSettings)) {
			logger.info("没有配置-跟踪号成本发布规则");
			return;
		}
		
		Map<Long, List<Long>> matGrpAttachOrgs = new HashMap<>(16);
		for (DynamicObject truckNumberSetting : truckNumberSettings) {
			DynamicObjectCollection entrys = truckNumberSetting.getDynamicObjectCollection("entryentityupdate");
			// A later entry for the same material group replaces the earlier entry's org list
			// instead of merging with it.
			for (DynamicObject entry : entrys) {
				Long matGrpId = entry.getLong("matgrp.id");
				List<Long> attachOrgIds = new ArrayList<>(16);
				DynamicObjectCollection attachorgs = entry.getDynamicObjectCollection("attachorg");
				for (DynamicObject attachorg : attachorgs) {
					// Each element of the multi-select attachorg collection refers to one
					// organization through fbasedataid.
					attachOrgIds.add(attachorg.getDynamicObject("fbasedataid").getLong("id"));
				}
				
				if (!CadEmptyUtils.isEmpty(matGrpId) && !CadEmptyUtils.isEmpty(attachOrgIds)) {
					matGrpAttachOrgs.put(matGrpId, attachOrgIds);
				}
			}
		}
		
		if (CadEmptyUtils.isEmpty(matGrpAttachOrgs)) {
			logger.info("跟踪号成本发布规则，获取数据后处理为空");
			return;
		}
		
		// Only the first loaded setting's group standard is used, even when several enabled
		// settings were found.
		Long matGrpStdId = truckNumberSettings[0].getLong("matgrpstd.id");
		if (CadEmptyUtils.isEmpty(matGrpStdId)) {
			logger.info("物料分类标准为空");
			return;
		}
		
		List<Long> materialIds = new ArrayList<>(16);
		priorityParams.forEach(p -> materialIds.add(p.getMaterial()));
		if (CadEmptyUtils.isEmpty(materialIds)) {
			logger.info("获取的物料为空");
			return;
		}
		filters = new QFilter[] { new QFilter("standard", "=", matGrpStdId), new QFilter("material", "in", materialIds) };
		DynamicObjectCollection matGrpDetails = QueryServiceHelper.query("bd_materialgroupdetail", "group,material",
				filters);
		
		Map<Long, Long> matGrps = new HashMap<Long, Long>(matGrpDetails.size());
		for (DynamicObject matGrpDetail : matGrpDetails) {
			// A material that belongs to several groups under the standard keeps the group of the
			// last row returned.
			matGrps.put(matGrpDetail.getLong("material"), matGrpDetail.getLong("group"));
		}
		if (CadEmptyUtils.isEmpty(matGrps)) {
			logger.info("物料分类标准为空，取物料与物料分类");
			return;
		}
		
		// Relations are matched against the current server time, not the param dates.
		Date date = TimeServiceHelper.now();
		filters = new QFilter[] { new QFilter("calorg", "=", org), new QFilter("costaccount", "=", costAccount),
				new QFilter("bizstatus", "=", "1"),
				new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };
		DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query(
				"cal_bd_costtypeorg",
				"calorg,storageorgunit,costtype", filters);
		if (CadEmptyUtils.isEmpty(costTypeOrgs)) {
			logger.info("成本类型与组织对应关系不存在");
			return;
		}
		
		Map<Long, Long> orgCostTypes = new HashMap<>(16);
		// With multiple factories enabled, keys are storage org units, which is what the attached
		// org ids are compared against; otherwise keys are calorg.
		boolean enableFactory = OrgHelper.isOrgEnableMultiFactory(org);
		for (DynamicObject costTypeOrg : costTypeOrgs) {
			if (enableFactory) {
				orgCostTypes.put(costTypeOrg.getLong("storageorgunit"), costTypeOrg.getLong("costtype"));
			} else {
				orgCostTypes.put(costTypeOrg.getLong("calorg"), costTypeOrg.getLong("costtype"));
			}
		}
		
		// Attached copies are a best-effort step; their failure only shows in the logs.
		try {
			generateAttachData(priorityParams, matGrps, matGrpAttachOrgs, orgCostTypes);
		} catch (Exception ex) {
			logger.info("发布到定标组织失败："+ex.toString());
			logger.error(ex);
		}
	}
	
	/**
	 * For each param and each distinct attached org of its material's group, copies the source
	 * cost info record, plus its effective result or purchase price record, into that org's cost
	 * type. A target is skipped when it has no cost type or already holds cost info with the
	 * param's keycol on the param date. Unlike the primary copy, only costtype, configured code
	 * and track number are overwritten, other dimension fields stay as cloned, and no matId
	 * deduplication is done. Remarks distinguish priority "1", "2" and any other value.
	 */
	private void generateAttachData(List<PriorityParam> priorityParams,
			Map<Long, Long> matGrps, Map<Long, List<Long>> matGrpAttachOrgs,
			Map<Long, Long> orgCostTypes) {
		MainEntityType effEntityType = EntityMetadataCache.getDataEntityType("cad_calceffectiveresult");
		MainEntityType purEntityType = EntityMetadataCache.getDataEntityType("cad_purprices");
		MainEntityType matEntityType = EntityMetadataCache.getDataEntityType("cad_matcostinfo");
		
		List<DynamicObject> matList = new ArrayList<>(16);
		List<DynamicObject> effList = new ArrayList<>(16);
		List<DynamicObject> purList = new ArrayList<>(16);

		CloneUtils cloneUtils = new CloneUtils(true, true);
		for (PriorityParam priorityParam : priorityParams) {
			Long materialId = priorityParam.getMaterial();
			Long matGrpId = matGrps.get(materialId);
			if (CadEmptyUtils.isEmpty(matGrpId)) {
				logger.info("materialId={}无物料分类", materialId);
				continue;
			}
			
			List<Long> attachOrgIds = matGrpAttachOrgs.get(matGrpId);
			if (CadEmptyUtils.isEmpty(attachOrgIds)) {
				logger.info("matGrpId={}无定标组织", matGrpId);
				continue;
			}
			
			// The set removes repeated org ids within one group's list, so each org gets at most
			// one copy per param.
			Set<Long> orgIds = new HashSet<Long>(attachOrgIds);
			for (Long attachOrgId : orgIds) {
				Long targetCostTypeId = orgCostTypes.get(attachOrgId);
				if (CadEmptyUtils.isEmpty(targetCostTypeId)) {
					logger.info("attachOrgId={}无对应的成本类型", attachOrgId);
					continue;
				}
				
				Long matId = priorityParam.getMatId();
				Long effectId = priorityParam.getEffectId();
				if (CadEmptyUtils.isEmpty(matId)) {
					logger.info("附加优先级取价未找到关联单据,复制类型=>{},物料成本信息ID==>{}",
							priorityParam.getCopyType(), matId);
					continue;
				}
				// Checked per target cost type, so orgs that already hold the keycol are skipped
				// while the rest still receive copies.
				boolean dataExist = checkDataIsExist(targetCostTypeId, priorityParam);
				if (dataExist) {
					logger.info("附加定标组织待复制数据已存在，自动逃过，当前keycol为==>{}", priorityParam.getKeyCol());
					continue;
				}
				
				String copyType = priorityParam.getCopyType();
				// The source record is loaded again for every target org.
				DynamicObject matLoad = BusinessDataServiceHelper.loadSingle(matId,
						matEntityType);
				long matCreatorId = matLoad.getLong("creator.id");
				String remark = "";
				if ("1".equals(priorityParam.getPriority())) {
					remark = ResManager.loadKDString("附加_当前单据按优先级取价复制生成，取价优先级为“物料+配置号”。", "MatCostInfoPriceServiceImpl_2", "macc-cad-mservice");
				} else if ("2".equals(priorityParam.getPriority())){
					remark = ResManager.loadKDString("附加_当前单据按优先级取价复制生成，取价优先级为物料。", "MatCostInfoPriceServiceImpl_3", "macc-cad-mservice");
				} else {
					remark = ResManager.loadKDString("附加_当前单据按优先级取价复制生成，取价优先级为计划成本。", "MatCostInfoPriceServiceImpl_4", "macc-cad-mservice");
				}
				
				if ("1".equals(copyType)) {
					Long keyColId = getKeyColId(priorityParam.getKeyCol());
					
					// 物料成本信息处理
					DynamicObject matNewDataEntity = (DynamicObject) cloneUtils.clone(matLoad);
					matNewDataEntity.set("id", ID.genLongId());
					// The copy moves to the target cost type; project, wbs, lot and aux property
					// keep the source's values.
					matNewDataEntity.set("costtype", targetCostTypeId);
					matNewDataEntity.set("costtype_id", targetCostTypeId);
					matNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
					matNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
					matNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
					matNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
					matNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
					matNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
					matNewDataEntity.set("keycol", priorityParam.getKeyCol());
					matNewDataEntity.set("keycolid", keyColId);
					matNewDataEntity.set("keycolid_id", keyColId);
					matNewDataEntity.set("modifier", matCreatorId);
					matNewDataEntity.set("modifier_id", matCreatorId);
					matNewDataEntity.set("auditor", matCreatorId);
					matNewDataEntity.set("auditor_id", matCreatorId);
					matNewDataEntity.set("datasource", "syscopy");
					matNewDataEntity.set("remark", remark);
					matNewDataEntity.set("srckeycol", matLoad.getString("keycol"));
					
				
					// 卷算明细处理
					if (!CadEmptyUtils.isEmpty(effectId)) {
						DynamicObject effLoad = BusinessDataServiceHelper.loadSingle(effectId,
								effEntityType);
						long effCreateId = effLoad.getLong("creator.id");
						DynamicObject effNewDataEntity = (DynamicObject) cloneUtils.clone(effLoad);
						effNewDataEntity.set("costtype", targetCostTypeId);
						effNewDataEntity.set("costtype_id", targetCostTypeId);
						effNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
						effNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
						effNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
						effNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
						effNewDataEntity.set("matcostid", matNewDataEntity.getLong("id"));
						effNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
						effNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
						effNewDataEntity.set("keycol", priorityParam.getKeyCol());
						effNewDataEntity.set("keycolid", keyColId);
						effNewDataEntity.set("keycolid_id", keyColId);
						effNewDataEntity.set("modifier", effCreateId);
						effNewDataEntity.set("modifier_id", effCreateId);
						effNewDataEntity.set("auditor", effCreateId);
						effNewDataEntity.set("auditor_id", effCreateId);
						effNewDataEntity.set("ismaindata", 1);
						effNewDataEntity.set("isleaf", "0");
						
						effList.add(effNewDataEntity);
					}
					
					matList.add(matNewDataEntity);
				} else {
					// Purchase price branch, chosen by getEffectId's copyType just as in the
					// primary copy.
					Long keyColId = getKeyColId(priorityParam.getKeyCol());
					DynamicObject matNewDataEntity = (DynamicObject) cloneUtils.clone(matLoad);
					matNewDataEntity.set("id", ID.genLongId());
					matNewDataEntity.set("costtype", targetCostTypeId);
					matNewDataEntity.set("costtype_id", targetCostTypeId);
					matNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
					matNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
					matNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
					matNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
					matNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
					matNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
					matNewDataEntity.set("keycol", priorityParam.getKeyCol());
					matNewDataEntity.set("keycolid", keyColId);
					matNewDataEntity.set("keycolid_id", keyColId);
					matNewDataEntity.set("modifier", matCreatorId);
					matNewDataEntity.set("modifier_id", matCreatorId);
					matNewDataEntity.set("auditor", matCreatorId);
					matNewDataEntity.set("auditor_id", matCreatorId);
					matNewDataEntity.set("datasource", "syscopy");
					matNewDataEntity.set("remark", remark);
					matNewDataEntity.set("srckeycol", matLoad.getString("keycol"));
					
					if (!CadEmptyUtils.isEmpty(effectId)) {
						DynamicObject purLoad = BusinessDataServiceHelper.loadSingle(effectId,
								purEntityType);
						long purCreateId = purLoad.getLong("creator.id");
						DynamicObject purNewDataEntity = (DynamicObject) cloneUtils.clone(purLoad);
						purNewDataEntity.set("costtype", targetCostTypeId);
						purNewDataEntity.set("costtype_id", targetCostTypeId);
						purNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
						purNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
						purNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
						purNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
						purNewDataEntity.set("matcostid", matNewDataEntity.getLong("id"));
						purNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
						purNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
						purNewDataEntity.set("keycol", priorityParam.getKeyCol());
						purNewDataEntity.set("keycolid", keyColId);
						purNewDataEntity.set("keycolid_id", keyColId);
						purNewDataEntity.set("modifier", purCreateId);
						purNewDataEntity.set("modifier_id", purCreateId);
						purNewDataEntity.set("auditor", purCreateId);
						purNewDataEntity.set("auditor_id", purCreateId);
						purNewDataEntity.set("remark", remark);
						purList.add(purNewDataEntity);
					}
					
					matList.add(matNewDataEntity);
				}
			}
		}
		
		// Same all-or-nothing save as the primary copy, in its own new transaction; the exception
		// reaches generateAttachDataCheck, which logs it.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				if (!matList.isEmpty()) {
					logger.info("matList={}", matList.size());
					SaveServiceHelper.save(matList.toArray(new DynamicObject[] {}));
				}
				if (!effList.isEmpty()) {
					logger.info("effList={}", effList.size());
					SaveServiceHelper.save(effList.toArray(new DynamicObject[] {}));
				}
				if (!purList.isEmpty()) {
					logger.info("purList={}", purList.size());
					SaveServiceHelper.save(purList.toArray(new DynamicObject[] {}));
				}
			} catch (Exception e) {
				handle.markRollback();
				throw e;
			}
		}
	}
	
	
	
	
	
	/**
	 * True when cost info with this keycol and cost type is valid on the param date (effectdate <=
	 * date < expdate). Only cost info is checked; linked effective results or purchase prices are
	 * not.
	 */
	private boolean checkDataIsExist(Long targetCostTypeId, PriorityParam priorityParam) {
		QFilter filter = new QFilter("keycol", "=", priorityParam.getKeyCol());
		filter.and("costtype", "=", targetCostTypeId);
		filter.and("effectdate", "<=", priorityParam.getDate());
		filter.and("expdate", ">", priorityParam.getDate());
		return QueryServiceHelper.exists("cad_matcostinfo", new QFilter[] {filter});
	}
	
	/**
	 * Returns the id of the stored keycol record, or 0 when none exists; copies store that value
	 * as keycolid.
	 */
	private Long getKeyColId(String keyCol) {
		QFilter filter = new QFilter("keycol", "=", keyCol);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_keycol", "id", new QFilter[] {filter});
		if (dynamicObject == null) {
			return 0L;
		}
		
		return dynamicObject.getLong("id");
	}
	
	/**
	 * The lookup key is costType@material@keycol, built the same way getMatCostInfo and
	 * getStructureData build keys from query rows. Example: cost type 100, material 200 and keycol
	 * K give "100@200@K". Rows under the key that are valid on the param date are returned;
	 * otherwise, only when priority pricing is on, the old or new priority path is tried.
	 */
	private List<Map<String, Object>> getStandPriceByParam(String type, MatCostParam matCostParam, Map<String, Object> param) {
		List<Map<String, Object>> reList = new ArrayList<>(5);
		
		String preKey = getCostTypeByParam(param, matCostParam) + "@" + param.get("material");
		
		// getKeyCol has already set keycol for every param, using "-1" when a dimension value was
		// absent.
		String keyCol = param.get("keycol").toString();
		
		String key = preKey + "@" + keyCol;
		
		// type selects the effective-result map for "eff" and the cost info map for anything else.
		List<Map<String, Object>> list = type.equals(EFF_PRICE) ? 
				matCostParam.getEffectiveResult().get(key) : matCostParam.getResult().get(key);
		if (list != null) {
			getResultData(list, reList, param);
			// A key that exists but has no row valid on the date falls through to priority
			// pricing, just like a missing key.
			if (!reList.isEmpty()) {
				return reList;
			}
		}
			
		// 判断是否按优先级取价
		if (!matCostParam.isPriorityPricing()) return reList;
		
		// 老版本优先级取价
		if (matCostParam.isPrioPriceOld()) {
			reList = getStandPriceByPriorityOld(type, matCostParam, param, preKey, keyCol);
			return reList;
		}
		
		// 按优先级取价【物料】数据
		reList = getStandPriceByPriority(type, matCostParam, param, preKey, keyCol);
		return reList;
	}
	
	/**
	 * Old priority path, only when track-number priority is on and getKeyCol set
	 * configTrackKeyCol. Under a per-cost-type lock it first queries the database for that keycol,
	 * so records copied by a concurrent caller are reused. Then it walks priorityList in order and
	 * the first level yielding date-valid rows wins: the material plus configured code key, the
	 * material key, and the plan cost. For the first two levels the source is copied under the
	 * requested keycol before returning.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getStandPriceByPriorityOld(String type, 
			MatCostParam matCostParam, Map<String, Object> param, String preKey, String keyCol) {
		List<Map<String, Object>> reList = new ArrayList<>(5);
		
		if (!matCostParam.isPriority() || param.get("configTrackKeyCol") == null) return reList;
		
		// The lock is created only inside try, so finally releases it on every exit, including the
		// early returns.
		DLock lock = null;
		try {
			Long costType = getCostTypeByParam(param, matCostParam);
			String lockKey = "priorityLockId_" + costType;
	    	lock = DLock.create(lockKey, 
	    			ResManager.loadKDString("优先级取价keyCol锁",  "MatCostInfoPriceServiceImpl_5", "macc-cad-mservice"));
	    	logger.info("进入优先级取价锁,lockKey==>{},", lockKey);
	    	// Blocks until this cost type's lock is held; callers for other cost types are not
	    	// blocked.
	    	lock.lock();
	    	
	    	// configTrackKeyCol equals this param's keycol (getKeyCol copies it), so this recheck
	    	// looks for the exact record that priority pricing would create.
	    	List<Map<String, Object>> confirmList = confirmQueryByKeyCol(type, param, matCostParam, 
	    			param.get("configTrackKeyCol").toString());
	    	if (!confirmList.isEmpty()) {
	    		reList.addAll(confirmList);
	    		return reList;
	    	}
	    	
			List<PriorityParam> priorityParams = new ArrayList<>(16);
			// A fresh PriorityParam per level; it is added to priorityParams only when its level
			// succeeds, so the copy list holds one entry.
			for (String priorityKey : matCostParam.getPriorityList()) {
				PriorityParam priorityParam = new PriorityParam();
				priorityParam.setCopyType("1");
				priorityParam.setMaterial(Long.parseLong(param.get("material").toString()));
				// configuredcode and tracknumber are parsed without null checks; getKeyCol sets
				// configTrackKeyCol only when both are present and non-zero.
				priorityParam.setConfiguredCode(Long.parseLong(param.get("configuredcode").toString()));
				priorityParam.setTrackNumber(Long.parseLong(param.get("tracknumber").toString()));
				
				priorityParam.setKeyCol(keyCol);
				priorityParam.setDate((Date)param.get("date"));
				// Level B: the key built without tracknumber, present only when getKeyCol saw B in
				// the priority list.
				if (SysParamEnum.TRACK_MAT_CON.getValue().equals(priorityKey)) {
					// 根据物料+配置号取价
					Object configCodeKeyCol = param.get("configCodeKeyCol");
					if (configCodeKeyCol != null) {
						logger.info("物料{}未根据配置号+跟踪号获取到标准价，进入优先级取价", param.get("material"));
						List<Map<String, Object>> list = type.equals(EFF_PRICE) ? 
				    			matCostParam.getEffectiveResult().get(preKey + "@" + configCodeKeyCol) : 
					    			matCostParam.getResult().get(preKey + "@" + configCodeKeyCol);
				    	if (list != null) {
				    		// Appends only date-valid rows; reList is still empty here, because
				    		// every level that fills it also returns.
				    		getResultData(list, reList, param);
				    		if (!reList.isEmpty()) {
				    			priorityParam.setType("1");
				    			priorityParam.setMatId((Long)reList.get(0).get("matcostinfoid"));
				    			// A row from the effective-result map carries the effective
				    			// result's own id; for cost info rows getEffectId looks the linked
				    			// record up and also sets copyType.
				    			priorityParam.setEffectId(type.equals(EFF_PRICE) ? 
				    					(Long)reList.get(0).get("id") : getEffectId(priorityParam));
				    			priorityParam.setPriority("1");
				    			priorityParams.add(priorityParam);
				    			
				    			// Copies the found source under the requested keycol before
				    			// returning, so the next call finds it directly.
				    			copyMatAndEffectResult(priorityParams, matCostParam.getOrg(), matCostParam.getCostAccount());
				    			logger.info("优先级取价成功，当前优先级为物料+配置号，物料==>{}，对应keycol为==>{}", param.get("material"), configCodeKeyCol);
				    			return reList;
				    		}
				    	}
					}
				} 
				
				// Level D: the key built from material alone; materialKeyCol is read with toString
				// and is set by getKeyCol when D is in the list.
				if (SysParamEnum.TRACK_MAT.getValue().equals(priorityKey)) {
					// 根据物料取价
					String materialKeyCol = param.get("materialKeyCol").toString();
					List<Map<String, Object>> list = type.equals(EFF_PRICE) ? 
			    			matCostParam.getEffectiveResult().get(preKey + "@" + materialKeyCol) : 
				    			matCostParam.getResult().get(preKey + "@" + materialKeyCol);
		    		if (list != null) {
		    			getResultData(list, reList, param);
		    			if (!reList.isEmpty()) {
		    				priorityParam.setType("2");
		    				priorityParam.setMatId((Long)reList.get(0).get("matcostinfoid"));
		    				priorityParam.setEffectId(type.equals(EFF_PRICE) ? 
		    						(Long)reList.get(0).get("id") : getEffectId(priorityParam));
		    				priorityParam.setPriority("2");
		    				priorityParams.add(priorityParam);
		    				
		    				copyMatAndEffectResult(priorityParams, matCostParam.getOrg(), matCostParam.getCostAccount());
		    				logger.info("优先级取价成功，当前优先级为物料，物料==>{}，对应keycol为==>{}", param.get("material"), materialKeyCol);
		    				return reList;
		    			}
		    		}
				}
				
				// getPlanCostInfo builds and saves its own records and publishes attached copies
				// itself, so no copyMatAndEffectResult call follows this level.
				if (SysParamEnum.TRACK_PLAN.getValue().equals(priorityKey)) {
					logger.info("进入计划成本取价，当前物料==>{}", param.get("material"));
					// 根据计划成本取价
					reList = getPlanCostInfo(priorityParam, type, matCostParam, param, param.get("configTrackKeyCol").toString());
					if (!reList.isEmpty()) {
						logger.info("优先级取价成功，当前优先级为工单计划成本，物料==>{}，对应keycol为==>{}", param.get("material"), param.get("configTrackKeyCol"));
						return reList;
					}
				}
			}
		} catch (Exception e) {
			// Any exception discards partial rows and returns an empty list; copies saved before
			// it remain, because they ran in their own transactions.
			reList = new ArrayList<>();
			logger.info("优先级复制过程发生异常,参数==>{}，异常信息==>{}", param.get("configTrackKeyCol"), e);
		} finally {
			if (lock != null) {
				lock.unlock();
				logger.info("优先级取价锁释放成功");
			}
		}
		
		return reList;
	}
	
	/**
	 * New priority path, only for materials whose priority flag is true under their mapped cost
	 * type. Under the per-cost-type lock it rechecks the database for the requested keycol, then
	 * tries the plan cost result, then the material-only keycol; a material-level hit is copied
	 * under the requested keycol. The order differs from the old path: plan cost comes before the
	 * material key.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getStandPriceByPriority(String type, MatCostParam matCostParam, Map<String, Object> param, String preKey, String keyCol) {
		List<Map<String, Object>> reList = new ArrayList<>(5);
		
		String material = param.get("material").toString();
		// An empty material string ends the lookup before any lock is taken.
		if (CadEmptyUtils.isEmpty(material)) return reList;
		
		Long costType = getCostTypeByParam(param, matCostParam);
		// costMap maps a cost type to the cost type of its first entry with attribute "1"
		// (setCostType); priority flags are kept per that mapped id.
		Long simCostType = matCostParam.getCostMap().get(costType);
		
		Map<Long, Boolean> matPrioPriceMap = matCostParam.getMatPrioPriceMap().get(simCostType);
		
		// Only materials whose flag is present and true get priority pricing; absent or false
		// means no fallback.
		if (matPrioPriceMap == null || !matPrioPriceMap.containsKey(Long.parseLong(material)) 
				|| !matPrioPriceMap.get(Long.parseLong(material))) {
			return reList;
		}
		
		DLock lock = null;
		try {
			String lockKey = "priorityLockId_" + costType;
			
	    	lock = DLock.create(lockKey, 
	    			ResManager.loadKDString("优先级取价keyCol锁",  "MatCostInfoPriceServiceImpl_5", "macc-cad-mservice"));
	    	logger.info("进入优先级取价锁,lockKey==>{},", lockKey);
	    	lock.lock();
	    	
	    	List<Map<String, Object>> confirmList = confirmQueryByKeyCol(type, param, matCostParam, keyCol);
	    	if (!confirmList.isEmpty()) {
	    		reList.addAll(confirmList);
	    		return reList;
	    	}
	    	
			List<PriorityParam> priorityParams = new ArrayList<>(16);
			
			PriorityParam priorityParam = new PriorityParam();
			priorityParam.setCopyType("1");
			priorityParam.setMaterial(Long.parseLong(param.get("material").toString()));
			// Optional dimensions are copied only when present; absent ones keep PriorityParam's
			// defaults, which are then written onto the copies.
			if (param.get("assist") != null) {
				priorityParam.setAuxpty(Long.parseLong(param.get("assist").toString()));
			}
			if (param.get("configuredcode") != null) {
				priorityParam.setConfiguredCode(Long.parseLong(param.get("configuredcode").toString()));
			}
			
			if (param.get("tracknumber") != null) {
				priorityParam.setTrackNumber(Long.parseLong(param.get("tracknumber").toString()));
			}
			
			if (param.get("project") != null) {
				priorityParam.setProject(Long.parseLong(param.get("project").toString()));
			}
			
			if (param.get("wbs") != null) {
				priorityParam.setWbs(Long.parseLong(param.get("wbs").toString()));
			}
			
			if (param.get("lot") != null) {
				priorityParam.setLot(param.get("lot").toString());
			}
			priorityParam.setKeyCol(keyCol);
			priorityParam.setDate((Date)param.get("date"));

			// 根据计划成本取价
			logger.info("进入计划成本取价，当前物料==>{}", param.get("material"));
			// The plan cost lookup uses the requested keycol itself, not a coarser one.
			reList = getPlanCostInfo(priorityParam, type, matCostParam, param, priorityParam.getKeyCol());
			if (!reList.isEmpty()) {
				logger.info("优先级取价成功，当前优先级为工单计划成本，物料==>{}，对应keycol为==>{}", param.get("material"), priorityParam.getKeyCol());
				return reList;
			}
			
			// getKeyCol sets materialKeyCol only for flagged materials whose dimension values were
			// all present; without it the material level is skipped.
			if (param.get("materialKeyCol") == null) {
				return reList;
			}
			
			// 根据物料取价
			String materialKeyCol = param.get("materialKeyCol").toString();
			List<Map<String, Object>> list = type.equals(EFF_PRICE) ? 
	    			matCostParam.getEffectiveResult().get(preKey + "@" + materialKeyCol) : 
		    			matCostParam.getResult().get(preKey + "@" + materialKeyCol);
    		if (list == null) {
    			return reList;
    		}
    		
    		getResultData(list, reList, param);
    		if (reList.isEmpty()) {
    			return reList;
    		}
    		
			// Type and priority "2" mark a material-level hit; getEffectId may still switch
			// copyType to the purchase price branch.
			priorityParam.setType("2");
			priorityParam.setMatId((Long)reList.get(0).get("matcostinfoid"));
			priorityParam.setEffectId(type.equals(EFF_PRICE) ? 
					(Long)reList.get(0).get("id") : getEffectId(priorityParam));
			priorityParam.setPriority("2");
			priorityParams.add(priorityParam);
			
			// Unlike the old path, this copy also runs while holding the lock, so concurrent
			// callers for the cost type wait until the copy is saved.
			copyMatAndEffectResult(priorityParams, matCostParam.getOrg(), matCostParam.getCostAccount());
			logger.info("优先级取价成功，当前优先级为物料，物料==>{}，对应keycol为==>{}", param.get("material"), materialKeyCol);
		} catch (Exception e) {
			reList = new ArrayList<>();
			logger.info("优先级复制过程发生异常,参数==>{}，异常信息==>{}", param.get("configTrackKeyCol"), e);
		} finally {
			if (lock != null) {
				lock.unlock();
				logger.info("优先级取价锁释放成功");
			}
		}
		return reList;
	}
	
	/**
	 * Picks the record copied alongside the cost info: an effective result with matcostid equal to
	 * the cost info id gives copyType "1"; otherwise a purchase price record with the same
	 * matcostid gives copyType "2"; with neither, 0 is returned with copyType "2", so only the
	 * cost info gets copied.
	 */
	private Long getEffectId(PriorityParam priorityParam) {
		QFilter filter = new QFilter("matcostid", "=", priorityParam.getMatId());
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_calceffectiveresult", "id", 
				new QFilter[] {filter});
		if (dynamicObject == null) {
			logger.info("未根据物料成本信息获取到生效卷算结果表，查询外购物料价目表开始，物料成本信息ID==>{}", priorityParam.getMatId());
			priorityParam.setCopyType("2");
			// The same matcostid filter is applied to the purchase price entity.
			DynamicObject purObj = QueryServiceHelper.queryOne("cad_purprices", "id", new QFilter[] { filter });
			if (purObj != null) {
				return purObj.getLong("id");
			} else {
				return 0L;
			}
		}
		
		priorityParam.setCopyType("1");
		return dynamicObject.getLong("id");
	}
	
	
	// 根据日期过滤取价数据
	private void getResultData(List<Map<String, Object>> list, List<Map<String, Object>> reList, Map<String, Object> param) {
		// Appends every row whose validity window contains the param date: effectdate <= date <
		// expdate. Example: a window from day 10 to day 20 accepts day 10 and day 19, but not day
		// 20. Both dates are read from every row and the param must hold a date.
		for (Map<String, Object> map : list) {
			Date date = (Date) param.get("date");
			Date effectDate = (Date) map.get("effectdate");
			Date expDate = (Date) map.get("expdate");
			if (logger.isDebugEnabled()) {
    			logger.debug("getResultData filter date==>{},effectDate==>{},expDate==>{}", date, effectDate, expDate);
    		}
			
			if (effectDate.compareTo(date) <= 0 &&
					expDate.compareTo(date) > 0) {
				reList.add(map);
			}
		}
	}


	// 查询卷算明细数据
	private void getStructureData(MatCostParam matCostParam) {
		
		// Bulk-loads effective-result entry rows for the requested cost types, materials and the
		// cost info ids gathered by setMatIds, flattening each entry row into a map grouped under
		// costtype@material@keycol like getMatCostInfo. There is no keycol, date, status or enable
		// filter here; dates are applied later by getResultData, and keys are matched exactly.
		String selectFields = "id,costtype,matcostid,material,keycol,keycolid,effectdate,expdate,"
				+ "entryentity.resource resource,entryentity.element element,entryentity.subelement subelement,"
				+ "entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice,"
				+ "entryentity.submaterial submaterial,entryentity.submatvers submatvers,"
				+ "entryentity.subauxproperty subauxproperty,entryentity.activity activity,entryentity.datatype datatype,entryentity.calcbasis calcbasis"
				+ ",entryentity.subkeycol subkeycol,entryentity.subkeycolid subkeycolid";
		
		// #region 过滤条件
		QFilter filter = new QFilter("costtype", "in", matCostParam.getCostTypeIds());
		filter.and("material", "in", matCostParam.getQueryMatIds());
		filter.and("matcostid", "in", matCostParam.getMatIds());
		
		logger.info("query getStructureData param,costtype ==>{},material==>{},matId==>{}", matCostParam.getCostTypeIds(), 
				matCostParam.getQueryMatIds(), matCostParam.getMatIds());
		
		// Datatype "2" keeps entry datatypes 2 and 3, datatype "3" keeps 2 and 4; both exclude the
		// datatype 1 summary row that createEffInfoObj writes.
		if (subMatItem.equals(matCostParam.getDatatype())) {
			filter.and("entryentity.datatype", "in", Sets.newHashSet("2", "3"));
		}
		
		if (subMatComItem.equals(matCostParam.getDatatype())) {
			filter.and("entryentity.datatype", "in", Sets.newHashSet("2", "4"));
		}
		
		// #endregion	
			
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
				"cad_calceffectiveresult", selectFields, new QFilter[] {filter});

		Map<String, List<Map<String, Object>>> resultMap = new HashMap<>(10);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// #region 获取key
			String key = dynamicObject.getString("costtype") + "@" + dynamicObject.getString("material") + "@"
					+ dynamicObject.getString("keycol");
			
			// #endregion
			
			// #region 转换数据结构
			Map<String, Object> dataMap = new HashMap<>(2);
			// Header fields are repeated on every entry row map, so a record with four entries
			// yields four maps under one key.
			dataMap.put("id", dynamicObject.getLong("id"));
			dataMap.put("matcostinfoid", dynamicObject.getLong("matcostid"));
			dataMap.put("costtype", dynamicObject.getLong("costtype"));
			dataMap.put("keycol", dynamicObject.getString("keycol"));
			dataMap.put("keycolid", dynamicObject.getLong("keycolid"));
			dataMap.put("material", dynamicObject.getLong("material"));
			dataMap.put("effectdate", dynamicObject.getDate("effectdate"));
			dataMap.put("expdate", dynamicObject.getDate("expdate"));
			
			dataMap.put("subkeycol", dynamicObject.getString("subkeycol"));
			dataMap.put("subkeycolid", dynamicObject.getLong("subkeycolid"));
			dataMap.put("resource", dynamicObject.getLong("resource"));
			dataMap.put("element", dynamicObject.getLong("element"));
			dataMap.put("subelement", dynamicObject.getLong("subelement"));
			dataMap.put("qty", dynamicObject.getBigDecimal("qty"));
			dataMap.put("price", dynamicObject.getBigDecimal("price"));
			dataMap.put("stdprice", dynamicObject.getBigDecimal("stdprice"));
			dataMap.put("submaterial", dynamicObject.getLong("submaterial"));
			dataMap.put("submatvers", dynamicObject.getLong("submatvers"));
			dataMap.put("subauxproperty", dynamicObject.getLong("subauxproperty"));
			dataMap.put("activity", dynamicObject.getLong("activity"));
			dataMap.put("datatype", dynamicObject.getString("datatype"));
			dataMap.put("calcbasis", dynamicObject.getString("calcbasis"));
			

			resultMap.computeIfAbsent(key, s -> new ArrayList<>()).add(dataMap);
			// #endregion
		}
		
		// Replaces the effective-result map as a whole; getStandPriceByParam reads it for every
		// param in the second pass.
		matCostParam.setEffectiveResult(resultMap);
	}

	// 根据卷算维度获取keyCol
	private void getKeyCol(Map<String, Object> param, MatCostParam matCostParam) {
		// Builds the keycol for one param from the material's dimension settings under its mapped
		// cost type: default dimensions from the dimension string, plus extension fields from
		// entryentity, each read from the param map. Any absent value sets keycol "-1", which is
		// not added to keyCols. Without dimension settings only material goes into the key. Then,
		// with priority pricing on, coarser keycols are added for the fallbacks.
		Long material = Long.parseLong(param.get("material").toString());
		Long costType = getCostTypeByParam(param, matCostParam);
		Long simCostType = matCostParam.getCostMap().get(costType);
		Map<Long, DynamicObject> map = matCostParam.getMatDimensionIdMap().get(simCostType);
		Map<Long, Boolean> matPrioPriceMap = matCostParam.getMatPrioPriceMap().get(simCostType);
		Map<String, Object> keyColMap = new HashMap<>(10);
		keyColMap.put("material", material);
		List<String> extColList = new ArrayList<>(10);
		boolean flag = true;
		if (map != null) {
			DynamicObject dynamicObject = map.get(material);
			if (dynamicObject != null) {
				// 获取默认卷算维度
				Set<String> dimensionsFields = getDimensions(dynamicObject.getString("dimension"));
				for (String field : dimensionsFields) {
					Object value = param.get(field);
					// Stops at the first absent dimension; the keycol becomes "-1" and no fallback
					// keys are built.
					if (value == null || CadEmptyUtils.isEmpty(value.toString())) {
						logger.info("当前物料==>{},对应的卷算维度值为空==>{}", param.get("material"), field);
						flag = false;
						break;
					}
					
					// The param key assist is stored in the key map as auxproperty.
					if ("assist".equals(field)) {
						keyColMap.put("auxproperty", value);
					} else {
						keyColMap.put(field, value);
					}
				}
				
				// 获取扩展卷算维度
				DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
				for (DynamicObject obj : entryEntity) {
					String field = obj.getString("field");
					Object value = param.get(field);
					// Extension dimensions are also collected in extColList, which every
					// getCalcKey call receives.
					if (field == null || value == null || CadEmptyUtils.isEmpty(value.toString())) {
						logger.info("当前物料==>{},对应的卷算维度值为空==>{}", param.get("material"), field);
						flag = false;
						break;
					}
					extColList.add(field);
					keyColMap.put(field, value);
				}
			}
		}
		
		if (!flag) {
			param.put("keycol", "-1");
			return;
		}

		// 根据维度获取keycol
		String keyCol = CalcKeyHelper.getCalcKey(keyColMap, extColList, false).getKeycol();
		
		if (logger.isDebugEnabled()) {
			logger.debug("当前物料==>{},获取到keyCol为 ==>{}", material, keyCol);
		}
		// Computed by getCalcKey with the third argument false; the old path retries with true
		// when this yields an empty keycol.
		param.put("keycol", keyCol);
		
		// Every keycol, fallbacks included, is gathered so getMatCostInfo can filter all of them
		// in one query.
		matCostParam.getKeyCols().add(keyCol);
		if (!matCostParam.isPriorityPricing()) return;
		if (matCostParam.isPrioPriceOld() && matCostParam.isPriority()) {
			// The old path needs the key map to hold exactly material, configuredcode and
			// tracknumber; any extra dimension or extension field means no fallbacks.
			if (keyColMap.size() != 3 || 
				!keyColMap.keySet().containsAll(Sets.newHashSet("material", "configuredcode", "tracknumber"))) {
				return;
			}
			
			// A missing or "0" configured code or track number disables the fallbacks as well.
			if (param.get("configuredcode") == null 
				|| "0".equals(param.get("configuredcode").toString()) 
				|| param.get("tracknumber") == null
				|| "0".equals(param.get("tracknumber").toString())) {
				logger.info("当前物料==>{}对应的配置号或跟踪号为空，不支持优先级取价", material);
				return;
			}
		
			if (CadEmptyUtils.isEmpty(param.get("keycol").toString())) {
				param.put("keycol", CalcKeyHelper.getCalcKey(keyColMap, extColList, true).getKeycol());
				matCostParam.getKeyCols().add(param.get("keycol").toString());
			}
			
			// Marks the param for the old priority path; getStandPriceByPriorityOld requires this
			// key.
			param.put("configTrackKeyCol", param.get("keycol"));
			
			// Priority B: the key without tracknumber. Example: material, configuredcode,
			// tracknumber becomes material, configuredcode.
			if (matCostParam.getPriorityList().contains("B")) {
				keyColMap.remove("tracknumber");
				String configCodeKeyCol = CalcKeyHelper.getCalcKey(keyColMap, extColList, false).getKeycol();
				logger.info("当前物料==>{},获取到物料+配置号维度keyCol为 ==>{}", material, configCodeKeyCol);
				param.put("configCodeKeyCol", configCodeKeyCol);
				matCostParam.getKeyCols().add(configCodeKeyCol);
			}
		
			// Priority D: the key from material alone; removing tracknumber again after B has no
			// effect.
			if (matCostParam.getPriorityList().contains("D")) {
				keyColMap.remove("tracknumber");
				keyColMap.remove("configuredcode");
				String materialKeyCol = CalcKeyHelper.getCalcKey(keyColMap, extColList, false).getKeycol();
				logger.info("当前物料==>{},获取到物料keyCol为 ==>{}", material, materialKeyCol);
				param.put("materialKeyCol", materialKeyCol);
				matCostParam.getKeyCols().add(materialKeyCol);
			}
		} else {
			// New path: only materials flagged true under the mapped cost type get a
			// materialKeyCol.
			if (matPrioPriceMap == null || !matPrioPriceMap.containsKey(material) || !matPrioPriceMap.get(material)) {
				return;
			}
			// The key map is reduced to material, while extColList still passes the extension
			// field names to getCalcKey.
			keyColMap.clear();
			keyColMap.put("material", material);
			
			String materialKeyCol = CalcKeyHelper.getCalcKey(keyColMap, extColList, false).getKeycol();
			logger.info("当前物料==>{},获取到物料keyCol为 ==>{}", material, materialKeyCol);
			param.put("materialKeyCol", materialKeyCol);
			matCostParam.getKeyCols().add(materialKeyCol);
		}
	}

	/**
	 * Returns the cost type from orgCostMap: keyed by the param's invorg in multi-factory mode,
	 * otherwise by the request org. The result is null when that org has no active relation, and
	 * lookup keys then begin with "null".
	 */
	private Long getCostTypeByParam(Map<String, Object> param, MatCostParam matCostParam) {
		Long org = matCostParam.getOrg();
		if (matCostParam.isMulFactory()) {
			org = Long.parseLong(param.get("invorg").toString());
		}
		
		return matCostParam.getOrgCostMap().get(org);
	}

	/**
	 * Bulk-loads audited (status C), enabled cost info entries for all collected materials, cost
	 * types and keycols and groups the flattened entry rows under costtype@material@keycol in
	 * matCostParam's result. The in-filters are not paired per param, so rows for combinations no
	 * param asked for can be loaded; exact-key lookups ignore them.
	 */
	@SuppressWarnings("unchecked")
	private void getMatCostInfo(MatCostParam matCostParam, List<Map<String, Object>> params) {
		// #region 构建过滤条件
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("material", "in", matCostParam.getQueryMatIds()));
		filters.add(new QFilter("costtype", "in", matCostParam.getCostTypeIds()));
		// #endregion

		filters.add(new QFilter("keycol", "in", matCostParam.getKeyCols()));
		filters.add(new QFilter("status", "=", "C"));
		filters.add(new QFilter("enable", "=", Boolean.TRUE));
		
		// A single param filters on its exact date. Several params use the span from the earliest
		// to the latest date (addDateFilter), so rows valid on any date within that span are
		// loaded. getResultData then applies each param's own date.
		if (params.size() == 1) {
			Date date = (Date)params.get(0).get("date");
			filters.add(new QFilter("effectdate", "<=", date));
			filters.add(new QFilter("expdate", ">", date));
		} else {
			addDateFilter(filters, params);
		}
		
		logger.info("query getMatCostInfo param,costtype ==>{},material==>{},keycol==>{}", matCostParam.getCostTypeIds(), 
				matCostParam.getQueryMatIds(), matCostParam.getKeyCols());

		String selectFields = "id,costtype,material,keycol,keycolid,effectdate,expdate,entryentity.element.id element,"
				+ "entryentity.subelement.id subelement,entryentity.standardcost standardcost" 
				+ ",entryentity.stepamt stepamt";

		// #region 数据库查询转换
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
				"cad_matcostinfo", selectFields, filters.toArray(new QFilter[] {}));

		Map<String, List<Map<String, Object>>> resultMap = new HashMap<>(10);
		for (DynamicObject dynamicObject : dynamicObjects) {
			Long id = dynamicObject.getLong("id");

			// #region 获取key
			String key = dynamicObject.getString("costtype") + "@" + dynamicObject.getString("material") + "@"
					+ dynamicObject.getString("keycol");

			// #endregion

			// #region 转换数据结构
			Map<String, Object> dataMap = new HashMap<>(16);
			// One map per entry row with the header values repeated; a record with three
			// sub-elements gives three maps under its key.
			dataMap.put("matcostinfoid", id);
			dataMap.put("costtype", dynamicObject.getLong("costtype"));
			dataMap.put("keycol", dynamicObject.getString("keycol"));
			dataMap.put("keycolid", dynamicObject.getLong("keycolid"));
			dataMap.put("material", dynamicObject.getLong("material"));
			dataMap.put("effectdate", dynamicObject.getDate("effectdate"));
			dataMap.put("expdate", dynamicObject.getDate("expdate"));
			dataMap.put("element", dynamicObject.getLong("element"));
			dataMap.put("subelement", dynamicObject.getLong("subelement"));
			dataMap.put("standardcost", dynamicObject.getBigDecimal("standardcost"));
			dataMap.put("stepamt", dynamicObject.getBigDecimal("stepamt"));
			if (logger.isDebugEnabled()) {
				logger.debug("获取物料成本信息组装key为==>{}", key);
			}
			resultMap.computeIfAbsent(key, s -> new ArrayList<>()).add(dataMap);
			// #endregion
		}

		matCostParam.setResult(resultMap);
	}
		
	// 获取计划成本结果表
	private List<Map<String, Object>> getPlanCostInfo(PriorityParam priorityParam, String type, 
			MatCostParam matCostParam, Map<String, Object> param, String priceKeycol) {
		// Plan cost fallback: finds plan cost results for the material, the param's cost type and
		// the given keycol valid on the param date, takes the one with the latest calcdate, and
		// builds a new effective result and cost info record from it. Rows are returned in the
		// shape of the requested type and cached in planCostResult by plan id, so later params
		// hitting the same plan reuse them without creating more records. Saving happens in the
		// surrounding transaction, then attached copies are generated.
		List<Map<String, Object>> reList = new ArrayList<>(10);
		
		if (priceKeycol == null || CadEmptyUtils.isEmpty(priceKeycol)) {
			return reList;
		}
			
		Date date = (Date)param.get("date");
		
		QFilter filter = new QFilter("material", "=", param.get("material"));
		filter.and("costtype", "=", getCostTypeByParam(param, matCostParam));
		filter.and("keycol", "=", priceKeycol);
		filter.and("effectdate", "<=", date);
		filter.and("expdate", ">", date);
		
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_plancostcalcresult", 
				"id,calcdate", new QFilter[] {filter});
		if (dynamicObjects.isEmpty()) {
			logger.info("根据优先级获取工单计划成本为空，查询条件==>{}", filter);
			return reList;
		}
		
		long planCostId = 0L;
		Date effDate = null;
		for (DynamicObject dynamicObject : dynamicObjects) {
			long id = dynamicObject.getLong("id");
			Date effectDate = dynamicObject.getDate("calcdate");
			// The first row seeds the choice; later rows replace it only with a strictly later
			// calcdate, so ties keep the earlier row. Example: calcdates day 3, day 5, day 5 pick
			// the second row.
			if (CadEmptyUtils.isEmpty(planCostId) && effDate == null) {
				planCostId = id;
				effDate = effectDate;
			} else {
				if (effectDate.after(effDate)) {
					effDate = effectDate;
					planCostId = id;
				}
			}
		}
		
		// 加载计算日期最新的计划成本结果
		String selectFields = "id,billno,orderentryid,org,costtype,material,planqty,outamount,configuredcode"
				+ ",tracknumber,keycol,keycolid,effectdate,expdate,"
				+ "entryentity.calcbasis,entryentity.caltype,entryentity.submaterial,"
				+ "entryentity.needqty,entryentity.resource,"
				+ "entryentity.needamount,entryentity.subelement";
		// Reloaded with BusinessDataServiceHelper so the builders can read reference fields such
		// as costtype.id, material.id and keycolid.id and the entry rows.
		DynamicObject planDynamicObj = BusinessDataServiceHelper.load("sca_plancostcalcresult", 
				selectFields, new QFilter[] { new QFilter("id", "=", planCostId) })[0];
		logger.info("根据优先级获取到工单计划成本,单据编号==>{},生效时间==>{}", planDynamicObj.getString("billno"), planDynamicObj.getDate("effectdate"));

		// A cache hit returns the rows built for an earlier param of this call.
		List<Map<String, Object>> list = matCostParam.getPlanCostResult().get(planDynamicObj.getLong("id"));
		if (list != null) {
			reList.addAll(list);
			return reList;
		}
		
		// 根据计划成本创建物料成本信息和卷算明细
		DynamicObject effInfoObj = createEffInfoObj(planDynamicObj);
		
		if (effInfoObj.getDynamicObjectCollection("entryentity").isEmpty()) {
			return reList;
		}
		// Built after the effective result because it sums that record's entries, and it sets the
		// effective result's matcostid to its own new id.
		DynamicObject matCostInfoObj = createMatCostInfoObj(planDynamicObj, effInfoObj);
		
		
		// #region 数据库查询转换
		if ("eff".equals(type)) { // 卷算明细
			DynamicObjectCollection entryEntity = effInfoObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynamicObject : entryEntity) {
				// #region 转换数据结构
				Map<String, Object> dataMap = new HashMap<>(2);
				dataMap.put("id", effInfoObj.getLong("id"));
				dataMap.put("matcostinfoid", effInfoObj.getLong("matcostid"));
				dataMap.put("costtype", effInfoObj.getLong("costtype"));
				dataMap.put("keycol", effInfoObj.getString("keycol"));
				dataMap.put("keycolid", effInfoObj.getLong("keycolid"));
				dataMap.put("material", effInfoObj.getLong("material"));
				dataMap.put("effectdate", effInfoObj.getDate("effectdate"));
				dataMap.put("expdate", effInfoObj.getDate("expdate"));
				
				dataMap.put("resource", dynamicObject.getLong("resource"));
				dataMap.put("element", dynamicObject.getLong("element"));
				dataMap.put("subelement", dynamicObject.getLong("subelement"));
				dataMap.put("qty", dynamicObject.getBigDecimal("qty"));
				dataMap.put("price", dynamicObject.getBigDecimal("price"));
				dataMap.put("stdprice", dynamicObject.getBigDecimal("stdprice"));
				dataMap.put("submaterial", dynamicObject.getLong("submaterial"));
				dataMap.put("submatvers", dynamicObject.getLong("submatvers"));
				dataMap.put("subauxproperty", dynamicObject.getLong("subauxproperty"));
				dataMap.put("activity", dynamicObject.getLong("activity"));
				dataMap.put("datatype", dynamicObject.getString("datatype"));
				dataMap.put("calcbasis", dynamicObject.getString("calcbasis"));
				
				reList.add(dataMap);
				// #endregion
			}
		} else { // 物料成本信息
			
			DynamicObjectCollection entryEntity = matCostInfoObj.getDynamicObjectCollection("entryentity");
			
			for (DynamicObject dynamicObject : entryEntity) {
				// #region 转换数据结构
				Map<String, Object> dataMap = new HashMap<>(16);
				dataMap.put("matcostinfoid", matCostInfoObj.getLong("id"));
				dataMap.put("costtype", matCostInfoObj.getLong("costtype"));
				dataMap.put("keycol", matCostInfoObj.getString("keycol"));
				dataMap.put("keycolid", matCostInfoObj.getLong("keycolid"));
				dataMap.put("material", matCostInfoObj.getLong("material"));
				dataMap.put("effectdate", matCostInfoObj.getDate("effectdate"));
				dataMap.put("expdate", matCostInfoObj.getDate("expdate"));
				dataMap.put("element", dynamicObject.getLong("element"));
				dataMap.put("subelement", dynamicObject.getLong("subelement"));
				dataMap.put("standardcost", dynamicObject.getBigDecimal("standardcost"));
				dataMap.put("stepamt", dynamicObject.getBigDecimal("stepamt"));
				
				reList.add(dataMap);
				// #endregion
			}
		}
		// Cached before saving, so a later param gets the rows even if the save below fails.
		matCostParam.getPlanCostResult().put(planDynamicObj.getLong("id"), reList);
		// #endregion
				
		try (TXHandle handle = TX.required()){
			// TX.required joins a surrounding transaction when one exists. A save failure marks
			// rollback and is only logged; the rows are still returned and the attached step still
			// runs.
			try {
				SaveServiceHelper.save(new DynamicObject[] { matCostInfoObj });
				SaveServiceHelper.save(new DynamicObject[] { effInfoObj });
			} catch (Exception e) {
				handle.markRollback();
				logger.info("计划成本优先级取价复制异常==>{}", e);
			}
		}
		
		logger.info("计划成本优先级取价完成，开始进行附加成本类型复制");
		// Type and priority "3" select the plan cost remark in generateAttachData.
		priorityParam.setType("3");
		priorityParam.setMatId(matCostInfoObj.getLong("id"));
		priorityParam.setEffectId(effInfoObj.getLong("id"));
		priorityParam.setPriority("3");
		List<PriorityParam> priorityParams = new ArrayList<>(3);
		priorityParams.add(priorityParam);
		generateAttachDataCheck(priorityParams, matCostParam.getOrg(), matCostParam.getCostAccount());
		
		return reList;
	}
	
	/**
	 * Loads dimension settings for each mapped cost type and all requested materials. The old path
	 * stores them in matDimensionIdMap; the new path hands matCostParam itself to
	 * MatDimensionHelper.setDimensionAndPrioPriceByMatIds, and getKeyCol later reads
	 * matDimensionIdMap and matPrioPriceMap. With no mapped cost types nothing is loaded and
	 * getKeyCol keys on material alone.
	 */
	private void getMatDimension(MatCostParam matCostParam) {
		if (CadEmptyUtils.isEmpty(matCostParam.getSimCostTypes())) return;
		if (matCostParam.isPrioPriceOld()) {
			// 老版本只获取卷算维度
			for (Long simCostType : matCostParam.getSimCostTypes()) {
				Map<Long, DynamicObject> map = MatDimensionHelper.getDimensionByMatIds(simCostType, matCostParam.getMaterIds());
				matCostParam.getMatDimensionIdMap().put(simCostType, map);
			}
		} else {
			for (Long simCostType : matCostParam.getSimCostTypes()) {
				MatDimensionHelper.setDimensionAndPrioPriceByMatIds(matCostParam, simCostType, matCostParam.getMaterIds());
			}
		}
	}
	
	/**
	 * Loads the cost account's cost-type/org relations active at the current time and fills
	 * costTypeIds and orgCostMap; when two relations share an org, the later row wins. It then
	 * maps each cost type to the cost type of its first entry with attribute "1" in costMap and
	 * simCostTypes.
	 */
	private void setCostType(MatCostParam matCostParam) {
		Date date = TimeServiceHelper.now();
		QFilter filter = new QFilter("costaccount", "=", matCostParam.getCostAccount());
		filter.and("bizstatus", "=", "1");
		filter.and("effectdate", "<=", date);
		filter.and("invaliddate", ">", date);
		// Only cost types whose type is "0" take part.
		filter.and("costtype.type", "=", "0");

		StringJoiner selectField = new StringJoiner(",");
		selectField.add("costtype,costtype.name as name");
		// In multi-factory mode relations are matched by storage org unit against every requested
		// invorg and returned as org, so orgCostMap keys line up with the invorg read by
		// getCostTypeByParam; otherwise calorg is matched against the request org.
		if (matCostParam.isMulFactory()) {
			selectField.add("storageorgunit as org");
			filter.and("storageorgunit", "in", matCostParam.getInvOrg());
		} else {
			filter.and("calorg", "=", matCostParam.getOrg());
			selectField.add("calorg as org");
		}

		DynamicObjectCollection costTypes = QueryServiceHelper.query(
				"cal_bd_costtypeorg", selectField.toString(), new QFilter[] { filter });

		Set<Long> costTypeIds = new HashSet<>(16);
		Map<Long, Long> orgCostMap = new HashMap<>(16);
		for (DynamicObject costType : costTypes) {
			costTypeIds.add(costType.getLong("costtype"));
			orgCostMap.put(costType.getLong("org"), costType.getLong("costtype"));
			logger.info("取价接口查询对应的核算成本类型为==>{}", costType.getString("name"));
		}

		matCostParam.setCostTypeIds(costTypeIds);
		matCostParam.setOrgCostMap(orgCostMap);

		// With no cost types found, simCostTypes and costMap are left as they were, and
		// checkParams stops right after.
		if (!costTypeIds.isEmpty()) {

			Set<Long> simCostTypes = new HashSet<>(16);
			Map<Long, Long> costMap = new HashMap<>();
			DynamicObject[] load = BusinessDataServiceHelper.load(costTypeIds.toArray(),
					EntityMetadataCache.getDataEntityType("cad_costtype"));

			for (DynamicObject dynamicObject : load) {
				DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("costtypeentry");
				for (DynamicObject obj : entry) {
					// Only the first entry with attribute "1" counts for each cost type.
					if ("1".equals(obj.getString("costtypeattr"))) {
						simCostTypes.add(obj.getLong("costtype.id"));
						costMap.put(dynamicObject.getLong("id"), obj.getLong("costtype.id"));
						break;
					}
				}
			}
			matCostParam.setSimCostTypes(simCostTypes);
			matCostParam.setCostMap(costMap);
		}
	}

	/**
	 * Validates the request and seeds matCostParam. org, datatype and appid must be non-empty; an
	 * empty costAccount is replaced with the org's main or first enabled account. The params must
	 * supply at least one material and one invorg, and at least one cost type must resolve.
	 * Priority flags, sub-element targets and track priority are set last; each failure is logged
	 * and returns false.
	 */
	private boolean checkParams(MatCostParam matCostParam, List<Map<String, Object>> params, Long org, 
			Long costAccount, String datatype, String appid) {
		if (CadEmptyUtils.isEmpty(org) || CadEmptyUtils.isEmpty(datatype) || CadEmptyUtils.isEmpty(appid)) {
			logger.info("核算组织==>{}, 取价类别==>{},应用==>{},不能为空", org, datatype, appid);
			return false;
		}
		
		// The replacement account is used only inside this method and stored on matCostParam; the
		// caller's value is unchanged.
		if (CadEmptyUtils.isEmpty(costAccount)) {
			Long costAccountByCalOrg = getCostAccountByCalOrg(org);
			if (costAccountByCalOrg == null) {
				logger.info("未根据核算组织获取对应的成本账薄");
				return false;
			} else {
				costAccount = costAccountByCalOrg;
			}
		}
		
		matCostParam.setMulFactory(OrgHelper.isOrgEnableMultiFactory(org));
		matCostParam.setDatatype(datatype);
		matCostParam.setOrg(org);
		matCostParam.setCostAccount(costAccount);
		// 获取物料ID数据
		Set<Long> invOrgSet = new HashSet<>(16);

		for (Map<String, Object> param : params) {

			Object material = param.get("material");
			if (material != null) {
				// Both sets get the same ids here: materIds feeds dimension loading and
				// queryMatIds the query filters.
				matCostParam.getMaterIds().add(Long.parseLong(material.toString()));
				matCostParam.getQueryMatIds().add(Long.parseLong(material.toString()));
			}

			Object invOrg = param.get("invorg");
			if (invOrg != null) {
				invOrgSet.add(Long.parseLong(invOrg.toString()));
			}
		}

		// An invorg is required even when multi-factory is off and cost types are resolved by org
		// alone.
		if (matCostParam.getMaterIds().isEmpty() || invOrgSet.isEmpty()) {
			logger.info("MatCostInfoPriceService.checkParams not pass,materIds or invOrgSet is null");
			return false;
		}
		
		matCostParam.setInvOrg(invOrgSet);
		
		// 获取成本类型信息
		setCostType(matCostParam);
		if (CadEmptyUtils.isEmpty(matCostParam.getCostTypeIds())){
			logger.info("MatCostInfoPriceServiceImpl checkParams not pass, costType not find");
			return false;
		}
		
		// The priority flag is taken from the first param only and applies to the whole batch.
		matCostParam.setPriorityPricing(isPriorityPricing(params.get(0), appid));
		setSubElement(org, params, matCostParam);
		setPriority(matCostParam);
		return true;
	}
	
	/**
	 * Reads the enabled track-number setting of the org and cost account; with istrack on,
	 * priority is enabled and trackpriority is parsed by dropping its first and last characters
	 * and splitting on commas. Example: ",B,D," becomes [B, D]. Levels named A are left out.
	 */
	private void setPriority(MatCostParam matCostParam) {
		// 仅老版本优先级取价时读取跟踪号设置
		if (!matCostParam.isPriorityPricing() || !matCostParam.isPrioPriceOld()) {
			return;
		}
		
		QFilter filter = new QFilter("org", "=", matCostParam.getOrg());
		filter.and("costaccount", "=", matCostParam.getCostAccount());
		filter.and("enable", "=", true);
		
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_tracknumber_setting", "istrack,trackpriority", 
				new QFilter[] {filter});
		if (dynamicObject == null || !dynamicObject.getBoolean("istrack")) {
			return;
		}
		
		matCostParam.setPriority(true);
		String trackPriority = dynamicObject.getString("trackpriority");
		if (!CadEmptyUtils.isEmpty(trackPriority)) {
			// Assumes the stored value is wrapped in one delimiter character on each side.
			trackPriority = trackPriority.substring(1, trackPriority.length() - 1);
			for (String level : trackPriority.split(",")) {
				// A 不参与优先级取价
				if (!"A".equals(level)) {
					matCostParam.getPriorityList().add(level);
				}
			}
			
			logger.info("根据当前组织获取到优先级取价配置为==>{}", matCostParam.getPriorityList());
		}
	}
	
	/**
	 * Only appId "cal" can use priority pricing; then it is on unless the param's priority value
	 * is "0". Example: cal with no priority key gives true, cal with "0" gives false, any other
	 * appId gives false.
	 */
	private Boolean isPriorityPricing(Map<String, Object> param, String appId) {
		if (!"cal".equals(appId)) {
			return Boolean.FALSE;
		}

		if (param.get("priority") == null || !"0".equals(param.get("priority").toString())) {
			return Boolean.TRUE;
		}
		
		logger.info("参数设置，不按优先级取价");
		return Boolean.FALSE;
	}
	
	// 获取默认子要素
	private void setSubElement(Long org, List<Map<String, Object>> params, MatCostParam matCostParam) {
		
		// 获取默认物料子要素
		Set<Long> ids = new HashSet<>(10);
		// SE001 params collect their materials so their default sub-elements can be loaded per org
		// into matSubElementMap, which filterSubElement reads. SE002 to SE005 each write a fixed
		// subelement id into the param. Other types keep whatever subelement the caller passed.
		for (Map<String, Object> param : params) {
			Object subElementType = param.get("subelementtype");
			if (subElementType == null || CadEmptyUtils.isEmpty(subElementType.toString())) {
				continue;
			}
			
			String type = subElementType.toString();
			if ("SE001".equals(type)) {
				ids.add(Long.parseLong(param.get("material").toString()));
			}
			
			if ("SE002".equals(type)) {
				// Overwrites any subelement the caller supplied for these types.
				param.put("subelement", 773175492709890048L);
			}
			
			if ("SE003".equals(type)) {
				param.put("subelement", 773177997665679360L);
			}
			
			if ("SE004".equals(type)) {
				param.put("subelement", 773176352911296512L);
			}
			
			if ("SE005".equals(type)) {
				param.put("subelement", 773176488857077760L);
			}
		}
		
		if (!ids.isEmpty()) {
			Map<Long, Long[]> matEleMap = ElementHelper.getDefSubEles(org, ids, false);
			matCostParam.getMatSubElementMap().putAll(matEleMap);
		}
	}
	
	
	/**
	 * 获取物料的卷算维度
	 */
	@Override
	public Map<Long, String> getMaterialDimension(Long costType, List<Long> materialIds) {
		// Public lookup: returns null when the cost type has no default entry with attribute "1".
		// Otherwise each requested material maps to "material" when it has no dimension setting,
		// or to its dimension string minus the first character with "material" appended. A
		// repeated material id simply overwrites its own entry.
		Set<Long> matIds = new HashSet<>(materialIds);
		QFilter filter = new QFilter("id", "=", costType);
		filter.and("costtypeentry.costtypeattr", "=", "1");
		filter.and("costtypeentry.default", "=", Boolean.TRUE);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(
				"cad_costtype", "costtypeentry.costtype as costtype", new QFilter[] {filter});
		if (dynamicObject == null) {
			return null;
		}
		
		Map<Long, String> result = new HashMap<>(16);
		Map<Long, DynamicObject> costtype = MatDimensionHelper.getDimensionByMatIds(dynamicObject.getLong("costtype"), matIds);
		for (Long materialId : materialIds) {
			DynamicObject object = costtype.get(materialId);
			if (object == null) {
				result.put(materialId, "material");
			} else {
				String dimension = object.getString("dimension");
				// Example: a dimension string ",lot," yields "lot,material".
				result.put(materialId, dimension.substring(1) + "material");
			}
		}
		return result;
	}
	
	/**
	 * Drops the first and last characters and splits on commas. Example:
	 * ",configuredcode,tracknumber," gives {configuredcode, tracknumber}; an empty string gives an
	 * empty set.
	 */
	private Set<String> getDimensions(String dimension) {
		Set<String> set = new HashSet<>(16);
		if (dimension.length() == 0) return set;
		
		dimension = dimension.substring(1, dimension.length() - 1);
		String[] split = dimension.split(",");
		for (String item : split) {
			set.add(item);
		}
		
		return set;
	}
	
	/**
	* 根据核算组织取对应成本账薄，优先取主账簿
	*/
	public Long getCostAccountByCalOrg(Long org) {
		// Returns the first enabled account flagged as main for the org, else the first enabled
		// account returned, else null when the org has none.
		QFilter q = new QFilter("calorg", "=", org).and("enable", "=", Boolean.TRUE);

		DynamicObjectCollection costAccounts = QueryServiceHelper.query(
				"cal_bd_costaccount", "id,ismainaccount", q.toArray());
		DynamicObject mainCostAccount = null;
		if (costAccounts != null && !costAccounts.isEmpty()) {
			mainCostAccount = costAccounts.get(0);
			for (DynamicObject costAccount : costAccounts) {
				if (costAccount.getBoolean("ismainaccount")) {
					mainCostAccount = costAccount;
					break;
				}
			}
			
		} else {
			return null;
		}

		return mainCostAccount.getLong("id");
	}
	
	// 构造一个物料成本信息
	private DynamicObject createMatCostInfoObj(DynamicObject planDynamicObj, DynamicObject effInfoObj) {
		
		// Builds, without saving, an audited, enabled cost info record from the plan and the
		// effective result, with one entry per sub-element. standardcost sums stdprice over entry
		// datatypes 2 and 3, stepamt over datatypes 2 and 4; the datatype 1 summary row is left
		// out. A sub-element found only in datatype 4 rows gets no entry.
		Date now = new Date();
		// #region 构造物料成本信息对象，用来保存数据库
		DynamicObject matCostInfoOb = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
		matCostInfoOb.set("id", ID.genLongId());
		matCostInfoOb.set("costtype", planDynamicObj.getLong("costtype.id"));
		matCostInfoOb.set("currency", planDynamicObj.getLong("costtype.currency.id"));
		matCostInfoOb.set("material", planDynamicObj.getLong("material.id"));
		matCostInfoOb.set("configuredcode", planDynamicObj.getLong("configuredcode.id"));
		matCostInfoOb.set("tracknumber", planDynamicObj.getLong("tracknumber.id"));
		matCostInfoOb.set("remark", ResManager.loadKDString("当前单据按优先级取价复制生成，取价优先级为工单计划成本。", 
				"MatCostInfoPriceServiceImpl_6", "macc-cad-mservice"));
		matCostInfoOb.set("datasource", "syscopy");
		matCostInfoOb.set("effectdate", DateUtils.getDefaultEffectDate());
		matCostInfoOb.set("expdate", DateUtils.getDeFaultExpDate());
		matCostInfoOb.set("enable", "1");
		matCostInfoOb.set("status", "C");
		
		matCostInfoOb.set("keycol", planDynamicObj.getString("keycol"));
		matCostInfoOb.set("keycolid", planDynamicObj.getLong("keycolid.id"));
		matCostInfoOb.set("keycolid_id", planDynamicObj.getLong("keycolid.id"));
		
		matCostInfoOb.set("creator", 1L);
		matCostInfoOb.set("createtime", now);
		matCostInfoOb.set("modifier", 1L);
		matCostInfoOb.set("modifytime", now);
		matCostInfoOb.set("auditor", 1L);
		matCostInfoOb.set("audittime", now);

		// #region 获取成本要素信息
		// 获取成本要素
		DynamicObjectCollection planEntryEntity = planDynamicObj.getDynamicObjectCollection("entryentity");
		// Distinct sub-elements of the plan entries, used to look up each sub-element's element in
		// cad_elementdetail.
		Set<Long> subElements = planEntryEntity.stream().map(r -> r.getLong("subelement.id")).collect(Collectors.toSet());
		
		Map<Long, Long> subElementMap = new HashMap<>(subElements.size());
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_elementdetail", "subelement,element", 
				new QFilter[] {new QFilter("subelement", "in", subElements)});
		
		for (DynamicObject dynamicObject : dynamicObjects) {
			subElementMap.put(dynamicObject.getLong("subelement"), dynamicObject.getLong("element"));
		}
		
		Map<Long, BigDecimal> subElementCostMap = new HashMap<>(20);
		Map<Long, BigDecimal> subStepAmtMap = new HashMap<>(20);
		
		DynamicObjectCollection effInfoObjects = effInfoObj.getDynamicObjectCollection("entryentity");
		
		for (DynamicObject effInfoObject : effInfoObjects) {
			String datatype = effInfoObject.getString("datatype");
			// Example: entries (sub-element S, datatype 2, stdprice 5), (S, 3, 2), (S, 4, 1) give
			// standardcost 7 and stepamt 6 for S.
			if ("2".equals(datatype) || "3".equals(datatype)) {
				long subElement = effInfoObject.getLong("subelement");
				if (subElementCostMap.get(subElement) == null) {
					subElementCostMap.put(subElement, effInfoObject.getBigDecimal("stdprice"));
				} else {
					subElementCostMap.put(subElement, subElementCostMap.get(subElement).add(effInfoObject.getBigDecimal("stdprice")));
				}
			}
			
			if ("2".equals(datatype) || "4".equals(datatype)) {
				long subElement = effInfoObject.getLong("subelement");
				if (subStepAmtMap.get(subElement) == null) {
					subStepAmtMap.put(subElement, effInfoObject.getBigDecimal("stdprice"));
				} else {
					subStepAmtMap.put(subElement, subStepAmtMap.get(subElement).add(effInfoObject.getBigDecimal("stdprice")));
				}
			}
		}
		
		int i = 0;
		DynamicObjectCollection matCostInfoObEntry = matCostInfoOb.getDynamicObjectCollection("entryentity");
		// Entries follow HashMap iteration order, so seq does not follow sub-element ids.
		for (Map.Entry<Long, BigDecimal> entry : subElementCostMap.entrySet()) {
			DynamicObject dynamicObject = matCostInfoObEntry.addNew();
			dynamicObject.set("seq", i++);
			if (subElementMap.get(entry.getKey()) != null) {
				dynamicObject.set("element", subElementMap.get(entry.getKey()));
			}
			dynamicObject.set("subelement", entry.getKey());
			dynamicObject.set("standardcost", entry.getValue());
			if (subStepAmtMap.get(entry.getKey()) != null) {
				dynamicObject.set("stepamt", subStepAmtMap.get(entry.getKey()));
			}
		}
		
		// Links the effective result to the new cost info id before either record is saved.
		effInfoObj.set("matcostid", matCostInfoOb.getLong("id"));
		// #endregion
		
		// #endregion
		
		return matCostInfoOb;
	}
	
	// 构造一个卷算明细
	private DynamicObject createEffInfoObj(DynamicObject planDynamicObj) {
		// #region 构造卷算明细对象，用来保存数据库
		DynamicObject effInfoObj = BusinessDataServiceHelper.newDynamicObject("cad_calceffectiveresult");
		// Builds, without saving, an effective result from a plan: each plan entry with positive
		// needamount becomes one per-unit row, calcbasis "0" as a resource row (datatype 2) and
		// "1" or "2" as material rows (datatype 4 or 3); other bases are dropped. A final summary
		// row of datatype 1 totals qty, price and stdprice of the calcbasis "0" and "1" rows.
		effInfoObj.set("effectdate", DateUtils.getDefaultEffectDate());
		effInfoObj.set("expdate", DateUtils.getDeFaultExpDate());
		effInfoObj.set("costtype", planDynamicObj.getLong("costtype.id"));
		effInfoObj.set("material", planDynamicObj.getLong("material.id"));
		effInfoObj.set("configuredcode", planDynamicObj.getLong("configuredcode.id"));
		effInfoObj.set("tracknumber", planDynamicObj.getLong("tracknumber.id"));
		// rootnode holds the plan cost result id as a string.
		effInfoObj.set("rootnode", planDynamicObj.getString("id"));
		effInfoObj.set("keycol", planDynamicObj.getString("keycol"));
		effInfoObj.set("keycolid", planDynamicObj.getLong("keycolid.id"));
		effInfoObj.set("keycolid_id", planDynamicObj.getLong("keycolid.id"));
		effInfoObj.set("ismaindata", 1);
		effInfoObj.set("isleaf", "0");
		
		DynamicObjectCollection effInfoObEntry = effInfoObj.getDynamicObjectCollection("entryentity");
		
		// 获取计划成本分录子要素对应的成本要素
		DynamicObjectCollection planEntryEntity = planDynamicObj.getDynamicObjectCollection("entryentity");
		Set<Long> subElements = planEntryEntity.stream().map(r -> r.getLong("subelement.id")).collect(Collectors.toSet());

		Map<Long, Long> subElementMap = new HashMap<>(subElements.size());
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_elementdetail", "subelement,element", 
				new QFilter[] {new QFilter("subelement", "in", subElements)});
		
		for (DynamicObject dynamicObject : dynamicObjects) {
			subElementMap.put(dynamicObject.getLong("subelement"), dynamicObject.getLong("element"));
		}
		
		BigDecimal totalQty = BigDecimal.ZERO;
		BigDecimal totalStandPrice = BigDecimal.ZERO;
		BigDecimal totalPrice = BigDecimal.ZERO;

		for (DynamicObject planObj : planEntryEntity) { 
			BigDecimal qty = BigDecimal.ZERO;
			BigDecimal stdPrice = BigDecimal.ZERO;
			BigDecimal price = BigDecimal.ZERO;
			
			String calcBasis = planObj.getString("calcbasis");
			BigDecimal planQty = planDynamicObj.getBigDecimal("planqty");
			BigDecimal needAmount = planObj.getBigDecimal("needamount");
			// A null, zero or negative needamount skips the plan entry entirely, including from
			// the totals.
			if (needAmount == null || needAmount.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			// Per-unit values at 10 decimals, half-up. Example: planqty 4, needqty 8 and
			// needamount 20 give qty 2, stdprice 5 and price 2.5.
			qty = planObj.getBigDecimal("needqty").divide(planQty, 10, RoundingMode.HALF_UP);
			stdPrice = needAmount.divide(planQty, 10, RoundingMode.HALF_UP);
			price = stdPrice.divide(qty, 10, RoundingMode.HALF_UP);
			
			DynamicObject dynamicObject = effInfoObEntry.addNew();
			if ("0".equals(calcBasis)) { // 资源明细
				dynamicObject.set("resource", planObj.getLong("resource.id"));
				dynamicObject.set("element", subElementMap.get(planObj.getLong("subelement.id")));
				dynamicObject.set("subelement", planObj.getLong("subelement.id"));
				dynamicObject.set("datatype", "2");
				dynamicObject.set("calcbasis", planObj.getString("caltype"));
				dynamicObject.set("qty", qty);
				dynamicObject.set("price", price);
				dynamicObject.set("stdprice", stdPrice);
			} else if ("1".equals(calcBasis) || "2".equals(calcBasis)) {
				dynamicObject.set("element", subElementMap.get(planObj.getLong("subelement.id")));
				dynamicObject.set("subelement", planObj.getLong("subelement.id"));
				dynamicObject.set("qty", qty);
				dynamicObject.set("price", price);
				dynamicObject.set("stdprice", stdPrice);
				dynamicObject.set("submaterial", planObj.getLong("submaterial.id"));
				// Basis "1" rows are datatype 4, basis "2" rows datatype 3.
				dynamicObject.set("datatype", "1".equals(calcBasis) ? "4" : "3");
			} else {
				// The row added above is removed again for a calcbasis outside "0", "1" and "2".
				effInfoObEntry.remove(dynamicObject);
			}
			
			// calcbasis "2" rows are written but left out of the totals.
			if ("0".equals(calcBasis) || "1".equals(calcBasis)) {
				totalQty = totalQty.add(qty);
				totalStandPrice = totalStandPrice.add(stdPrice);
				totalPrice = totalPrice.add(price);
			}
		}
		
		// #region 卷算明细汇总行数据
		DynamicObject totalDynamicObject = effInfoObEntry.addNew();
		totalDynamicObject.set("element", ElementConstant.MATERIAL_ID);
		totalDynamicObject.set("subelement", 773175233367685120L);
		totalDynamicObject.set("qty", totalQty);
		totalDynamicObject.set("price", totalPrice);
		totalDynamicObject.set("stdprice", totalStandPrice);
		totalDynamicObject.set("datatype", "1");
		// #endregion
		// #endregion
		return effInfoObj;
	}
	
	// 多条参数时，取最小和最大日期作为查询条件
	private void addDateFilter(List<QFilter> filters, List<Map<String, Object>> params) {
		// effectDate ends up as the earliest param date and expDate as the latest; each then
		// bounds the opposite field in the filter below.
		Date effectDate = null;
		Date expDate = null;
		for (Map<String, Object> param : params) {
			Date date = (Date)param.get("date");
			if (effectDate == null) {
				effectDate = date;
				expDate = date;
			} else {
				if (date.before(effectDate)) {
					effectDate = date;
				}
				
				if (date.after(expDate)) {
					expDate = date;
				}
			}
		}
		
		// Example: param dates d1 < d2 < d3 give effectdate <= d3 and expdate > d1.
		filters.add(new QFilter("effectdate", "<=", expDate));
		filters.add(new QFilter("expdate", ">", effectDate));
	}
	
	/**
	 * Queries the database directly for one keycol under the param's cost type, valid on the param
	 * date; it runs under the priority lock, so records saved since the bulk load are found. For
	 * type "mat" rows take getMatCostInfo's map shape, otherwise getStructureData's with the same
	 * datatype entry filter. Unlike the bulk loads, it applies no status, enable or material
	 * filter.
	 */
	private List<Map<String, Object>> confirmQueryByKeyCol(String type, Map<String, Object> param, MatCostParam matCostParam, String priceKeycol) {
		List<Map<String, Object>> list = new ArrayList<>(16);
		QFilter filter = new QFilter("keycol", "=", priceKeycol);
		filter.and("costtype", "=", getCostTypeByParam(param, matCostParam));
		filter.and("effectdate", "<=", (Date)param.get("date"));
		filter.and("expdate", ">", (Date)param.get("date"));
		
		// "mat" selects cost info; any other type, including "eff", selects effective-result rows.
		if (MAT_PRICE.equals(type)) {
			String selectFields = "id,costtype,material,keycol,keycolid,effectdate,expdate,entryentity.element.id element,"
					+ "entryentity.subelement.id subelement,entryentity.standardcost standardcost" 
					+ ",entryentity.stepamt stepamt";

			// #region 数据库查询转换
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
					"cad_matcostinfo", selectFields, new QFilter[] {filter});
			for (DynamicObject dynamicObject : dynamicObjects) {
				Long id = dynamicObject.getLong("id");

				// #region 转换数据结构
				Map<String, Object> dataMap = new HashMap<>(16);
				dataMap.put("matcostinfoid", id);
				dataMap.put("costtype", dynamicObject.getLong("costtype"));
				dataMap.put("keycol", dynamicObject.getString("keycol"));
				dataMap.put("keycolid", dynamicObject.getLong("keycolid"));
				dataMap.put("material", dynamicObject.getLong("material"));
				dataMap.put("effectdate", dynamicObject.getDate("effectdate"));
				dataMap.put("expdate", dynamicObject.getDate("expdate"));
				dataMap.put("element", dynamicObject.getLong("element"));
				dataMap.put("subelement", dynamicObject.getLong("subelement"));
				dataMap.put("standardcost", dynamicObject.getBigDecimal("standardcost"));
				dataMap.put("stepamt", dynamicObject.getBigDecimal("stepamt"));

				list.add(dataMap);
			}
		} else {
			String selectFields = "id,costtype,matcostid,material,keycol,keycolid,effectdate,expdate,"
					+ "entryentity.resource resource,entryentity.element element,entryentity.subelement subelement,"
					+ "entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice,"
					+ "entryentity.submaterial submaterial,entryentity.submatvers submatvers,"
					+ "entryentity.subauxproperty subauxproperty,entryentity.activity activity,entryentity.datatype datatype,entryentity.calcbasis calcbasis"
					+ ",entryentity.subkeycol subkeycol,entryentity.subkeycolid subkeycolid";
			
			// Same entry datatype rule as getStructureData, so confirmed rows match what the bulk
			// load would have returned.
			if (subMatItem.equals(matCostParam.getDatatype())) {
				filter.and("entryentity.datatype", "in", Sets.newHashSet("2", "3"));
			}
			
			if (subMatComItem.equals(matCostParam.getDatatype())) {
				filter.and("entryentity.datatype", "in", Sets.newHashSet("2", "4"));
			}
			
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
					"cad_calceffectiveresult", selectFields, new QFilter[] {filter});
			
			for (DynamicObject dynamicObject : dynamicObjects) {
				// #region 转换数据结构
				Map<String, Object> dataMap = new HashMap<>(2);
				dataMap.put("id", dynamicObject.getLong("id"));
				dataMap.put("matcostinfoid", dynamicObject.getLong("matcostid"));
				dataMap.put("costtype", dynamicObject.getLong("costtype"));
				dataMap.put("keycol", dynamicObject.getString("keycol"));
				dataMap.put("keycolid", dynamicObject.getLong("keycolid"));
				dataMap.put("material", dynamicObject.getLong("material"));
				dataMap.put("effectdate", dynamicObject.getDate("effectdate"));
				dataMap.put("expdate", dynamicObject.getDate("expdate"));
				
				dataMap.put("subkeycol", dynamicObject.getString("subkeycol"));
				dataMap.put("subkeycolid", dynamicObject.getLong("subkeycolid"));
				dataMap.put("resource", dynamicObject.getLong("resource"));
				dataMap.put("element", dynamicObject.getLong("element"));
				dataMap.put("subelement", dynamicObject.getLong("subelement"));
				dataMap.put("qty", dynamicObject.getBigDecimal("qty"));
				dataMap.put("price", dynamicObject.getBigDecimal("price"));
				dataMap.put("stdprice", dynamicObject.getBigDecimal("stdprice"));
				dataMap.put("submaterial", dynamicObject.getLong("submaterial"));
				dataMap.put("submatvers", dynamicObject.getLong("submatvers"));
				dataMap.put("subauxproperty", dynamicObject.getLong("subauxproperty"));
				dataMap.put("activity", dynamicObject.getLong("activity"));
				dataMap.put("datatype", dynamicObject.getString("datatype"));
				dataMap.put("calcbasis", dynamicObject.getString("calcbasis"));
				
				list.add(dataMap);
				// #endregion
			}
		}
		
		// Logs only on a hit, together with the full param and the rows returned.
		if (!list.isEmpty()) {
			logger.info("优先级取价确认查询数据成功，参数==>{},返回数据==>{}", param, list);
		}
		
		return list;
	}
}
