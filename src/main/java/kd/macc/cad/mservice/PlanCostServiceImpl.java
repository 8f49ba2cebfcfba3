/*
 * Recomputes plan costs from sca_plancostcalclog records. autoCalc and selCalc each build a query
 * filter and pass it to executeCalc. executeCalc loads the matching records, groups them by
 * billtype and feeds them in batches of BATCH_SIZE to the aca or the default calculation helper,
 * chosen by appNum. planCostCalc is a separate entry that hands raw parameter maps straight to
 * PlanCostCalcHelperExt. Each entry reports its outcome in a returned map instead of throwing.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.calc.AcaPlanCostCalcHelper;
import kd.macc.cad.business.calc.PlanCostCalcHelper;
import kd.macc.cad.business.calc.PlanCostCalcHelperExt;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.cad.mservice.api.PlanCostService;

/**
 * 计划成本计算
 */
public class PlanCostServiceImpl implements PlanCostService {
	private static final Integer BATCH_SIZE = 100;
	private static final Log logger = LogFactory.getLog(PlanCostServiceImpl.class);

	public Map<String, Object> autoCalc(Set<Long> orgs, String appNum) {
		// 查询过去一天,并且重新计算次数小于5次的计划成本计算记录
		LocalDateTime dateTime = LocalDateTime.of(LocalDate.now().minusDays(1L), LocalTime.MIN);
		// Midnight at the start of yesterday in the server's default time zone, so the window
		// covers all of yesterday and today.
		Date startTime = Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
		// 推送时间大于等于昨天,并且不晚于当天结束
		QFilter filter = new QFilter("syncdate", ">=", startTime);
		filter.and("syncdate", "<=", TimeUtils.getDayEndTime(new Date()));
		// 排除状态为01、02的记录
		filter.and("status", "not in", Sets.newHashSet("01", "02"));
		// 重新计算次数小于5次
		filter.and("trytimes", "<", 5);
		// An empty org set adds no org condition, so records of every org inside the window
		// qualify.
		if (!orgs.isEmpty()) {
			filter.and("org", "in", orgs);
		}
		return executeCalc(filter, appNum);
	}

	public Map<String, Object> selCalc(Set<Long> ids, String appNum) {
		// Recalculates exactly the chosen log records; the time window, status and retry limits of
		// autoCalc do not apply here.
		QFilter filter = new QFilter("id", "in", ids);
		return executeCalc(filter, appNum);
	}

	private Map<String, Object> executeCalc(QFilter filter, String appNum) {
		Map<String, Object> result = new HashMap<>();
		try {
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_plancostcalclog",
					"id,org,billtype,accountcosttype.id as accountcosttype,plancosttype.id as plancosttype,orderentryid,releasedate",
					new QFilter[] { filter });
			logger.info("计划成本计算重新执行,当前执行时间==>{},获取此次查询范围 ==>{},本次查询条数==>{}", new Object[] { new Date(), filter, Integer.valueOf(dynamicObjects.size()) });
			if (!dynamicObjects.isEmpty()) {
				// Grouping by billtype is needed because each helper call takes a single entity
				// number with its records.
				Map<String, List<DynamicObject>> map = new HashMap<>(20);
				for (DynamicObject dynamicObject : dynamicObjects) {
					String key = dynamicObject.getString("billtype");
					map.computeIfAbsent(key, r -> new ArrayList<>()).add(dynamicObject);
				}
				for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
					String entityNum = entry.getKey();
					// Example: 250 records of one billtype become views of 100, 100 and 50
					// records, each passed to the helper in turn.
					List<List<DynamicObject>> partition = Lists.partition(entry.getValue(), BATCH_SIZE.intValue());
					for (List<DynamicObject> list : partition) {
						// 重启计算
						if ("aca".equals(appNum)) {
							// appNum "aca" selects AcaPlanCostCalcHelper; any other value, null
							// included, falls to PlanCostCalcHelper.
							AcaPlanCostCalcHelper.planCostCalc(entityNum, list, false);
						} else {
							PlanCostCalcHelper.planCostCalc(entityNum, list,false);
						}
					}
				}
			}
			result.put("status", Boolean.valueOf(true));
			// count is the number of records queried, not the number successfully recalculated.
			result.put("count", Integer.valueOf(dynamicObjects.size()));
		} catch (Exception e) {
			// An exception in any batch skips the remaining batches, and the result reports status
			// false with count 0.
			logger.error("计划成本计算重新执行失败：", e);
			result.put("status", Boolean.valueOf(false));
			result.put("count", Integer.valueOf(0));
		}
		return result;
	}

	@Override
	public Map<String, Object> planCostCalc(List<Map<String, Object>> params) {
		logger.info("planCostCalc，start。params ==>{}", params);
		Map<String, Object> infoMap = new HashMap<>(16);
		// Null or empty input returns an empty map with no status key.
		if (CadEmptyUtils.isEmpty(params)) {
			return infoMap;
		}
		try {
			// 计算入口
			infoMap = PlanCostCalcHelperExt.planCostCalcNew(params);
		} catch (Exception e) {
			logger.error("计划成本计算失败：", e);
			// When the helper throws, infoMap is still the empty map created above, so the failure
			// result holds only status and msg.
			infoMap.put("status", "fail");
			infoMap.put("msg", e.getMessage());
			return infoMap;
		}
		logger.info("planCostCalc，end");
		return infoMap;
	}
}
