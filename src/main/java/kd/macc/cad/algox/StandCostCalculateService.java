/*
 * Turns a calculation parameter into a list of roots, one per material to cost, and hands them
 * with the org set to run. Run checks every root by rolling up its cost and then, unless it only
 * checks, writes the results of those that passed. The two public entry points differ only in how
 * they build roots: calculateForStruct from "@"-separated scope lines and JSON BOM structures,
 * doCheckCalculate from Material objects. One Run object is shared by all roots of a call, so a
 * component's unit cost and lines are computed once and reused, and its path set follows the
 * recursion of roll to catch BOM loops. Check failures leave roll as CheckFailure exceptions and
 * are grouped by check item into the check results.
 */
package kd.macc.cad.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.helper.ProcessCostCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The standard cost roll-up. The product's engine would outgrow every caller here, so this is its
 * smallest real behaviour, the part its callers read. For each material of the parameter (its
 * materials, or the sales-order scope lines of a track-number calculation with their configured
 * BOM structures) it expands the BOM (pdm_mftbom, see kd.macc.cad.common.helper.StdCalculateHelper)
 * level by level and computes the unit standard cost per sub-element: for each component its
 * quantity times the component's own cost (rolled up the same way, or its purchase price from
 * cad_purprices when it has no BOM), plus for each operation of its cost routing (cad_router) the
 * resource quantity times the resource's standard rate (cad_resourcerate). Amounts are rounded to
 * the price precision line by line. A BOM loop, a material with neither BOM nor purchase price, and
 * a routing resource without a rate fail the material under the check items CALC-STDCALC-02, -03
 * and -04; the messages name the material (and the routing) as 物料“编码：X；名称：Y” (工艺路线“编码：X；名称：Y”).
 * <p>
 * It writes what its callers query: the check results of the check task (cad_calccheckresult, one
 * per check item with its createtime, "0" passed or "2" failed with one entry per error), and for
 * each material that passed, under its keycol, the material cost record of the cost type
 * (cad_matcostinfo, one entry per sub-element with standardcost and the own-level stepamt), the
 * simulation result (cad_calcsimulationresult, main data, with the lines: datatype "2" own-level
 * resources or purchase price, "3" components, "4" the lower levels' own lines down to the
 * purchased materials, each scaled by the quantity used, so "2" and "3", or "2" and "4", add up to
 * the standard cost) and, for track-number calculations, the track result
 * (cad_trackstdcalcresult); the task records (TaskServiceHelper) keep progress, per-material status
 * and the counts.
 */
public class StandCostCalculateService {

    private static final String CHECK_CYCLE = "CALC-STDCALC-02";
    private static final String CHECK_PRICE = "CALC-STDCALC-03";
    private static final String CHECK_RATE = "CALC-STDCALC-04";
    /**
     * One check result is saved per entry, in this order, on every run, also for items that no
     * material failed; the second value is the name used when the item is registered.
     */
    private static final String[][] CHECK_ITEMS = {
        {CHECK_CYCLE, "BOM结构存在循环"},
        {CHECK_PRICE, "按取价规则未找到有效的物料标准价目表"},
        {CHECK_RATE, "工艺路线资源未维护或未设置自制资源标准费率价目表"}
    };
    /**
     * The resource project passed to every ResManager.loadKDString call here.
     */
    private static final String ALGOX = "macc-cad-algox";

