/*
 * Applies cost update bills one at a time. run loads each bill id from the parameter and passes
 * the bill to update, which works out the target cost types and every material's calc dimension
 * once, then walks the entries. For each entry, keycols lists the candidate keys, currentCost is
 * tried with each until one answers, and copyCost writes the hit into every target cost type. One
 * instant, taken per bill, serves every lookup, expiry and effect date, so an ended record and its
 * replacement meet exactly. The bill is saved after all entries, and the log lines are updated
 * after that.
 */
package kd.macc.cad.business.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.helper.StdCalculateHelper;

/**
 * The standard cost update task of cost update bills (cad_costupdatenew). The product's update
 * engine would outgrow every caller here, so this is its smallest real behaviour, the part its
 * callers read: for each entry of each bill it finds the current material cost record
 * (cad_matcostinfo) of the bill's source cost type under the entry's keycol (the dimensions the
 * material's calc dimension names, else all the entry's dimension values), and makes a copy of it
 * the current record of the target cost type and of every attached target cost type: the record in
 * force there until now ends now, and the copy is in force from now on. The bill's update status
 * becomes "Y" once an entry took effect; the sales-order lines the entries came from
 * (salcalclogid) move on to the update stage as updated ("S") or failed ("F").
 */
public class CostUpdateTask implements Runnable {

    private static final Log logger = LogFactory.getLog(CostUpdateTask.class);

    private static final String MATCOSTINFO = "cad_matcostinfo";

    /**
     * These are the fields that build the fallback keycol; values reads "auxproperty" from the
     * entry's auxprop field.
     */
    private static final List<String> ENTRY_DIMENSIONS = Arrays.asList("auxproperty", "configuredcode", "tracknumber",
            "project", "wbs", "lot");

    private final UpdateParam updateParam;

    public CostUpdateTask(UpdateParam updateParam) {
        this.updateParam = updateParam;
    }

