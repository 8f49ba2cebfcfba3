/*
 * Builds a StandCostCalcParam for a standard cost calculation from a RollingRequest and a check
 * type. build sets fixed flags first, then fills in the price precision and the production
 * organisations for the request's cost type. It then copies the request's materials and turns each
 * one into a key column and an '@'-joined entry string. Last, it looks up the BOM, routing and
 * price rule schemes, each with a fallback, and records the current user as executor. All members
 * are static and hold no state between calls.
 */
package kd.macc.cad.mservice.ai.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.mservice.ai.dto.RollingRequest;

/**
 * 标准成本核算参数构建器
 * 
 * 根据滚动请求数据构建StandCostCalcParam核算参数对象。
 */
public class StandCostCalcParamBuilder {
	
	/**
	 * Shared by the loaders, which log a warning here and then fall back instead of throwing.
	 */
	private static final Log logger = LogFactory.getLog(StandCostCalcParamBuilder.class);
	
	/** 默认单价精度 */
	private static final int DEFAULT_PRICE_PRECISION = 4;
	
	/**
	 * 构建标准成本核算参数
	 * 
	 * @param request 滚动请求对象
	 * @param checktype 核算类型
	 * @return 标准成本核算参数对象
	 */
	public static StandCostCalcParam build(RollingRequest request, int checktype) {
		// A new parameter object is made on every call, so results from earlier builds are never
		// reused.
		StandCostCalcParam param = new StandCostCalcParam();
		
		// ========== 基础信息 ==========
		Long costTypeId = request.getCostTypeId();
		param.setCostTypeId(String.valueOf(costTypeId));
		// The calculation date is the time build runs; nothing in the request sets it.
		param.setCalcDate(new Date());
		param.setCheckType(checktype);
		param.setScopetype(1);
		param.setCalcCurLevel(true);
		param.setLastBatchCalculate(true);
		
		// ========== BOM/工艺路线 - 默认开启 ==========
		param.setStartBomRuleCalc(true);
		// Both rule calculations are switched on before any rule scheme is looked up, so they stay
		// on even when no scheme is found further down.
		param.setStartRouteRuleCalc(true);
		
		// ========== 单价精度 ==========
		int precision = loadPricePrecision(costTypeId);
		// Comes from the cost type's currency, or 4 when the cost type is missing or loading
		// fails.
		param.setPriceprecision(precision);
		
		// ========== 生产组织列表 ==========
		Set<Long> productOrgs = loadProductOrgs(costTypeId);
		// May be empty, because loadProductOrgs swallows query failures.
		param.setProductOrgs(productOrgs);
		
		// ========== 材料信息 ==========
		List<String> matEntryInfos = new ArrayList<>(10);
		List<Material> materials = request.getMaterials();
		// With null or empty materials, setMaterials and setKeycols are never called, but an empty
		// matEntryInfos list is still set below.
		if (materials != null && !materials.isEmpty()) {
			param.setMaterials(materials);
			// 构造 keycols
			List<String> keycols = new ArrayList<>(materials.size());
			for (Material mat : materials) {
				keycols.add(mat.getKeycol());
				Long matId = mat.getMaterialId();
				Long auxpropId = mat.getMaterialAuxPropId();
				Long configuredCodeId = mat.getConfiguredcode();
				Long trackNumberId = mat.getTracknumber();
				Long projectId = mat.getProject();
				Long matgroupId = 0L;
				String matcalcprop = " ";
				String lot = " ";
				// Nine '@'-separated fields with lot and calc property fixed to a single space and
				// the last two fixed to 0; for example, material 100, aux prop 200 and the other
				// ids null give "100@200@null@null@null@ @ @0@0", because string concatenation
				// prints a null Long as "null".
				String matInfo = matId+"@"+auxpropId+"@"+configuredCodeId+"@"+trackNumberId+"@"+projectId+"@"+lot+"@"+matcalcprop+"@"+matgroupId+"@"+0;
				matEntryInfos.add(matInfo);
			}
			// Key columns keep the order of the materials list, one per material.
			param.setKeycols(keycols);
		}
		param.setMatEntryInfos(matEntryInfos);
		
		// ========== 规则配置 ==========
		// BOM/工艺路线替代规则：取成本类型下启用的默认方案，没有则取成本类型为0的方案
		QFilter filter = new QFilter("costtype", "=", costTypeId);
		QFilter enableFilter = new QFilter("enable", "=", true);
		QFilter defaultFilter = new QFilter("default", "=", true);
		// The three filters are combined, so only an enabled default scheme of this cost type
		// matches; queryOne yields null when none does.
		DynamicObject bomRule = QueryServiceHelper.queryOne("cad_bomrulesetting", "id",
				new QFilter[]{filter, enableFilter, defaultFilter});
		if (bomRule == null) {
			// The fallback searches schemes stored under cost type 0 and still requires them to be
			// enabled and default.
			filter = new QFilter("costtype", "=", 0L);
			bomRule = QueryServiceHelper.queryOne("cad_bomrulesetting", "id",
					new QFilter[]{filter, enableFilter, defaultFilter});
		}
		// If neither query finds a scheme, the BOM rule setting is left unset on the parameter.
		if (bomRule != null) {
			param.setBomRuleSetting(bomRule.getLong("id"));
		}
		// The filter is rebuilt because the BOM fallback may have replaced it with the cost-type-0
		// filter.
		filter = new QFilter("costtype", "=", costTypeId);
		DynamicObject routeRule = QueryServiceHelper.queryOne("cad_routerulesetting", "id",
				new QFilter[]{filter, enableFilter, defaultFilter});
		if (routeRule == null) {
			filter = new QFilter("costtype", "=", 0L);
			routeRule = QueryServiceHelper.queryOne("cad_routerulesetting", "id",
					new QFilter[]{filter, enableFilter, defaultFilter});
		}
		if (routeRule != null) {
			param.setRouteRuleSetting(routeRule.getLong("id"));
		}
		// Unlike the BOM and routing lookups, this query filters only by cost type, with no
		// enabled or default condition.
		DynamicObject pricePlan = QueryServiceHelper.queryOne("cad_calcruleplan", "id",
				new QFilter[] { new QFilter("costtype", "=", costTypeId) });
		// 未查到价格规则方案时使用默认价格规则方案
		if (pricePlan != null) {
			param.setPriceRuleScheme(pricePlan.getLong("id"));
		} else {
			param.setPriceRuleScheme(PriceRuleConstants.DELRULEPLAN_ID);
		}
		
		// The executor is whoever is the current user when build runs.
		param.setExecutorId(UserServiceHelper.getCurrentUserId());
		return param;
	}
	