    /**
     * Calculates the sales-order scope lines of a track-number calculation with the BOM structures
     * of their manufacturing orgs, under one calculation task whose id goes on the parameter; the
     * check results are recorded under that task too.
     */
    public void calculateForStruct(StandCostCalcParam param) {
        Long costTypeId = Long.valueOf(param.getCostTypeId());
        if (CadEmptyUtils.isEmpty(param.getTaskId())) {
            // Check and calculation share this one task because the check task id is set equal to
            // it, so run skips its separate check finishTask and closes the task only once, at the
            // end.
            param.setTaskId(TaskServiceHelper.createTask(costTypeId,
                    ResManager.loadKDString("卷算", "StandCostCalculateService_0", ALGOX), param.getAppNum(), param.getExecutorId()));
        }
        param.setCheckTaskId(param.getTaskId());
        Map<String, Map<Long, BigDecimal>> structures = new HashMap<>(16);
        // Parses each JSON structure into component quantities keyed by component material. A
        // component listed twice is summed: entries of material 7 with qty 2 and qty 3 give 7 → 5.
        // The map key is material@configuredcode, and a later structure with the same key replaces
        // an earlier one.
        for (List<String> jsonList : param.getManuOrgConfigBomInfoJsStrList().values()) {
            for (String json : jsonList) {
                JSONObject structure = JSON.parseObject(json);
                Map<Long, BigDecimal> entries = new LinkedHashMap<>(16);
                for (Object entry : structure.getJSONArray("entries")) {
                    entries.merge(((JSONObject) entry).getLong("material"), ((JSONObject) entry).getBigDecimal("qty"), BigDecimal::add);
                }
                structures.put(structure.getLong("material") + "@" + structure.getLong("configuredcode"), entries);
            }
        }
        Map<String, Root> roots = new LinkedHashMap<>(16);
        for (String info : param.getWizardMatScopInfos()) {
            // Fields are used by position: 0 material, 1 auxiliary property, 2 configured code, 3
            // track number, 7 keycol, 9 keycol id, 11 WBS. A line needs at least twelve fields and
            // numbers at the parsed positions, else parsing throws; project stays 0.
            String[] split = info.split("@");
            Root root = new Root(split[7], Long.parseLong(split[0]));
            root.auxpty = Long.parseLong(split[1]);
            root.configuredcode = Long.parseLong(split[2]);
            root.tracknumber = Long.parseLong(split[3]);
            root.wbs = Long.parseLong(split[11]);
            root.keycolId = Long.parseLong(split[9]);
            // Null when no structure came for this material@configuredcode; run then looks up the
            // BOM itself, since these roots are never marked purchased.
            root.structure = structures.get(split[0] + "@" + split[2]);
            // The first scope line of a keycol wins; later lines with the same keycol are dropped.
            roots.putIfAbsent(root.keycol, root);
        }
        run(param, new ArrayList<>(roots.values()), param.getManuOrgConfigBomInfoJsStrList().keySet());
    }

    /**
     * Checks the parameter's materials and, unless it only checks (check type 2), calculates those
     * that passed; opens the task records when the caller has not (their ids go on the parameter).
     */
    public void doCheckCalculate(StandCostCalcParam param) {
        if (CadEmptyUtils.isEmpty(param.getCheckTaskId())) {
            StdCalculateHelper.createReport(param,
                    ResManager.loadKDString("卷算合法性检查", "StandCostCalculateService_8", ALGOX),
                    ResManager.loadKDString("卷算", "StandCostCalculateService_0", ALGOX));
        }
        List<Root> roots = new ArrayList<>(16);
        for (Material material : param.getMaterials()) {
            // Unlike calculateForStruct, roots are not merged by keycol here, and zero turns null
            // dimension ids into 0.
            Root root = new Root(material.getKeycol(), material.getMaterialId());
            root.auxpty = zero(material.getMaterialAuxPropId());
            root.configuredcode = zero(material.getConfiguredcode());
            root.tracknumber = zero(material.getTracknumber());
            root.project = zero(material.getProject());
            root.wbs = zero(material.getWbs());
            // A purchased root skips the BOM lookup in run, so roll prices it at its purchase
            // price even if it has a BOM.
            root.purchased = material.isPurPrice();
            roots.add(root);
        }
        run(param, roots, param.getProductOrgs());
    }