    @Override
    public void run() {
        // A bill id that no longer loads is logged and skipped, and the rest of the list still
        // runs.
        for (Long billId : updateParam.getUpdatBillIds()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "cad_costupdatenew");
            if (bill == null) {
                logger.info("成本更新申请单{}不存在。", billId);
                continue;
            }
            update(bill);
        }
    }

    private void update(DynamicObject bill) {
        Long srcCostTypeId = bill.getLong("srccosttype.id");
        // Ordered and deduplicated, with the main target first: a cost type attached twice, or
        // attached and also the main target, gets a single copy per entry.
        Set<Long> targetCostTypeIds = new LinkedHashSet<>(4);
        targetCostTypeIds.add(bill.getLong("targetcosttype.id"));
        for (DynamicObject attach : bill.getDynamicObjectCollection("attachtargetcosttype")) {
            targetCostTypeIds.add(attach.getLong("fbasedataid.id"));
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        Set<Long> materialIds = new LinkedHashSet<>(entries.size());
        entries.forEach(entry -> materialIds.add(entry.getLong("material.id")));
        // Looked up once for all the bill's materials under the source cost type. A material with
        // no entry in the map gets null here, and keycols then offers only the all-values key.
        Map<Long, DynamicObject> dimensions = MatDimensionHelper.getDimensionByMatIds(srcCostTypeId, materialIds);

        Date now = TimeServiceHelper.now();
        List<Long> updatedLogs = new ArrayList<>(entries.size());
        List<Long> failedLogs = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject source = null;
            // Candidate keycols are tried in order and the first with a current source record
            // wins; with none, source stays null and the entry counts as failed.
            for (String keycol : keycols(entry, dimensions.get(entry.getLong("material.id")))) {
                source = currentCost(srcCostTypeId, keycol, now);
                if (source != null) {
                    break;
                }
            }
            if (source != null) {
                for (Long targetCostTypeId : targetCostTypeIds) {
                    copyCost(source, targetCostTypeId, bill.getLong("id"), now);
                }
            }
            // An entry with salcalclogid 0 has no log line to move, so it lands in neither list.
            if (entry.getLong("salcalclogid") != 0L) {
                (source == null ? failedLogs : updatedLogs).add(entry.getLong("salcalclogid"));
            }
            // updatestatus is only ever set to "Y" here and never cleared, so a bill whose entries
            // all fail keeps the status it had.
            if (source != null) {
                bill.set("updatestatus", "Y");
            }
        }
        // copyCost has already saved the copies entry by entry; the bill and its update time are
        // saved only after the last entry.
        bill.set("updatetime", now);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        StdCalculateHelper.updateLogUpdateStatus(updatedLogs, "S",
                ResManager.loadKDString("标准成本已更新。", "CostUpdateTask_0", "macc-cad-business"));
        StdCalculateHelper.updateLogUpdateStatus(failedLogs, "F",
                ResManager.loadKDString("源成本类型没有该物料的当前成本。", "CostUpdateTask_1", "macc-cad-business"));
    }

    /** The keycols the entry's cost may be kept under: by the material's calc dimension, then by all its values. */
    private List<String> keycols(DynamicObject entry, DynamicObject dimension) {
        // A LinkedHashSet, so when both rules yield the same keycol it is tried only once, and the
        // dimension-based one goes first.
        Set<String> keycols = new LinkedHashSet<>(2);
        if (dimension != null) {
            List<String> extFields = new ArrayList<>(4);
            for (DynamicObject ext : dimension.getDynamicObjectCollection("entryentity")) {
                extFields.add(ext.getString("field"));
            }
            Set<String> fields = new LinkedHashSet<>(CalcKeyHelper.getDimensions(dimension.getString("dimension")));
            fields.addAll(extFields);
            keycols.add(CalcKeyHelper.getKeycol(values(entry, fields), extFields));
        }
        // Always added, so even a material without a calc dimension has one keycol to try.
        keycols.add(CalcKeyHelper.getKeycol(values(entry, ENTRY_DIMENSIONS), Collections.emptyList()));
        return new ArrayList<>(keycols);
    }

    private Map<String, Object> values(DynamicObject entry, Iterable<String> fields) {
        Map<String, Object> values = new HashMap<>(8);
        values.put("material", entry.getLong("material.id"));
        for (String field : fields) {
            // Both "assist" and "auxproperty" read the entry's auxprop field and are stored under
            // "auxproperty". Any other field name is read from the entry under the same name. The
            // material id goes into every key.
            boolean aux = "assist".equals(field) || "auxproperty".equals(field);
            values.put(aux ? "auxproperty" : field, entry.get(aux ? "auxprop" : field));
        }
        return values;
    }

    /** The record of the cost type under the keycol in force at the time; null when there is none. */
    private DynamicObject currentCost(Long costTypeId, String keycol, Date time) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("keycol", "=", keycol);
        // A record is current when effectdate <= time < expdate, so a record whose expdate equals
        // the time is already over. copyCost relies on this when it ends a record at now.
        filter.and("effectdate", "<=", time);
        filter.and("expdate", ">", time);
        // When several records overlap the time, effectdate desc makes records[0] the one that
        // started last. For example, of two open records starting on day 1 and day 10, a lookup on
        // day 15 returns the day-10 one.
        DynamicObject[] records = BusinessDataServiceHelper.load(MATCOSTINFO,
                "id,material,auxpty,configuredcode,tracknumber,project,wbs,lot,keycol,keycolid,effectdate,expdate,"
                        + "entryentity.subelement,entryentity.standardcost,entryentity.stepamt",
                filter.toArray(), "effectdate desc");
        return records.length == 0 ? null : records[0];
    }

    private void copyCost(DynamicObject source, Long targetCostTypeId, Long billId, Date now) {
        String keycol = source.getString("keycol");
        // Only the newest current record of the target under this keycol is ended. It ends at now,
        // the instant the copy takes effect, and is saved before the copy is written.
        DynamicObject current = currentCost(targetCostTypeId, keycol, now);
        if (current != null) {
            current.set("expdate", now);
            SaveServiceHelper.save(new DynamicObject[]{current});
        }
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(MATCOSTINFO);
        // Only the dimension fields and keys are carried over. The source's id is not, so the copy
        // is a record of its own.
        for (String field : new String[]{"material", "auxpty", "configuredcode", "tracknumber", "project", "wbs", "lot",
                "keycol", "keycolid"}) {
            copy.set(field, source.get(field));
        }
        DynamicObject costType = BusinessDataServiceHelper.newDynamicObject("cad_costtype");
        costType.set("id", targetCostTypeId);
        copy.set("costtype", costType);
        copy.set("effectdate", now);
        // The copy runs from now until StandCostCalculateService.maxExpDate(), so it stays current
        // until a later update ends it.
        copy.set("expdate", StandCostCalculateService.maxExpDate());
        copy.set("enable", "1");
        copy.set("status", "C");
        copy.set("datasource", "costupdate");
        copy.set("updatebill", billId);
        // Cost lines copy subelement, standard cost and step amount only; any other line field
        // starts at its default.
        DynamicObjectCollection copyEntries = copy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
            DynamicObject copyEntry = copyEntries.addNew();
            copyEntry.set("subelement", entry.get("subelement"));
            copyEntry.set("standardcost", entry.get("standardcost"));
            copyEntry.set("stepamt", entry.get("stepamt"));
        }
        SaveServiceHelper.save(new DynamicObject[]{copy});
    }
}
