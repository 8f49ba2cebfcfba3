/*
 * Runs plan cost calculation for a list of requests passed as maps, converting each request's
 * values with fastjson's TypeUtils. Results and failure reasons are gathered into one answer map,
 * and no calculation logs are written.
 */
package kd.macc.cad.business.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Plan cost calculation asked for directly by other apps: each request names a plan bill entry as
 * a calculation log does (billtype, orderentryid, plancosttype, releasedate, appnum optional) and
 * is calculated by {@link PlanCostCalcHelper} without a log.
 */
public class PlanCostCalcHelperExt {

    private PlanCostCalcHelperExt() {
    }

    /**
     * Calculates the requests; the answer holds "status" ("success", or "fail" when any failed),
     * "msg" (the reasons of the failed ones) and "data" (orderentryid, id and outamount of each
     * plan cost record written).
     */
    public static Map<String, Object> planCostCalcNew(List<Map<String, Object>> params) {
        // Requests run in order and independently. A KDBizException adds its message to errors and
        // the next request goes on, while any other exception ends the call with no answer.
        List<Map<String, Object>> data = new ArrayList<>(params.size());
        List<String> errors = new ArrayList<>(4);
        for (Map<String, Object> param : params) {
            Long orderEntryId = TypeUtils.castToLong(param.get("orderentryid"));
            // A missing appnum defaults to "sca", the standard cost app.
            String appNum = param.get("appnum") == null ? "sca" : param.get("appnum").toString();
            try {
                DynamicObject result = PlanCostCalcHelper.calcPlanCost(String.valueOf(param.get("billtype")), orderEntryId,
                        TypeUtils.castToLong(param.get("plancosttype")), TypeUtils.castToDate(param.get("releasedate")), appNum);
                Map<String, Object> item = new HashMap<>(4);
                item.put("orderentryid", orderEntryId);
                item.put("id", result.getLong("id"));
                item.put("outamount", result.getBigDecimal("outamount"));
                data.add(item);
            } catch (KDBizException e) {
                errors.add(e.getMessage());
            }
        }
        Map<String, Object> info = new HashMap<>(4);
        // Example: three requests with one failing give status "fail", two data items, and a msg
        // holding the one reason. When none fail, msg is an empty string.
        info.put("status", errors.isEmpty() ? "success" : "fail");
        info.put("msg", String.join(";", errors));
        info.put("data", data);
        return info;
    }
}