    private void run(StandCostCalcParam param, List<Root> roots, Collection<Long> orgs) {
        // One Run per call: its cost and line caches and its loop path are shared by all roots
        // below.
        Run run = new Run(Long.valueOf(param.getCostTypeId()), param.getPriceprecision(), orgs);
        // Check type 2 only checks: check results are written, but no cost results.
        boolean calculate = param.getCheckType() != 2;
        Long progressTask = calculate ? param.getTaskId() : param.getCheckTaskId();
        // checkErrors groups messages by check item; keycols, materialIds and errors run parallel
        // to roots, with null in errors for a root that passed.
        Map<String, List<String>> checkErrors = new HashMap<>(4);
        List<String> keycols = new ArrayList<>(roots.size());
        List<Long> materialIds = new ArrayList<>(roots.size());
        List<String> errors = new ArrayList<>(roots.size());
        for (Root root : roots) {
            String error = null;
            try {
                Map<Long, BigDecimal> structure = root.structure;
                // A root that comes with a structure, or is marked purchased, gets no lookup; a
                // null BOM leaves structure null, which sends roll to the purchase price.
                if (structure == null && !root.purchased) {
                    DynamicObject bom = kd.macc.cad.common.helper.StdCalculateHelper.getBom(root.material, root.configuredcode, orgs, null);
                    structure = bom == null ? null : kd.macc.cad.common.helper.StdCalculateHelper.getBomEntries(bom);
                }
                // The root passes its own lines list, so roll neither reads nor fills the run
                // caches for it and expands only the structure found here. A material that is also
                // a component of another root is rolled again through its BOM found without
                // configured code.
                root.cost = roll(run, root.material, structure, root.lines);
            } catch (CheckFailure failure) {
                error = failure.getMessage();
                checkErrors.computeIfAbsent(failure.item, k -> new ArrayList<>()).add(error);
            }
            keycols.add(root.keycol);
            materialIds.add(root.material);
            errors.add(error);
            // Progress is reported after each root as done out of total.
            TaskServiceHelper.setProgress(progressTask, keycols.size(), roots.size());
        }
        // Check results are written on every run, before any cost result.
        saveCheckResults(param.getCheckTaskId(), run.costTypeId, checkErrors);
        // When check and calculation use separate tasks, the check task is closed here with the
        // same per-root lists.
        if (!param.getCheckTaskId().equals(param.getTaskId())) {
            TaskServiceHelper.finishTask(param.getCheckTaskId(), keycols, materialIds, errors);
        }
        if (!calculate) {
            return;
        }
        // Without a calculation date, the current time is taken once and used for all roots of the
        // run.
        Date calcDate = param.getCalcDate() == null ? TimeServiceHelper.now() : param.getCalcDate();
        for (int i = 0; i < roots.size(); i++) {
            // Only roots without an error are saved; a failed root's earlier records under its
            // keycol are left as they are.
            if (errors.get(i) == null) {
                saveResults(roots.get(i), run.costTypeId, param.getTaskId(), calcDate, param.isTrackCalc());
            }
        }
        TaskServiceHelper.finishTask(param.getTaskId(), keycols, materialIds, errors);
    }

