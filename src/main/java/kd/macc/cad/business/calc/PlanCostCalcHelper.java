/*
 * Calculates the plan cost of manufacturing plan bill entries and records the outcome.
 * planCostCalc walks the calculation logs, hands each logged entry, cost type and release date to
 * calcPlanCost, and writes status, message, time and retry count back to the log. calcPlanCost
 * loads the entry, prices its BOM components through getStandardCost and its routing operations
 * through resource rates, and collects the rows with addRow. Only then does it delete the previous
 * result of the same entry, cost type and app and save the new one. ref builds id-only references
 * so fields can point at base data without loading it.
 */
package kd.macc.cad.business.calc;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.helper.ProcessCostCalcHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.StdCalculateHelper;

/**
 * Plan cost calculation of plan bills (the entry of a manufacturing plan bill: material, qty, bom,
 * configuredcode, tracknumber in "entryentity"; the bill's org). The product's engine would
 * outgrow every caller here, so this is its smallest real behaviour, the part its callers read: the
 * entry's plan cost is, for each component of its BOM, the needed quantity (entry qty times the
 * quantity per unit) at the component's standard cost per sub-element in the plan cost type (its
 * cad_matcostinfo in force on the release date), plus, for each operation of its cost routing, the
 * needed resource quantity at the resource's standard rate in the plan cost type. The result is
 * the entry's plan cost record (sca_plancostcalcresult, replacing the one before: outamount and one
 * entry per component or resource and sub-element, calcbasis "2" component or "0" resource, with
 * needqty and needamount). Calculation logs (sca_plancostcalclog) end calculated ("02") or failed
 * ("03") with the reason in "msg"; a re-run counts one more try.
 */
public class PlanCostCalcHelper {

    private static final Log logger = LogFactory.getLog(PlanCostCalcHelper.class);

    /**
     * The result entity. calcPlanCost deletes from it and saves to it, matching records by order
     * entry, cost type and app.
     */
    private static final String RESULT = "sca_plancostcalcresult";

    private static final String BUSINESS = "macc-cad-business";

    private PlanCostCalcHelper() {
    }

    /** Calculates the logged plan bill entries of the entity for the standard cost app. */
    public static void planCostCalc(String entityNum, List<DynamicObject> calcLogs, boolean isFirstCalc) {
        planCostCalc(entityNum, calcLogs, isFirstCalc, "sca");
    }