	/**
	 * 加载成本类型的单价精度
	 * 
	 * @param costTypeId 成本类型ID
	 * @return 单价精度
	 */
	private static int loadPricePrecision(Long costTypeId) {
		try {
			DynamicObject costType = BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");
			if (costType == null) {
				return DEFAULT_PRICE_PRECISION;
			}
			// The precision is read through the cost type's currency reference.
			return costType.getInt("currency.priceprecision");
		} catch (Exception e) {
			logger.warn("加载成本类型单价精度失败，使用默认值4。costTypeId={}", 
					costTypeId, e);
			return DEFAULT_PRICE_PRECISION;
		}
	}
	
	/**
	 * 加载成本类型关联的生产组织列表（来自 cal_bd_costtypeorg）
	 * 
	 * @param costTypeId 成本类型ID
	 * @return 生产业务组织ID集合（可能为空集合）
	 */
	private static Set<Long> loadProductOrgs(Long costTypeId) {
		Set<Long> orgIds = new HashSet<>(16);
		try {
			QFilter filter = new QFilter("costtype", "=", costTypeId);
			// Only organisation links whose bizstatus is "1" are counted.
			filter.and("bizstatus", "=", "1");
			DynamicObjectCollection orgList = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg",
					new QFilter[] { filter });
			for (DynamicObject org : orgList) {
				Long orgId = org.getLong("calorg");
				// Null and zero organisation ids are skipped, and the set drops duplicates.
				if (orgId != null && orgId != 0L) {
					orgIds.add(orgId);
				}
			}
		} catch (Exception e) {
			// After a failure, the ids gathered before it are returned, which may be none.
			logger.warn("加载成本类型关联生产组织失败。costTypeId={}", costTypeId, e);
		}
		return orgIds;
	}
	
	/**
	 * 从成本类型加载默认规则配置（BOM规则、工艺路线规则、价格规则）
	 * 如果成本类型配置了规则方案，则按方案自动开启；否则用0表示"未配置"
	 * 
	 * @param param 标准成本核算参数
	 * @param costTypeId 成本类型ID
	 */
	private static void fillRuleSettings(StandCostCalcParam param, Long costTypeId) {
		try {
			DynamicObject costType = BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");
			if (costType == null) {
				return;
			}
			// BOM替代规则方案
			DynamicObject bomRule = costType.getDynamicObject("bomrule");
			if (bomRule != null) {
				param.setBomRuleSetting(bomRule.getLong("id"));
				param.setStartBomRuleCalc(true);
			} else {
				param.setBomRuleSetting(0L);
				param.setStartBomRuleCalc(false);
			}
			// 工艺路线替代规则方案
			DynamicObject routeRule = costType.getDynamicObject("routerule");
			if (routeRule != null) {
				param.setRouteRuleSetting(routeRule.getLong("id"));
				param.setStartRouteRuleCalc(true);
			} else {
				param.setRouteRuleSetting(0L);
				param.setStartRouteRuleCalc(false);
			}
			// 价格规则方案
			DynamicObject rulePlan = costType.getDynamicObject("ruleplan");
			param.setPriceRuleScheme(rulePlan == null ? 0L : rulePlan.getLong("id"));
		} catch (Exception e) {
			logger.warn("加载成本类型规则配置失败，使用默认值。costTypeId={}", costTypeId, e);
			param.setBomRuleSetting(0L);
			param.setRouteRuleSetting(0L);
			param.setPriceRuleScheme(0L);
			param.setStartBomRuleCalc(false);
			param.setStartRouteRuleCalc(false);
		}
	}
	
	/**
	 * Private, so the class is used only through its static build method.
	 */
	private StandCostCalcParamBuilder() {
		// 禁止实例化
	}
}