    /**
     * The unit cost of the material by sub-element: through the given BOM components (its own BOM
     * when none are given) and its routing, else at its purchase price. The lines of this level go
     * to lines when it is given.
     */
    private Map<Long, BigDecimal> roll(Run run, Long materialId, Map<Long, BigDecimal> components, List<Line> lines) {
        // A call without a lines list is a component call and uses the run caches; a root call
        // passes its lines and is neither cached nor served from the cache.
        boolean memo = lines == null;
        if (memo && run.costs.containsKey(materialId)) {
            return run.costs.get(materialId);
        }
        // path holds the materials being expanded on the current branch, and meeting one again is
        // a loop. When A uses B and B uses A, rolling B adds B, then adding A fails because path
        // is already {A, B}. The message names the material met twice.
        if (!run.path.add(materialId)) {
            throw new CheckFailure(CHECK_CYCLE, String.format(ResManager.loadKDString("%s的BOM结构存在循环。",
                    "StandCostCalculateService_1", ALGOX), material(materialId)));
        }
        try {
            // For a root, the lines are written straight into the root's list.
            List<Line> own = memo ? new ArrayList<>(16) : lines;
            // Only component calls look up a BOM, without configured code; a root call with null
            // components means no BOM and goes straight to the purchase price.
            if (components == null && memo) {
                DynamicObject bom = kd.macc.cad.common.helper.StdCalculateHelper.getBom(materialId, null, run.orgs, null);
                components = bom == null ? null : kd.macc.cad.common.helper.StdCalculateHelper.getBomEntries(bom);
            }
            if (components == null) {
                // One own line per sub-element with quantity 1: price 10.005 at precision 2 gives
                // amount 10.01. The line names the material itself as submaterial.
                Map<Long, BigDecimal> prices = StdCalculateHelper.getPurPrices(run.costTypeId, materialId);
                if (prices.isEmpty()) {
                    throw new CheckFailure(CHECK_PRICE, String.format(ResManager.loadKDString("%s没有BOM，也未找到有效的物料标准价目表。",
                            "StandCostCalculateService_2", ALGOX), material(materialId)));
                }
                for (Map.Entry<Long, BigDecimal> price : prices.entrySet()) {
                    own.add(run.line("2", price.getKey(), BigDecimal.ONE, price.getValue()).submaterial(materialId));
                }
            } else {
                for (Map.Entry<Long, BigDecimal> component : components.entrySet()) {
                    // The component's unit cost comes from the cache or a recursive roll. Each of
                    // its sub-elements becomes a "3" line of component qty times unit cost: qty 2
                    // at 3.50 in a sub-element gives 7.00.
                    Map<Long, BigDecimal> unitCost = roll(run, component.getKey(), null, null);
                    for (Map.Entry<Long, BigDecimal> cost : unitCost.entrySet()) {
                        own.add(run.line("3", cost.getKey(), component.getValue(), cost.getValue()).submaterial(component.getKey()));
                    }
                    // Present for every component, because the recursive roll above cached them.
                    // Its "2" and "4" lines are carried down, scaled by the quantity used. Its "3"
                    // lines are skipped because its "4" lines already break those amounts down,
                    // and taking both would count them twice.
                    for (Line lower : run.lines.get(component.getKey())) {
                        if (!"3".equals(lower.datatype)) {
                            own.add(run.scaled(lower, component.getValue()));
                        }
                    }
                }
                // Routing costs are added only for a material with a BOM; a material priced at its
                // purchase price gets none, and a material without a routing gets an empty loop.
                for (DynamicObject operation : ProcessCostCalcHelper.getRouteOperations(materialId, run.orgs)) {
                    Map<Long, BigDecimal> rates = ProcessCostCalcHelper.getResourceRates(run.costTypeId, operation.getLong("resource"));
                    if (rates.isEmpty()) {
                        // The operation's parent is its routing, whose number and name go into the
                        // message.
                        DynamicObject router = (DynamicObject) operation.getParent();
                        throw new CheckFailure(CHECK_RATE, String.format(ResManager.loadKDString(
                                "%1$s工艺路线“编码：%2$s；名称：%3$s”工序%4$s的资源未设置自制资源标准费率。", "StandCostCalculateService_3", ALGOX),
                                material(materialId), router.getString("number"), router.getString("name"), operation.getString("operationno")));
                    }
                    for (Map.Entry<Long, BigDecimal> rate : rates.entrySet()) {
                        // One own line per sub-element of the rate, with the operation's qty per
                        // unit as quantity; resource and operation number are kept for the
                        // simulation lines.
                        Line line = run.line("2", rate.getKey(), operation.getBigDecimal("qty"), rate.getValue());
                        line.resource = operation.get("resource");
                        line.operationno = operation.getString("operationno");
                        own.add(line);
                    }
                }
            }
            // The unit cost per sub-element sums only the "2" and "3" lines, each already rounded;
            // the "4" lines restate the "3" amounts level by level and are left out.
            Map<Long, BigDecimal> cost = new LinkedHashMap<>(8);
            for (Line line : own) {
                if (!"4".equals(line.datatype)) {
                    cost.merge(line.subelement, line.amount, BigDecimal::add);
                }
            }
            // Reached only when nothing failed, so a failed material is never cached. Each later
            // root that uses it rolls it again and gets its own message.
            if (memo) {
                run.costs.put(materialId, cost);
                run.lines.put(materialId, own);
            }
            return cost;
        } finally {
            // Runs on failure too, so the path is empty again when the next root starts.
            run.path.remove(materialId);
        }
    }

