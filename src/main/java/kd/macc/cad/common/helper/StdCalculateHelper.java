/*
 * Keeps the sales-order standard-cost calculation log up to date and supplies the BOM data the
 * calculation expands. The status writers load log rows by sales order entry id or by row id. They
 * route every change through setStatus, then save the rows in one batch. setStatus picks the
 * calculation or update fields by the isCalc flag, counts a retry for each failure code and stamps
 * modifytime. updateDataStatus sweeps rows stuck running for over an hour. On the BOM side, getBom
 * resolves a configured code's product to an audited BOM, getBomEntries sums its components and
 * toConfigBomInfoJsStr serializes them.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Standard cost calculation of sales-order lines (track-number calculation): the logged lines
 * (sca_salorderstdcalclog, found by their sales order entry id "salorderentryid") with their
 * calculation status ("00" new, "01" running, "02" calculated, "03" failed, "04" no usable price
 * dimension, "05" outside the track-number rules; message "msg", calculation task "taskid") and
 * update status ("updatestatu": "S" updated, "F" failed; message "updatemsg"), each failure
 * counting one more try ("trytimes"); and the manufacturing BOMs (pdm_mftbom, audited "C", entries
 * "entry" with component "entrymaterial" and quantity per unit "entryqty") the calculation expands,
 * handed over as configured BOM structures (JSON: material, configuredcode, bomid, entries of
 * material and qty).
 */
public class StdCalculateHelper {

    private static final String SALORDER_LOG = "sca_salorderstdcalclog";

    private static final String BOM = "pdm_mftbom";

    /** A line left running this long was cut off and counts as failed. */
    private static final long RUNNING_TIMEOUT_MS = 3600000L;

    private StdCalculateHelper() {
    }

    /** Marks lines left running ("01") for over an hour as failed ("03"). */
    public static void updateDataStatus() {
        // The cutoff is one hour before the server's current time: a row last touched 61 minutes
        // ago is swept, one touched 59 minutes ago is not.
        Date before = new Date(TimeServiceHelper.now().getTime() - RUNNING_TIMEOUT_MS);
        QFilter filter = new QFilter("status", "=", "01");
        // A row is judged by its last modifytime, which setStatus refreshes on every status
        // change.
        filter.and("modifytime", "<", before);
        DynamicObject[] logs = BusinessDataServiceHelper.load(SALORDER_LOG, "id,status,msg,trytimes,modifytime", filter.toArray());
        String msg = ResManager.loadKDString("卷算运行中断。", "StdCalculateHelper_0", "macc-cad-common");
        for (DynamicObject log : logs) {
            // isCalc true writes status and msg, and because "03" is a failure code each swept
            // row's trytimes rises by one.
            setStatus(log, "03", msg, true);
        }
        // Saving once after the loop writes every changed row together.
        SaveServiceHelper.save(logs);
    }