    /**
     * Each log is handled on its own. A KDBizException marks only that log failed and the loop
     * goes on, but any other exception leaves the loop and leaves the remaining logs untouched.
     * appNum reaches the delete filter and the result record, so the "sca" and "aca" callers keep
     * separate results.
     */
    static void planCostCalc(String entityNum, List<DynamicObject> calcLogs, boolean isFirstCalc, String appNum) {
        for (DynamicObject calcLog : calcLogs) {
            // The status starts as calculated and changes only when the calculation throws. msg
            // stays null on success, so saving clears any earlier failure reason.
            String status = "02";
            String msg = null;
            try {
                calcPlanCost(entityNum, calcLog.getLong("orderentryid"), calcLog.getLong("plancosttype"),
                        calcLog.getDate("releasedate"), appNum);
            } catch (KDBizException e) {
                logger.info("计划成本计算失败：{}", e.getMessage());
                status = "03";
                msg = e.getMessage();
            }
            // The log is reloaded by id rather than saved from the passed object, and only status,
            // msg, calctime and trytimes are set on the loaded state before saving.
            DynamicObject log = BusinessDataServiceHelper.loadSingle(calcLog.getLong("id"), "sca_plancostcalclog");
            log.set("status", status);
            log.set("msg", msg);
            log.set("calctime", TimeServiceHelper.now());
            // The first run keeps trytimes as stored. Every later run adds one whether it succeeds
            // or fails, e.g. a log at 2 becomes 3 after a re-run.
            if (!isFirstCalc) {
                log.set("trytimes", log.getInt("trytimes") + 1);
            }
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }

    /**
     * Calculates and saves the plan cost of the plan bill entry under the plan cost type on the
     * date; a KDBizException says why it cannot be calculated.
     */
    public static DynamicObject calcPlanCost(String entityNum, Long orderEntryId, Long planCostTypeId, Date date, String appNum) {
        // The filter on entryentity.id brings back whole bills, so the entry itself is then found
        // by comparing each row's id.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNum, "id,billno,org,entryentity",
                new QFilter("entryentity.id", "=", orderEntryId).toArray());
        DynamicObject entry = null;
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("id") == orderEntryId) {
                    entry = row;
                }
            }
        }
        // When no bill or no matching row is found, the entry cannot be priced; the message names
        // the entity and the entry id.
        if (entry == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("计划单据%1$s的分录%2$s不存在。", "PlanCostCalcHelper_0", BUSINESS),
                    entityNum, orderEntryId));
        }
        DynamicObject bill = bills[0];
        Long materialId = entry.getLong("material.id");
        BigDecimal qty = entry.getBigDecimal("qty");
        // An org id of 0 means the bill has no org, so the BOM and routing lookups get an empty
        // list instead of a list holding 0.
        List<Long> orgs = bill.getLong("org.id") == 0L ? Collections.emptyList() : Collections.singletonList(bill.getLong("org.id"));

        // The new result is built in memory first. Nothing is deleted or saved until every
        // component and operation has been priced, so a KDBizException midway leaves the previous
        // result in place.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(RESULT);
        DynamicObjectCollection rows = result.getDynamicObjectCollection("entryentity");
        BigDecimal outAmount = BigDecimal.ZERO;
        DynamicObject bom = StdCalculateHelper.getBom(materialId, entry.getLong("configuredcode.id"), orgs, entry.getLong("bom.id"));
        // The map goes from component material id to quantity per unit. When no BOM is found there
        // are no component rows, but the entry can still carry resource rows.
        Map<Long, BigDecimal> components = bom == null ? Collections.emptyMap() : StdCalculateHelper.getBomEntries(bom);
        for (Map.Entry<Long, BigDecimal> component : components.entrySet()) {
            Map<Long, BigDecimal> unitCost = getStandardCost(planCostTypeId, component.getKey(), date);
            // Worked example: entry qty 10 and 2 per unit give needQty 20. A sub-element cost of 3
            // then gives a needamount of 60. One row is added per sub-element, and each is summed
            // into outAmount.
            BigDecimal needQty = qty.multiply(component.getValue());
            for (Map.Entry<Long, BigDecimal> cost : unitCost.entrySet()) {
                DynamicObject row = addRow(rows, "2", cost.getKey(), needQty, needQty.multiply(cost.getValue()));
                row.set("submaterial", ref("bd_material", component.getKey()));
                outAmount = outAmount.add(row.getBigDecimal("needamount"));
            }
        }
        // Each operation adds one row per sub-element of its resource's rate. If a resource has no
        // rate, the whole entry fails instead of the operation being skipped.
        for (DynamicObject operation : ProcessCostCalcHelper.getRouteOperations(materialId, orgs)) {
            Map<Long, BigDecimal> rates = ProcessCostCalcHelper.getResourceRates(planCostTypeId, operation.getLong("resource"));
            if (rates.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("工序%s的资源在计划成本类型下没有标准费率。",
                        "PlanCostCalcHelper_1", BUSINESS), operation.getString("operationno")));
            }
            // Example: entry qty 10 and operation qty 0.5 give needQty 5. A rate of 8 adds 40, so
            // together with the component above, outAmount ends at 100.
            BigDecimal needQty = qty.multiply(operation.getBigDecimal("qty"));
            for (Map.Entry<Long, BigDecimal> rate : rates.entrySet()) {
                DynamicObject row = addRow(rows, "0", rate.getKey(), needQty, needQty.multiply(rate.getValue()));
                row.set("resource", operation.get("resource"));
                outAmount = outAmount.add(row.getBigDecimal("needamount"));
            }
        }

        // The calc key stored on the result is built from the entry's material, configured code
        // and track number, with no extra key fields.
        Map<String, Object> keyValues = new HashMap<>(4);
        keyValues.put("material", materialId);
        keyValues.put("configuredcode", entry.getLong("configuredcode.id"));
        keyValues.put("tracknumber", entry.getLong("tracknumber.id"));
        Keycol keycol = CalcKeyHelper.getCalcKey(keyValues, Collections.emptyList(), true);
        // At most one result per entry, cost type and app is kept: the earlier one is deleted just
        // before the new one is saved.
        QFilter sameEntry = new QFilter("orderentryid", "=", orderEntryId).and("costtype", "=", planCostTypeId)
                .and("appnum", "=", appNum);
        DeleteServiceHelper.delete(RESULT, sameEntry.toArray());
        result.set("billno", bill.getString("billno"));
        result.set("srcbilltype", entityNum);
        result.set("orderentryid", orderEntryId);
        // org, material, configuredcode and tracknumber are copied as the loaded references, while
        // costtype is an id-only reference made by ref.
        result.set("org", bill.get("org"));
        result.set("costtype", ref("cad_costtype", planCostTypeId));
        result.set("material", entry.get("material"));
        result.set("configuredcode", entry.get("configuredcode"));
        result.set("tracknumber", entry.get("tracknumber"));
        result.set("planqty", qty);
        result.set("outamount", outAmount);
        result.set("keycol", keycol.getKeycol());
        result.set("keycolid", keycol.getId());
        result.set("appnum", appNum);
        result.set("calcdate", TimeServiceHelper.now());
        // The record takes effect on the release date passed in and runs until the engine's
        // maximal expiry date.
        result.set("effectdate", date);
        result.set("expdate", StandCostCalculateService.maxExpDate());
        SaveServiceHelper.save(new DynamicObject[]{result});
        return result;
    }

    /** The standard cost per sub-element of the material in the cost type on the date; a KDBizException without one. */
    private static Map<Long, BigDecimal> getStandardCost(Long costTypeId, Long materialId, Date date) {
        // Only records in force on the date are read: effective on or before it and expiring
        // strictly after it. A record that expires on the date itself is not used.
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("material", "=", materialId);
        filter.and("effectdate", "<=", date);
        filter.and("expdate", ">", date);
        // The query returns one row per sub-element entry of each record, with the newest
        // effective date first.
        DynamicObjectCollection costs = QueryServiceHelper.query("cad_matcostinfo",
                "id,entryentity.subelement subelement,entryentity.standardcost standardcost", filter.toArray(), "effectdate desc");
        if (costs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("物料%s在计划成本类型下没有生效的标准成本。",
                    "PlanCostCalcHelper_2", BUSINESS), materialId));
        }
        Map<Long, BigDecimal> unitCost = new LinkedHashMap<>(4);
        // Only the newest record's rows count; rows of older records that are also in force are
        // ignored. Rows with subelement 0 are skipped, and repeated sub-elements are added up,
        // e.g. rows of 2 and 1 for one sub-element give 3. A record with only such rows yields an
        // empty map, and its component then adds no row.
        long recordId = costs.get(0).getLong("id");
        for (DynamicObject cost : costs) {
            if (cost.getLong("id") == recordId && cost.getLong("subelement") != 0L) {
                unitCost.merge(cost.getLong("subelement"), cost.getBigDecimal("standardcost"), BigDecimal::add);
            }
        }
        return unitCost;
    }

    /**
     * Appends a row to the in-memory collection and returns it, so the caller can set the
     * component or resource reference on it.
     */
    private static DynamicObject addRow(DynamicObjectCollection rows, String calcBasis, Long subElementId, BigDecimal needQty,
                                        BigDecimal needAmount) {
        DynamicObject row = rows.addNew();
        row.set("calcbasis", calcBasis);
        row.set("subelement", ref("cad_subelement", subElementId));
        row.set("needqty", needQty);
        row.set("needamount", needAmount);
        return row;
    }

    /**
     * Makes an unsaved object of the entity carrying only the id, used to set a reference field
     * without querying the base data.
     */
    private static DynamicObject ref(String entity, Long id) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        return object;
    }
}