    private void saveCheckResults(Long checkTaskId, Long costTypeId, Map<String, List<String>> checkErrors) {
        List<DynamicObject> results = new ArrayList<>(CHECK_ITEMS.length);
        for (String[] item : CHECK_ITEMS) {
            // An item that no root failed gets an empty list, so its result is "0" with the pass
            // text and no entries.
            List<String> itemErrors = checkErrors.getOrDefault(item[0], new ArrayList<>());
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
            result.set("calctaskrecord", checkTaskId);
            result.set("costtype", ref("cad_costtype", costTypeId));
            result.set("checkitem", checkItem(item[0], item[1]));
            result.set("checkresult", itemErrors.isEmpty() ? "0" : "2");
            result.set("createtime", TimeServiceHelper.now());
            result.set("checkresultdesc", itemErrors.isEmpty() ? ResManager.loadKDString("检查通过。", "StandCostCalculateService_4", ALGOX)
                    : String.format(ResManager.loadKDString("%s个物料检查不通过。", "StandCostCalculateService_5", ALGOX), itemErrors.size()));
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
            for (String error : itemErrors) {
                entries.addNew().set("errordesc", error);
            }
            results.add(result);
        }
        // All three results are saved in one call.
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
    }

    /** The check item (cad_calccheckitem) of the number, registered on first use. */
    private DynamicObject checkItem(String number, String name) {
        // Looked up by number on every call, and the first match is used; a new item with the
        // given name is saved only when none exists.
        DynamicObject[] items = BusinessDataServiceHelper.load("cad_calccheckitem", "id,number,name",
                new QFilter("number", "=", number).toArray());
        if (items.length > 0) {
            return items[0];
        }
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("cad_calccheckitem");
        item.set("number", number);
        item.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{item});
        return item;
    }

    private void saveResults(Root root, Long costTypeId, Long taskId, Date calcDate, boolean trackCalc) {
        // The same costtype and keycol filter finds the cost record and clears the earlier
        // simulation results.
        QFilter keyFilter = new QFilter("costtype", "=", costTypeId).and("keycol", "=", root.keycol);
        DynamicObject[] infos = BusinessDataServiceHelper.load("cad_matcostinfo", "id", keyFilter.toArray());
        // An existing record is loaded in full and updated in place, keeping its id; only the
        // first match is used.
        DynamicObject info = infos.length > 0 ? BusinessDataServiceHelper.loadSingle(infos[0].getPkValue(), "cad_matcostinfo")
                : BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
        root.fill(info, costTypeId, calcDate);
        info.set("auxpty", root.auxpty);
        info.set("expdate", maxExpDate());
        info.set("enable", "1");
        info.set("status", "C");
        info.set("datasource", "calc");
        info.set("task", taskId);
        // stepamt is the own-level part of each sub-element's cost: the sum of its "2" lines. A
        // sub-element reached only through components gets 0, so a cost of 12.00 that comes
        // entirely from "3" lines gives stepamt 0.
        Map<Long, BigDecimal> stepAmounts = new HashMap<>(8);
        for (Line line : root.lines) {
            if ("2".equals(line.datatype)) {
                stepAmounts.merge(line.subelement, line.amount, BigDecimal::add);
            }
        }
        DynamicObjectCollection infoEntries = info.getDynamicObjectCollection("entryentity");
        // Old entries are dropped so that the record holds exactly the sub-elements of this run.
        infoEntries.clear();
        for (Map.Entry<Long, BigDecimal> cost : root.cost.entrySet()) {
            DynamicObject entry = infoEntries.addNew();
            entry.set("subelement", ref("cad_subelement", cost.getKey()));
            entry.set("standardcost", cost.getValue());
            entry.set("stepamt", stepAmounts.getOrDefault(cost.getKey(), BigDecimal.ZERO));
        }
        SaveServiceHelper.save(new DynamicObject[]{info});

        // Earlier simulation records of the key are deleted and replaced by one main record.
        DeleteServiceHelper.delete("cad_calcsimulationresult", keyFilter.toArray());
        DynamicObject simulation = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
        root.fill(simulation, costTypeId, calcDate);
        simulation.set("auxproperty", root.auxpty);
        simulation.set("ismaindata", 1);
        simulation.set("calcrecord", 0L);
        simulation.set("task", taskId);
        // Read after the cost record was saved above, so that save has to come first.
        simulation.set("matcostid", info.getLong("id"));
        DynamicObjectCollection lines = simulation.getDynamicObjectCollection("entryentity");
        // Every line of the root goes in, all three datatypes; stdprice holds the rounded line
        // amount.
        for (Line line : root.lines) {
            DynamicObject row = lines.addNew();
            row.set("datatype", line.datatype);
            row.set("subelement", ref("cad_subelement", line.subelement));
            row.set("submaterial", ref("bd_material", line.submaterial));
            row.set("resource", line.resource);
            row.set("operationno", line.operationno);
            row.set("qty", line.qty);
            row.set("price", line.price);
            row.set("stdprice", line.amount);
        }
        SaveServiceHelper.save(new DynamicObject[]{simulation});

        // Written only for track-number calculations, as a new record on each save, with the
        // standard cost per sub-element and no step amounts.
        if (trackCalc) {
            DynamicObject track = BusinessDataServiceHelper.newDynamicObject("cad_trackstdcalcresult");
            root.fill(track, costTypeId, calcDate);
            track.set("auxproperty", root.auxpty);
            track.set("task", taskId);
            DynamicObjectCollection entries = track.getDynamicObjectCollection("entryentity");
            for (Map.Entry<Long, BigDecimal> cost : root.cost.entrySet()) {
                DynamicObject entry = entries.addNew();
                entry.set("subelement", ref("cad_subelement", cost.getKey()));
                entry.set("standardcost", cost.getValue());
            }
            SaveServiceHelper.save(new DynamicObject[]{track});
        }
    }

    /** The open end of a current cost record: 2999-12-31 23:59:59. */
    public static Date maxExpDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() first zeroes every field, milliseconds included, so the result is exactly that
        // second in the default time zone.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31, 23, 59, 59);
        return calendar.getTime();
    }

    /** A reference to the entity's object of the id (0 when there is none). */
    private static Object ref(String entity, Long id) {
        // Empty ids become 0L instead of an object; any other id gets a new, unloaded object that
        // carries only the id.
        if (CadEmptyUtils.isEmpty(id)) {
            return 0L;
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        return object;
    }

    /** The material as the messages name it: 物料“编码：X；名称：Y”. */
    private static String material(Long materialId) {
        // A material that is not found is shown by its id, with an empty name.
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "number,name", new QFilter("id", "=", materialId).toArray());
        return String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”", "StandCostCalculateService_6", ALGOX),
                material == null ? String.valueOf(materialId) : material.getString("number"), material == null ? "" : material.getString("name"));
    }

    private static long zero(Long value) {
        return value == null ? 0L : value;
    }

    /** A material a run calculates and writes results for, under its keycol. */
    private static final class Root {
        final String keycol;
        final Long material;
        /**
         * Set only by calculateForStruct; 0 for roots of doCheckCalculate.
         */
        long keycolId;
        long auxpty;
        long configuredcode;
        long tracknumber;
        long project;
        long wbs;
        boolean purchased;
        /**
         * Component quantities given with the root; when null, run looks up the BOM unless the
         * root is purchased.
         */
        Map<Long, BigDecimal> structure;
        /**
         * Unit cost by sub-element, set by run only when the roll succeeds; saveResults reads it
         * only for such roots.
         */
        Map<Long, BigDecimal> cost;
        /**
         * The root's own lines, filled directly by roll and saved as the simulation lines.
         */
        final List<Line> lines = new ArrayList<>(16);

        Root(String keycol, Long material) {
            this.keycol = keycol;
            this.material = material;
        }

        /** The key and dimension fields every result record of the material carries. */
        void fill(DynamicObject record, Long costTypeId, Date calcDate) {
            // Zero ids are written as 0L by ref, and calcDate fills both effectdate and calcdate.
            record.set("costtype", ref("cad_costtype", costTypeId));
            record.set("material", ref("bd_material", material));
            record.set("configuredcode", ref("bd_configuredcode", configuredcode));
            record.set("tracknumber", ref("bd_tracknumber", tracknumber));
            record.set("project", ref("bd_project", project));
            record.set("wbs", ref("bd_wbs", wbs));
            record.set("keycol", keycol);
            record.set("keycolid", keycolId);
            record.set("effectdate", calcDate);
            record.set("calcdate", calcDate);
        }
    }

    /** One cost line of a material: a quantity of a component or resource at its unit cost in a sub-element. */
    private static final class Line {
        String datatype;
        Long subelement;
        Long submaterial;
        /**
         * The operation's resource value as read; null for component and purchase-price lines.
         */
        Object resource;
        String operationno;
        BigDecimal qty;
        BigDecimal price;
        /**
         * qty times price, rounded at the run precision; this is the value summed into costs.
         */
        BigDecimal amount;

        /**
         * Returns the line itself, so it can be chained after Run.line.
         */
        Line submaterial(Long materialId) {
            this.submaterial = materialId;
            return this;
        }
    }

    /** The state of one run: cost type, precision, orgs, the unit costs and lines found so far and the BOM path being expanded. */
    private static final class Run {
        final Long costTypeId;
        final int precision;
        final Collection<Long> orgs;
        /**
         * Unit costs by material id, filled only by successful component rolls.
         */
        final Map<Long, Map<Long, BigDecimal>> costs = new HashMap<>(16);
        /**
         * The own lines of each cached material, which callers read in order to scale them.
         */
        final Map<Long, List<Line>> lines = new HashMap<>(16);
        /**
         * Materials on the current expansion branch, used for loop detection.
         */
        final Set<Long> path = new HashSet<>(16);

        Run(Long costTypeId, int precision, Collection<Long> orgs) {
            this.costTypeId = costTypeId;
            this.precision = precision;
            this.orgs = orgs;
        }

        Line line(String datatype, Long subelement, BigDecimal qty, BigDecimal price) {
            Line line = new Line();
            line.datatype = datatype;
            line.subelement = subelement;
            line.qty = qty;
            line.price = price;
            // Rounded HALF_UP at the price precision: qty 3 at 0.335 with precision 2 gives 1.005,
            // rounded to 1.01.
            line.amount = qty.multiply(price).setScale(precision, RoundingMode.HALF_UP);
            return line;
        }

        /** A lower level's own or comprehensive line as a comprehensive line ("4") of the material using qty of it. */
        Line scaled(Line lower, BigDecimal qty) {
            // The quantity is multiplied and the amount recomputed from it, not from the lower
            // line's rounded amount. A lower line of qty 1 at 0.335 has amount 0.34, but used at
            // qty 3 it becomes 1.005, rounded to 1.01 rather than 1.02.
            Line line = line("4", lower.subelement, lower.qty.multiply(qty), lower.price).submaterial(lower.submaterial);
            line.resource = lower.resource;
            line.operationno = lower.operationno;
            return line;
        }
    }

    /** A material that fails a check item. */
    private static final class CheckFailure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The check item number that the message is grouped under.
         */
        final String item;

        CheckFailure(String item, String message) {
            super(message);
            this.item = item;
        }
    }
}