    /** Stamps the transmit time of the lines still to calculate (given ones, or all of the orgs). */
    public static void updateSalOrderLogTime(List<Long> logIds, List<Long> orgs) {
        // Only new, failed and no-price-dimension rows are stamped; running, calculated and
        // out-of-rule rows keep their transmit time.
        QFilter filter = new QFilter("status", "in", new String[]{"00", "03", "04"});
        // A null list puts no limit on that field, so passing both null stamps every pending row
        // in the log.
        if (logIds != null) {
            filter.and("id", "in", logIds);
        }
        if (orgs != null) {
            filter.and("org", "in", orgs);
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(SALORDER_LOG, "id,transmittime", filter.toArray());
        Date now = TimeServiceHelper.now();
        for (DynamicObject log : logs) {
            log.set("transmittime", now);
        }
        SaveServiceHelper.save(logs);
    }

    /**
     * Sets the calculation status and message of the lines of the sales order entries. With result
     * keys ("material@auxpty@configuredcode@tracknumber" of the results the task wrote) and no
     * status, a line found among them is calculated ("02") and any other failed ("03"); a line's
     * key holds the fields of its material's price dimension, the others 0. A task id other than 0
     * is kept on the lines.
     */
    public static void updateSalOrderLogs(List<Long> salOrderEntryIds, List<String> existResultKcs, String status,
                                          boolean isCalc, String msg, long taskId) {
        // A null or empty entry list returns before any query or save.
        if (CadEmptyUtils.isEmpty(salOrderEntryIds)) {
            return;
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(SALORDER_LOG,
                "id,costtype,material,auxpty,configuredcode,tracknumber,status,updatestatu,msg,updatemsg,trytimes,taskid,modifytime",
                new QFilter("salorderentryid", "in", salOrderEntryIds).toArray());
        // Price dimensions are needed only when the status comes from result keys. They are
        // fetched once for all materials under the cost type of the first row, so all rows are
        // taken to share that cost type.
        Map<Long, DynamicObject> dimensions = CadEmptyUtils.isEmpty(status) && existResultKcs != null && logs.length > 0
                ? MatDimensionHelper.getDimensionByMatIds(logs[0].getLong("costtype"),
                        Arrays.stream(logs).map(log -> log.getLong("material")).collect(Collectors.toSet())) : null;
        for (DynamicObject log : logs) {
            String logStatus = status;
            if (CadEmptyUtils.isEmpty(status) && existResultKcs != null) {
                // getDimensions turns the material's stored dimension into field names; only
                // assist, configuredcode and tracknumber shape the key.
                Set<String> fields = CalcKeyHelper.getDimensions(dimensions.get(log.getLong("material")).getString("dimension"));
                // Example: material 11 whose dimension covers only configuredcode, with configured
                // code 7, gives key 11@0@7@0 even when its auxpty and track number are set.
                String key = log.getLong("material") + "@" + (fields.contains("assist") ? log.getLong("auxpty") : 0L) + "@"
                        + (fields.contains("configuredcode") ? log.getLong("configuredcode") : 0L) + "@"
                        + (fields.contains("tracknumber") ? log.getLong("tracknumber") : 0L);
                // A line counts as calculated only when its exact key is among the task's result
                // keys; any mismatch marks it failed and counts a retry.
                logStatus = existResultKcs.contains(key) ? "02" : "03";
            }
            setStatus(log, logStatus, msg, isCalc);
            // Zero means no task, so callers such as updateLogStatusInfo leave the stored taskid
            // as it was.
            if (taskId != 0L) {
                log.set("taskid", taskId);
            }
        }
        SaveServiceHelper.save(logs);
    }

    /** Sets the calculation (isCalc) or update status and message of the lines of the sales order entries. */
    public static void updateLogStatusInfo(List<Long> salOrderEntryIds, String status, String msg, boolean isCalc) {
        // Null result keys make updateSalOrderLogs apply the given status as is and skip the
        // dimension lookup.
        updateSalOrderLogs(salOrderEntryIds, null, status, isCalc, msg, 0L);
    }

    /**
     * Sets the update status of the logged lines themselves: updated lines go on to the update
     * stage (operation type "2"), where failed ones are tried again.
     */
    public static void updateLogUpdateStatus(List<Long> logIds, String status, String msg) {
        if (CadEmptyUtils.isEmpty(logIds)) {
            return;
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(SALORDER_LOG, "id,operationtype,updatestatu,updatemsg,trytimes,modifytime",
                new QFilter("id", "in", logIds).toArray());
        for (DynamicObject log : logs) {
            // Every row is moved to operation type "2" whatever status is given.
            log.set("operationtype", "2");
            setStatus(log, status, msg, false);
        }
        SaveServiceHelper.save(logs);
    }

    private static void setStatus(DynamicObject log, String status, String msg, boolean isCalc) {
        log.set(isCalc ? "status" : "updatestatu", status);
        log.set(isCalc ? "msg" : "updatemsg", msg);
        // Failure codes of both stages ("03", "04", "05" for calculation, "F" for update) raise
        // trytimes; other codes leave it. The count builds on the loaded trytimes, so every loader
        // selects that field.
        if ("03".equals(status) || "04".equals(status) || "05".equals(status) || "F".equals(status)) {
            log.set("trytimes", log.getInt("trytimes") + 1);
        }
        log.set("modifytime", TimeServiceHelper.now());
    }

    /** The price rule scheme (ruleplan) of the cost type; null when it has none. */
    public static Long getPriceSchemeId(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "ruleplan", new QFilter("id", "=", costTypeId).toArray());
        // A ruleplan of 0 means the field is empty, so it maps to null just like a missing cost
        // type.
        return costType == null || costType.getLong("ruleplan") == 0L ? null : costType.getLong("ruleplan");
    }

    /**
     * The BOM structures of the configured codes' products (bd_configuredcode.material) in the
     * manufacturing org, one per code that has an audited BOM there; codes without one go to
     * noBomCodes. The WBS and expandAll do not narrow the choice here.
     */
    public static List<String> getConfigBomInfoJsStrNew(Long manuOrg, Long wbs, List<Long> configCodeIds, Date calcDate,
                                                        boolean expandAll, Set<Object> noBomCodes) {
        List<String> structures = new ArrayList<>(configCodeIds.size());
        QFilter filter = new QFilter("id", "in", configCodeIds);
        for (DynamicObject code : QueryServiceHelper.query("bd_configuredcode", "id,material", filter.toArray())) {
            // bomId 0 sends getBom down its search path, limited to the one manufacturing org and
            // preferring the BOM tied to this configured code.
            DynamicObject bom = getBom(code.getLong("material"), code.getLong("id"), Collections.singleton(manuOrg), 0L);
            if (bom == null) {
                // noBomCodes is filled in place, so the caller passes a mutable set; the result
                // list then has fewer entries than the ids given.
                noBomCodes.add(code.getLong("id"));
                continue;
            }
            structures.add(toConfigBomInfoJsStr(code.getLong("material"), code.getLong("id"), bom));
        }
        return structures;
    }

    /**
     * The BOM to expand for the material: the given one when bomId is set, else its latest audited
     * BOM in the orgs (any org when none are given), one of the configured code first.
     */
    public static DynamicObject getBom(Long materialId, Long configuredCode, Collection<Long> orgs, Long bomId) {
        if (!CadEmptyUtils.isEmpty(bomId)) {
            // A set bomId is loaded as is, without checking its material, audit status or org.
            return BusinessDataServiceHelper.loadSingle(bomId, BOM);
        }
        QFilter filter = new QFilter("material", "=", materialId);
        filter.and("billstatus", "=", "C");
        if (!CadEmptyUtils.isEmpty(orgs)) {
            filter.and("createorg", "in", orgs);
        }
        // Sorting by auditdate descending puts the latest audited BOM first, which is the fallback
        // when none matches the configured code.
        DynamicObject[] boms = BusinessDataServiceHelper.load(BOM, "id,material,configuredcode,createorg,auditdate,entry",
                filter.toArray(), "auditdate desc");
        for (DynamicObject bom : boms) {
            // The first match in date order wins. For boms [A with code 0, B with code 7], code 7
            // gives B and code 9 falls back to A.
            if (!CadEmptyUtils.isEmpty(configuredCode) && bom.getLong("configuredcode") == configuredCode) {
                return bom;
            }
        }
        return boms.length == 0 ? null : boms[0];
    }

    /** The components of the BOM with their quantity per unit (repeated components added up). */
    public static Map<Long, BigDecimal> getBomEntries(DynamicObject bom) {
        Map<Long, BigDecimal> entries = new LinkedHashMap<>(16);
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            // merge adds up the quantities of a component listed twice: rows 100×2 and 100×3 give
            // 100→5, kept in first-seen order.
            entries.merge(entry.getLong("entrymaterial"), entry.getBigDecimal("entryqty"), BigDecimal::add);
        }
        return entries;
    }

    /** The BOM structure of the material and configured code as the calculation takes it. */
    public static String toConfigBomInfoJsStr(Long materialId, Long configuredCode, DynamicObject bom) {
        // true keeps insertion order, so the keys come out as material, configuredcode, bomid,
        // entries.
        JSONObject structure = new JSONObject(true);
        structure.put("material", materialId);
        structure.put("configuredcode", configuredCode);
        structure.put("bomid", bom.getLong("id"));
        JSONArray entries = new JSONArray();
        for (Map.Entry<Long, BigDecimal> entry : getBomEntries(bom).entrySet()) {
            JSONObject component = new JSONObject(true);
            component.put("material", entry.getKey());
            component.put("qty", entry.getValue());
            entries.add(component);
        }
        structure.put("entries", entries);
        return structure.toJSONString();
    }
}
