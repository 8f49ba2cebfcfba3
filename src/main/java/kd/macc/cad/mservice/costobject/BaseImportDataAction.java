/*
 * Builds cost-accounting objects (cad_costobject) and product groups from production-order tree
 * entries, and saves them. generateObjAndGroup splits the incoming order rows into groups keyed by
 * the main row's entry id. It pulls in missing parent rows and already-costed sibling rows from
 * the three order entities and resolves a product group per group. Each row that passes the
 * cost-center, profit-center and rule checks then either updates an existing cost object or has
 * its converted target bill filled by generateCostObjectBySrcBill and updateInfo. The other
 * generate* builders compose numbers and names from rule settings, using getBaseDataInfoMap
 * lookups that getCostObjectNumber and getCostObjectName read. Callers pass in shared maps and
 * lists that this class fills, and save writes the cost objects.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.CostObjectProductGroupHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <pre>
 * 成本核算对象生成基础服务
 * </pre>
 */
public class BaseImportDataAction extends AbstractCostObjectAction {

    private static final Log logger = LogFactory.getLog(BaseImportDataAction.class);

    /**
     * Probes the metadata of pom_mftorder_f7. Any exception from that lookup is logged and turned
     * into an "error" entry in the response info rather than propagated, so execution goes on and
     * the message is left for the caller to show.
     */
    @Override
    protected void doExecute() {

        try {
            // Only whether the lookup throws matters here; its return value is not used.
            MetadataServiceHelper.getDataEntityType("pom_mftorder_f7");
        } catch (Exception e) {
            logger.error("生产工单没有权限", e);
            getCostObjectContext().getResponseInfo().put("error", ResManager.loadKDString("生产工单没有权限查看，请联系管理员。", "BaseImportDataAction_0", "macc-cad-mservice"));
        }
    }

    /**
     * Fills costObjects with newly built cost objects and updateCostObjects with existing ones
     * whose product group, weight or main-product link changed. productGroups receives the groups
     * gathered in pgMainMap. entryIdMainObjMap and existEntryIdMainObjMap map order entry ids to
     * the id of their main-product cost object, and both are read and written here. existEntryIds,
     * per org, gains every newly generated probill. mftBills is mutated: each row that joins a
     * group is removed from it.
     */
    protected void generateObjAndGroup(String orgId, List<Long> reCostCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, List<DynamicObject> mftBills,
                                       DynamicObject config, Map<String, DynamicObject> objRules, List<DynamicObject> costObjects, List<DynamicObject> updateCostObjects,
                                       List<DynamicObject> productGroups, Map<String, DynamicObject> pgMainMap, Map<Long, Long> entryIdMainObjMap,
                                       Map<Long, Long> existEntryIdMainObjMap, Map<String, Set<Long>> existEntryIds, CollectReportContext context,
                                       Map<Long, Long> probillCostcenterMap) {

        // A missing config or output list, or no order rows, ends the call before anything is
        // added, including the product groups appended at the very end.
        if (CadEmptyUtils.isEmpty(mftBills) || costObjects == null || productGroups == null || config == null) {
            logger.info("参数错误，生成成本核算对象及产品组失败!");
            return;
        }
        // Org background parameter costobjectPOGen. Only the string "1" turns on grouping by
        // production order; the default "0" or any other value leaves it off.
        boolean groupPOGen = "1".equals(CadBgParamUtils.getCadBgParamForString(Long.valueOf(orgId), "costobjectPOGen", "0"));

        // The aliases in this select list match the keys read from mftBills rows (nodeId, pnodeId,
        // entryId, entryseq, producttype, material, billno, billtype). Rows fetched with it can
        // therefore sit in the same groups as the incoming rows and pass through the same per-row
        // code.
        String selectFields = "id,billno,billtype.billformid AS billtype,treeentryentity.id AS nodeId, "
                + "treeentryentity.pid AS pnodeId,treeentryentity.id AS entryId,treeentryentity.seq AS entryseq,"
                + "treeentryentity.producttype AS producttype," + "treeentryentity.material.masterid AS material,"
                + "treeentryentity.material.masterid.number AS materialNumber,"
                + "treeentryentity.material.masterid.name AS materialName,"
                + "treeentryentity.material.masterid.modelnum AS materialModelnum,"
                + "treeentryentity.material.masterid.isenablematerialversion AS isenablematerialversion,"
                + "treeentryentity.bomid.version AS bomversion,"
                + "treeentryentity.bomid AS bomid,"
                + "treeentryentity.auxproperty AS auxpty";
        if (!CadEmptyUtils.isEmpty(mftBills)) {
            Set<Object> mainMatIds = Sets.newHashSetWithExpectedSize(64);
            // readyMainMatMap maps a main entry id to the main row followed by its child rows.
            // unReadyMainMatMap maps a parent entry id to the child rows whose parent is not in
            // this batch. mainMatRows keeps only the main rows, for the BOM composition and
            // product-group lookups.
            Map<Long, List<DynamicObject>> unReadyMainMatMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, List<DynamicObject>> readyMainMatMap = Maps.newHashMapWithExpectedSize(32);
            DynamicObjectCollection mainMatRows = new DynamicObjectCollection();
            // The first pass takes root rows (no parent node) of product type C as main products,
            // keyed by their own node id. It must finish before the second pass so every child
            // finds its parent whatever the list order.
            for (Iterator<DynamicObject> iterator = mftBills.iterator(); iterator.hasNext(); ) {
                DynamicObject mftBill = iterator.next();
                // 主产品行
                if (CadEmptyUtils.isEmpty(mftBill.getLong("pnodeId")) && "C".equals(mftBill.getString("producttype"))) {
                    // Creating the list with the main row as its first element fixes the order the
                    // per-row loop relies on: the main row is processed before its children.
                    readyMainMatMap.computeIfAbsent(mftBill.getLong("nodeId"), k -> new ArrayList<>()).add(mftBill);
                    mainMatRows.add(mftBill);
                    mainMatIds.add(mftBill.get("material"));
                    // Removing through the iterator is what takes grouped rows out of the caller's
                    // mftBills without a concurrent-modification error.
                    iterator.remove();
                }
            }
            // The second pass attaches each row that has a parent to that parent's group. A row
            // whose parent is not among this batch's main rows waits in unReadyMainMatMap and
            // stays in mftBills. Root rows of another product type are neither grouped nor
            // removed.
            for (Iterator<DynamicObject> lfIterator = mftBills.iterator(); lfIterator.hasNext(); ) {
                DynamicObject lfDynamic = lfIterator.next();

                // A zero or missing pnodeId counts as empty, so root rows skip this block
                // entirely.
                long entryId = lfDynamic.getLong("pnodeId");
                if (!CadEmptyUtils.isEmpty(entryId)) {
                    // 未找到，等待扩展查询
                    if (!readyMainMatMap.containsKey(entryId)) {
                        // The waiting row is only logged here; whether it is costed depends on the
                        // parent lookups that follow.
                        logger.info("单号:{},行号：{}，分录id：{}未找到主产品。等待查询。", lfDynamic.getString("billno"), lfDynamic.getInt("entryseq"), lfDynamic.getLong("entryId"));
                        unReadyMainMatMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(lfDynamic);
                        continue;
                    }
                    // 已经找到了主产品
                    readyMainMatMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(lfDynamic);
                    lfIterator.remove();
                }
            }

            // 用主产品查询是否存在成本核算对象
            Set<Long> costObjTrue = Sets.newHashSetWithExpectedSize(8);
            // Only when some children lack their main row in this batch are the parents and their
            // existing cost objects looked up. costObjTrue collects the parent entry ids that
            // already have a cost object in this org and account. Rows with those ids are later
            // skipped silently when they have no target bill.
            if (!CadEmptyUtils.isEmpty(unReadyMainMatMap)) {
                Set<Long> mainMatEntryIds = unReadyMainMatMap.keySet();

                QFilter orgQf = new QFilter("org", "=", Long.valueOf(orgId));
                // Cost account 0 is accepted alongside the report's account, so objects stored
                // without an account also count as existing.
                orgQf.and(new QFilter("costaccount", "in", new Long[]{Long.valueOf(0L), context.getCollectReport().getCostAccount()}));
                // The id list is split into IN filters of at most 20000 values each, keeping every
                // query's parameter list bounded.
                QFilter proBillQf = InFilterHelper.getQFilterByBachSize("probill", new ArrayList<>(mainMatEntryIds), "in", 20000);
                Set<Long> cbMainIds = new HashSet<>(10);
                // 成本核算对象已有主产品
                DynamicObjectCollection costObjs = QueryServiceHelper.query("cad_costobject", "id,probill", new QFilter[]{orgQf, proBillQf});
                if (!CadEmptyUtils.isEmpty(costObjs)) {
                    for (DynamicObject costObj : costObjs) {
                        costObjTrue.add(costObj.getLong("probill"));
                        cbMainIds.add(costObj.getLong("id"));
                    }
                }

                // 查询未找到的主产品行
                QFilter entryIdQf = InFilterHelper.getQFilterByBachSize("treeentryentity.id", new ArrayList<>(mainMatEntryIds), "in", 20000);
                // A parent row may live in any of the three order entities, so the same entry-id
                // filter runs against each, and the results are merged into one collection.
                DynamicObjectCollection extraMainBills = QueryServiceHelper.query("generateObjAndGroup_mft", "pom_mftorder",
                        selectFields, new QFilter[]{entryIdQf}, "treeentryentity.id asc");
                extraMainBills.addAll(QueryServiceHelper.query("generateObjAndGroup_om", "om_mftorder",
                        selectFields, new QFilter[]{entryIdQf}, "treeentryentity.id asc"));
                extraMainBills.addAll(QueryServiceHelper.query("generateObjAndGroup_propmft", "prop_mftorder",
                        selectFields, new QFilter[]{entryIdQf}, "treeentryentity.id asc"));

                if (!CadEmptyUtils.isEmpty(extraMainBills)) {
                    // A parent with an existing cost object is admitted as a group together with
                    // its waiting children. Otherwise every waiting child is logged as an error
                    // and left out of all groups. The parent's material is collected for the
                    // product-group lookup either way.
                    for (DynamicObject extraMainBill : extraMainBills) {
                        long entryId = extraMainBill.getLong("entryId");
                        mainMatIds.add(extraMainBill.get("material"));
                        //找到了成本核算对象
                        if (costObjTrue.contains(entryId)) {
                            // The parent goes in ahead of its waiting children, matching the
                            // main-row-first order the two passes produce for groups within the
                            // batch.
                            readyMainMatMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(extraMainBill);
                            readyMainMatMap.computeIfAbsent(entryId, k -> new ArrayList<>()).addAll(unReadyMainMatMap.get(entryId));
                            mainMatRows.add(extraMainBill);
                        } else {
                            // 主产品没有成本核算对象，记录错误
                            List<DynamicObject> dynamicObjects = unReadyMainMatMap.get(entryId);
                            for (DynamicObject dynamicObject : dynamicObjects) {
                                String billNo = dynamicObject.getString("billno");
                                String seq = dynamicObject.getString("entryseq");
                                // The error key has the form billno@seq@ followed by a space, for
                                // example "MO001@2@ ", because no bill type is known for the
                                // waiting row.
                                context.logErrorMsg(billNo.concat("@").concat(seq).concat("@").concat(" "), ResManager.loadKDString("对应的主产品开工记账日期不在归集时间范围且未生成成本核算对象。", "BaseImportDataAction_48", "macc-cad-mservice"));
                                logger.info("源单编号:{},行号：{}对应的主产品开工记账日期不在归集范围且未生成成本核算对象,生成成本核算对象失败!", billNo, seq);
                            }
                        }
                    }
                }
                // 用主产品查询是否存在联产品（副产品）成本核算对象
                proBillQf = InFilterHelper.getQFilterByBachSize("mainproobj", new ArrayList<>(cbMainIds), "in", 20000);
                // Second lookup: cost objects whose mainproobj is one of the parent objects found
                // above. Their probill values are entry ids of sibling rows that were costed in an
                // earlier run.
                DataSet joinObjs = QueryServiceHelper.queryDataSet("cb", "cad_costobject",
                        "probill", new QFilter[]{orgQf, proBillQf}, null);
                Set<Long> joinObjEntryIds = new HashSet<>(10);
                for (Row row : joinObjs) {
                    joinObjEntryIds.add(row.getLong("probill"));
                }
                // The DataSet is closed once iterated, releasing the query result.
                joinObjs.close();
                // The siblings' own order rows are fetched from the same three entities with the
                // same select list.
                entryIdQf = InFilterHelper.getQFilterByBachSize("treeentryentity.id", new ArrayList<>(joinObjEntryIds), "in", 20000);
                extraMainBills =
                        QueryServiceHelper.query("generateObjAndGroup_mft", "pom_mftorder", selectFields,
                                new QFilter[]{entryIdQf}, "treeentryentity.id asc");
                extraMainBills.addAll(QueryServiceHelper.query("generateObjAndGroup_om", "om_mftorder", selectFields,
                        new QFilter[]{entryIdQf}, "treeentryentity.id asc"));
                extraMainBills.addAll(QueryServiceHelper.query("generateObjAndGroup_propmft", "prop_mftorder", selectFields,
                        new QFilter[]{entryIdQf}, "treeentryentity.id asc"));

                if (!CadEmptyUtils.isEmpty(extraMainBills)) {
                    for (DynamicObject extraMainBill : extraMainBills) {
                        long entryId = extraMainBill.getLong("entryId");
                        long pnodeId = extraMainBill.getLong("pnodeId");
                        // An existing sibling is appended only to a group already in
                        // readyMainMatMap, and only if no row with the same entry id is there. The
                        // whole group, including rows costed earlier, then reaches getOrCreatPg
                        // without duplicates.
                        if (readyMainMatMap.containsKey(pnodeId)) {
                            List<DynamicObject> dyns = readyMainMatMap.get(pnodeId);
                            boolean contains = false;
                            for (DynamicObject dyn : dyns) {
                                if (dyn.getLong("entryId") == entryId) {
                                    contains = true;
                                }
                            }
                            if (!contains) {
                                dyns.add(extraMainBill);
                            }
                        }
                    }
                }
            }

            // 查询产品组及相关数据
            if (!CadEmptyUtils.isEmpty(mainMatIds)) {
                // With grouping by production order, the main rows' entry ids are passed to narrow
                // the group lookup. Otherwise a single 0 is passed in their place.
                List<Long> mainProBillIds = new ArrayList<>();
                if (groupPOGen) {
                    for (DynamicObject proBill : mainMatRows) {
                        String productType = proBill.getString("producttype");
                        if ("C".equals(productType)) {
                            mainProBillIds.add(proBill.getLong("entryId"));
                        }
                    }
                } else {
                    mainProBillIds.add(0L);
                }

                // The existing groups found for these materials go into the caller's pgMainMap,
                // which getOrCreatPg reads and extends below.
                Map<String, DynamicObject> productGroupMainMatMap = CostObjectProductGroupHelper.getProductGruopMainMatMap(orgId, mainMatIds, mainProBillIds, groupPOGen);
                pgMainMap.putAll(productGroupMainMatMap);
            }

            // 查询是否有已存在成本核算对象,更新产品组主产品信息.
            Set<Long> existCostObjIds = Sets.newHashSet();
            // Every entry id of every group, main and child alike, is checked for an existing cost
            // object. The result is looked up by entry id below to decide between update and
            // create.
            for (List<DynamicObject> values : readyMainMatMap.values()) {
                for (DynamicObject dyn : values) {
                    existCostObjIds.add(dyn.getLong("entryId"));
                }
            }
            // The org record is loaded from cache once and later set as createorg on each product
            // group touched by updateInfo.
            DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), "bos_org");
            Map<Long, DynamicObject> existCostObjectNoGroup = CostObjectProductGroupHelper.getExistCostObjectNoGroup(Long.valueOf(orgId), context.getCollectReport().getCostAccount(), existCostObjIds);
            // Must run before the groups are resolved, so that the product groups of existing main
            // objects are registered in pgMainMap under their probill when getOrCreatPg reads it.
            dealExistProductGroup(existCostObjectNoGroup, pgMainMap);
            // BOM composition of the main rows; it feeds only the weighted getOrCreatPg overload.
            Map<String, BigDecimal> proBillBomComp = CostObjectProductGroupHelper.getProBillBomComp(mainMatRows);
            // 分录id对应的辅助属性及BOM版本
            Map<Long, Long[]> entryIdToMatAuxptyMap = new HashMap<>(10);
            // Maps an entry id to {auxiliary property id, BOM version id}. The values come from
            // the target bill where one exists and from the existing cost object otherwise.
            dealEntryToAutptyIdMap(readyMainMatMap, srcAndTargetBillsMap, existCostObjectNoGroup, entryIdToMatAuxptyMap);
            // Standard-cost parameters for this org; relatmatbygroup is consulted only when the
            // app number is sca.
            Map<Long, Map<String, Boolean>> stdCalcParamMap = ProcessCostHelper.getStdCalcParamMap(Collections.singletonList(Long.parseLong(orgId)));
            Map<String, Boolean> stdCalcParam = stdCalcParamMap.get(Long.parseLong(orgId));
            for (Map.Entry<Long, List<DynamicObject>> entryIdGroupMap : readyMainMatMap.entrySet()) {
                // A new map for each group. It can gain entries only through the getOrCreatPg
                // overload that receives it. In the sca relatmatbygroup branch it therefore stays
                // empty, and weights fall back to 1 for main rows and null for the rest.
                Map<Long, BigDecimal> weightMap = new HashMap<>(8);
                DynamicObject productGroup = null;
                // A missing parameter map or flag selects the weighted branch, the same as an
                // explicit false.
                if ("sca".equals(getCostObjectContext().getCostObjectArgs().getAppNum()) && stdCalcParam != null && stdCalcParam.get("relatmatbygroup") != null && stdCalcParam.get("relatmatbygroup")) {
                    //按产品组
                    productGroup = CostObjectProductGroupHelper.getOrCreatPg(pgMainMap, entryIdGroupMap, orgId, groupPOGen, entryIdToMatAuxptyMap);
                } else {
                    productGroup = CostObjectProductGroupHelper.getOrCreatPg(pgMainMap, entryIdGroupMap, proBillBomComp, orgId, weightMap, groupPOGen, entryIdToMatAuxptyMap);
                }
                List<DynamicObject> groupMats = entryIdGroupMap.getValue();
                // Rows are handled in list order, which begins with the main row. The main
                // object's id is therefore in entryIdMainObjMap before any child needs it.
                for (DynamicObject proBill : groupMats) {
                    DynamicObject targetBill = srcAndTargetBillsMap.get(proBill);
                    // With no converted target bill, an existing cost object for the entry is
                    // updated in place. A parent already known to have a cost object is skipped
                    // without a message. Anything else is logged as a conversion error keyed
                    // billno@seq@billtype.
                    if (targetBill == null) {
                        if (!CadEmptyUtils.isEmpty(existCostObjectNoGroup) && existCostObjectNoGroup.containsKey(proBill.getLong("entryId"))) {
                            // The existing object is modified directly and queued in
                            // updateCostObjects only when a field really changed.
                            DynamicObject updateCostObject = existCostObjectNoGroup.get(proBill.getLong("entryId"));
                            if (updateCostObject != null && productGroup != null) {
                                logger.info("成本核算对象:{}设置产品组：{}", updateCostObject.getString("billno"), productGroup.getString("number"));
                                boolean needUpdate = false;
                                DynamicObject cbProductGroup = updateCostObject.getDynamicObject("productgroup");
                                BigDecimal cbWeight = updateCostObject.getBigDecimal("weight");
                                Long proObjId = updateCostObject.getLong("mainproobj");
                                // A change of group is detected by comparing ids; an object with
                                // no group always counts as changed.
                                if (cbProductGroup == null || cbProductGroup.getLong("id") != productGroup.getLong("id")) {
                                    updateCostObject.set("productgroup", productGroup.get("id"));
                                    needUpdate = true;
                                }
                                // The weight is 1 for a main row and is overridden by any weight
                                // computed for the entry. With neither, the weight stored on the
                                // object is left as it is.
                                BigDecimal weight = null;
                                if ("C".equals(proBill.get("producttype"))) {
                                    weight = BigDecimal.ONE;
                                }
                                if (weightMap.containsKey(proBill.getLong("entryId"))) {
                                    weight = weightMap.get(proBill.getLong("entryId"));
                                }
                                if (weight != null && weight.compareTo(cbWeight) != 0) {
                                    updateCostObject.set("weight", weight);
                                    needUpdate = true;
                                }
                                // An existing main object becomes the main-object id for its entry
                                // in both maps. A non-main object is relinked only when a main id
                                // is known under its own entry id and its mainproobj is missing or
                                // different.
                                if ("C".equals(updateCostObject.getString("producttype"))) {
                                    entryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                    existEntryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                } else if (!CadEmptyUtils.isEmpty(entryIdMainObjMap) && entryIdMainObjMap.containsKey(proBill.getLong("entryId"))) {
                                    logger.info("成本核算对象：{}设置主产品成本核算对象id", updateCostObject.getString("billno"));
                                    if (CadEmptyUtils.isEmpty(proObjId) || !entryIdMainObjMap.get(proBill.getLong("entryId")).equals(proObjId)) {
                                        updateCostObject.set("mainproobj", entryIdMainObjMap.get(proBill.getLong("entryId")));
                                        needUpdate = true;
                                    }
                                }
                                if (needUpdate) {
                                    updateCostObjects.add(updateCostObject);
                                }
                            }
                            // Updated rows never reach the cost-center and rule checks below.
                            continue;
                        }
                        if (costObjTrue.contains(proBill.getLong("entryId"))) {
                            continue;
                        }
                        context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq")).concat("@")
                                        .concat(proBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。", "BaseImportDataAction_58", "macc-cad-mservice"), proBill.getString("billno"), proBill.getString("entryseq")));
                        continue;
                    }

                    // From here the target bill is the cost object to be filled; its cost center
                    // must be set.
                    Long costCenterId = targetBill.getLong("costcenter.id");
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq")).concat("@")
                                        .concat(proBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "BaseImportDataAction_59", "macc-cad-mservice"), proBill.getString("billno"), proBill.getString("entryseq")));
                        continue;
                    }

                    // Rows whose cost center is outside reCostCenters are dropped without a
                    // message.
                    if (!reCostCenters.contains(costCenterId)) {
                        continue;
                    }

                    // profitcenter may be held as a loaded reference or as a raw id, so both forms
                    // are read. It is required only when profit-center calculation is on.
                    Long profitCenterId = 0L;
                    if (targetBill.get("profitcenter") instanceof DynamicObject) {
                        profitCenterId = targetBill.getLong("profitcenter.id");
                    } else {
                        profitCenterId = targetBill.getLong("profitcenter");
                    }
                    if (getCostObjectContext().isProfitCenterCalc() && CadEmptyUtils.isEmpty(profitCenterId)) {
                        context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq")).concat("@")
                                        .concat(proBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的利润中心。", "BaseImportDataAction_82", "macc-cad-mservice"), proBill.getString("billno"), proBill.getString("entryseq")));
                        continue;
                    }

                    // Rule lookup goes from specific to general. For example, org 100, cost center
                    // 200, calmethod m and dimension 300 first try "100@200@m@300", then the
                    // org-wide "100@m@300".
                    String key =
                            orgId.concat("@").concat(String.valueOf(costCenterId)).concat("@").concat(config.getString("calmethod")).concat("@").concat(
                                    config.getString("costcalcdimension.id"));
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        key = orgId.concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }
                    if (rule == null) {
                        context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq")).concat("@")
                                        .concat(proBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。", "BaseImportDataAction_60", "macc-cad-mservice"), proBill.getString("billno"), proBill.getString("entryseq")));
                        continue;
                    }

                    // 查询数据库中是否已经存在，如果已经存在，再次拉取的时候，需要提示
                    Set<Long> existCostObjectManuEntryIds = existEntryIds.get(orgId);
                    // existEntryIds holds, per org, the entries treated as already costed. This
                    // method adds each newly generated probill to it.
                    if (!CadEmptyUtils.isEmpty(existCostObjectManuEntryIds)
                            && existCostObjectManuEntryIds.contains(proBill.getLong("entryId"))) {
                        // A cost-center mismatch with the stored object is only reported as an
                        // error, and the row still goes on to the steps below.
                        if (probillCostcenterMap != null && probillCostcenterMap.containsKey(proBill.getLong("entryId"))) {
                            Long srcCostcenterId = probillCostcenterMap.get(proBill.getLong("entryId"));
                            if (!costCenterId.equals(srcCostcenterId)) {
                                context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq")).concat("@")
                                                .concat(proBill.getString("billtype")),
                                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”与成本核算对象的成本中心不一致。", "BaseImportDataAction_76", "macc-cad-mservice"), proBill.getString("billno"), proBill.getString("entryseq")));
                            }
                        }
                        // When main-object ids for existing objects are known and this entry has
                        // none, the object is refreshed as in the no-target case and the row ends
                        // without a tip. When it has one, the id is copied into entryIdMainObjMap
                        // so later children can link to it.
                        if (!CadEmptyUtils.isEmpty(existEntryIdMainObjMap)) {
                            Long mainObjId = existEntryIdMainObjMap.get(proBill.getLong("entryId"));
                            if (CadEmptyUtils.isEmpty(mainObjId)) {
                                if (!CadEmptyUtils.isEmpty(existCostObjectNoGroup)) {
                                    DynamicObject updateCostObject = existCostObjectNoGroup.get(proBill.getLong("entryId"));
                                    if (updateCostObject != null && productGroup != null) {
                                        logger.info("成本核算对象:{}设置产品组：{}", updateCostObject.getString("billno"), productGroup.getString("number"));
                                        boolean needUpdate = false;
                                        DynamicObject cbProductGroup = updateCostObject.getDynamicObject("productgroup");
                                        BigDecimal cbWeight = updateCostObject.getBigDecimal("weight");
                                        Long proObjId = updateCostObject.getLong("mainproobj");
                                        if (cbProductGroup == null || cbProductGroup.getLong("id") != productGroup.getLong("id")) {
                                            updateCostObject.set("productgroup", productGroup.get("id"));
                                            needUpdate = true;
                                        }
                                        BigDecimal weight = null;
                                        if ("C".equals(proBill.get("producttype"))) {
                                            weight = BigDecimal.ONE;
                                        }
                                        if (weightMap.containsKey(proBill.getLong("entryId"))) {
                                            weight = weightMap.get(proBill.getLong("entryId"));
                                        }
                                        if (weight != null && weight.compareTo(cbWeight) != 0) {
                                            updateCostObject.set("weight", weight);
                                            needUpdate = true;
                                        }
                                        if ("C".equals(updateCostObject.getString("producttype"))) {
                                            entryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                            existEntryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                        } else if (!CadEmptyUtils.isEmpty(entryIdMainObjMap) && entryIdMainObjMap.containsKey(proBill.getLong("entryId"))) {
                                            logger.info("成本核算对象：{}设置主产品成本核算对象id", updateCostObject.getString("billno"));
                                            if (CadEmptyUtils.isEmpty(proObjId) || !entryIdMainObjMap.get(proBill.getLong("entryId")).equals(proObjId)) {
                                                updateCostObject.set("mainproobj", entryIdMainObjMap.get(proBill.getLong("entryId")));
                                                needUpdate = true;
                                            }
                                        }
                                        if (needUpdate) {
                                            updateCostObjects.add(updateCostObject);
                                        }
                                    }
                                }
                                continue;
                            }
                            entryIdMainObjMap.put(proBill.getLong("entryId"), mainObjId);
                        }
                        // Existing rows end with a tip, not an error, and no new object is built.
                        context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice"),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。",
                                        "BaseImportDataAction_61", "macc-cad-mservice"), proBill.getString("billno"), proBill.getString("entryseq")));
                        continue;
                    }

                    // Fills the converted target bill in place and returns that same instance.
                    DynamicObject costObject = generateCostObjectBySrcBill(Long.valueOf(orgId), proBill, targetBill, rule);
                    if (costObject == null) {
                        context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice"),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。",
                                        "BaseImportDataAction_62", "macc-cad-mservice"), proBill.getString("billno"), proBill.getString("entryseq")));
                        continue;
                    }

                    // A new main object records its id under the group key, which is the main
                    // entry id. Children then inherit that id under their own entry ids, which is
                    // why the main row has to come first.
                    if (productGroup != null && "C".equals(costObject.getString("producttype"))) {
                        entryIdMainObjMap.put(entryIdGroupMap.getKey(), costObject.getLong("id"));
                    }
                    // For a child, the lookup uses the group key, not the child's entry id, so the
                    // child finds the main object made or found for its group.
                    Long mainObjId = entryIdMainObjMap.get(entryIdGroupMap.getKey());
                    if (!"C".equals(costObject.getString("producttype")) && !CadEmptyUtils.isEmpty(mainObjId)) {
                        entryIdMainObjMap.put(proBill.getLong("entryId"), mainObjId);
                    }

                    // Replaces the weight 1 set by the generator. Main rows get 1, the weight map
                    // wins when it has the probill, and other rows end up with null.
                    BigDecimal weight = null;
                    if ("C".equals(proBill.get("producttype"))) {
                        weight = BigDecimal.ONE;
                    }
                    //处理权重值
                    if (weightMap.containsKey(costObject.getLong("probill"))) {
                        weight = weightMap.get(costObject.getLong("probill"));
                    }
                    // After the weight is set, the probill is registered in existEntryIds, so a
                    // later row with the same entry takes the already-exists path.
                    costObject.set("weight", weight);


                    // 塞入map中
                    existEntryIds.computeIfAbsent(orgId, p -> new HashSet<>(10)).add(costObject.getLong("probill"));

                    // Links the object to the group and sets mainproobj only for non-main objects;
                    // the filled bill is then added to the output.
                    updateInfo(productGroup, costObject, mainObjId, orgDy);
                    costObjects.add(costObject);
                }

            }
        }
        // Runs once after all groups are handled. It passes every group gathered in pgMainMap to
        // dealProductGroup and appends the result.
        productGroups.addAll(CostObjectProductGroupHelper.dealProductGroup(pgMainMap));
    }

    /**
     * Target-bill values are put first and existing objects use putIfAbsent. For an entry that has
     * both, the target bill's auxiliary property and BOM version win. Absent values become 0
     * through getDynLongId.
     */
    private void dealEntryToAutptyIdMap(Map<Long, List<DynamicObject>> readyMainMatMap, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<Long, DynamicObject> existCostObjectNoGroup, Map<Long, Long[]> entryIdToMatAuxptyMap) {
        for (Map.Entry<Long, List<DynamicObject>> entryIdGroupMap : readyMainMatMap.entrySet()) {
            for (DynamicObject proBill : entryIdGroupMap.getValue()) {
                DynamicObject targetBill = srcAndTargetBillsMap.get(proBill);
                if (targetBill != null) {
                    entryIdToMatAuxptyMap.put(proBill.getLong("entryId"), new Long[]{getDynLongId(targetBill, "auxpty"), getDynLongId(targetBill, "bomversion")});
                }
            }
        }
        for (DynamicObject cbDyn : existCostObjectNoGroup.values()) {
            Long probill = cbDyn.getLong("probill");
            // Existing objects are keyed by their probill, the same entry id the target-bill
            // branch uses.
            entryIdToMatAuxptyMap.putIfAbsent(probill, new Long[]{getDynLongId(cbDyn, "auxpty"), getDynLongId(cbDyn, "bomversion")});
        }
    }

    /**
     * Reads a reference field that may hold either a raw Long id or a loaded object. Any other
     * value, null included, gives 0 instead of failing.
     */
    public Long getDynLongId(DynamicObject dyn, String key) {
        Object o = dyn.get(key);
        if (o instanceof Long) {
            return (Long) o;
        } else if (o instanceof DynamicObject) {
            return ((DynamicObject) o).getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * Registers the product groups of existing main-product cost objects in the given map, keyed
     * by the object's probill as a string. Non-main objects and objects without a group contribute
     * nothing. An object without a probill may cause its group to be loaded, but gets no map
     * entry.
     */
    private void dealExistProductGroup(Map<Long, DynamicObject> existCostObjectNoGroup, Map<String, DynamicObject> productGroupMainMatMap) {
        List<Long> groupIds = new ArrayList<>(10);
        Map<Long, List<Long>> groupToProbillMap = new HashMap<>(10);
        for (DynamicObject cbDyn : existCostObjectNoGroup.values()) {
            String producttype = cbDyn.getString("producttype");
            if (!"C".equals(producttype)) {
                continue;
            }
            DynamicObject cbProductGroup = cbDyn.getDynamicObject("productgroup");
            if (cbProductGroup == null) {
                continue;
            }
            Long groupId = cbProductGroup.getLong("id");
            groupIds.add(groupId);
            Long probill = cbDyn.getLong("probill");
            if (!CadEmptyUtils.isEmpty(probill)) {
                groupToProbillMap.computeIfAbsent(groupId, t -> new ArrayList<>(10)).add(probill);
            }
        }
        // Without any grouped main objects there is nothing to register and no query is made.
        if (groupIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> groupDynMap = new HashMap<>(10);
        for (DynamicObject pgp : productGroupMainMatMap.values()) {
            Long groupId = pgp.getLong("id");
            groupDynMap.put(groupId, pgp);
        }
        // Leaves only the ids not already held as instances in the map, so each group is used as a
        // single in-memory instance.
        groupIds.removeAll(groupDynMap.keySet());
        List<DynamicObject> groupDyns = new ArrayList<>(10);
        groupDyns.addAll(groupDynMap.values());
        if (!groupIds.isEmpty()) {
            // The remaining groups are loaded in one call from cad_productintogroup.
            DynamicObject[] productGruops = BusinessDataServiceHelper.load(groupIds.toArray(), EntityMetadataCache.getDataEntityType("cad_productintogroup"));
            Collections.addAll(groupDyns, productGruops);
        }
        for (DynamicObject pgp : groupDyns) {
            Long groupId = pgp.getLong("id");
            List<Long> probillIds = groupToProbillMap.get(groupId);
            if (probillIds == null) {
                continue;
            }
            for (Long probill : probillIds) {
                // Several probills sharing a group all point to the same instance.
                productGroupMainMatMap.put(String.valueOf(probill), pgp);
            }
        }

    }

    /**
     * <pre>
     * 根据源单字段生成成本核算对象单据（没有定义编码维度与名称维度的情况）
     * </pre>
     */
    protected DynamicObject generateCostObjectBySrcBill(Long acctOrgId, DynamicObject proBill, DynamicObject costObject, DynamicObject rule) {
        // Fills the passed target bill in place and returns the same instance; the result is null
        // only when the bill or the rule is missing. The cost center and material are read as
        // loaded references, since their number and name are taken from them directly.
        if (costObject == null || rule == null) {
            return null;
        }
        DynamicObject costCenter = costObject.getDynamicObject("costcenter");

        String ruleAss = rule.getString("objruleass");
        String ccNumber = costCenter.getString("number") + "-";
        // With objruleass "AB" and cost center number "CC01" the prefix is "AB-CC01-", and an
        // empty objruleass gives "CC01-". The name prefix follows the same pattern with the
        // localized cost-center name.
        ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;
        String ruleNameAss = rule.getString("objrulenameass");
        String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";
        ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;
        String billtype = proBill.getString("billtype");
        // Number and name extensions are comma-separated code lists, checked by membership in the
        // array.
        String[] ruleNumberExt = rule.getString("rulenumberext").split(",");
        String[] ruleNameExt = rule.getString("rulenameext").split(",");
        String srcNum = proBill.getString("billno");
        String srcRow = proBill.getString("entryseq");
        DynamicObject material = costObject.getDynamicObject("material");
        // The material reference is replaced by its id only after its number, name and model are
        // read.
        costObject.set("material", material.getLong("id"));
        String materialNumber = material.getString("number");
        String materialName = material.getString("name");
        String materialModelnum = material.getString("modelnum");
        // Example: prefix "AB-CC01-" with order MO001 row 2 gives "AB-CC01-MO001-2". With CR_CPBM
        // and material number M10 this becomes "AB-CC01-MO001-2-M10", and CR_GGXH then appends the
        // model number. Empty material values add nothing.
        String billNo = ruleAss + srcNum + "-" + srcRow;
        if (Arrays.asList(ruleNumberExt).contains("CR_CPBM")) {
            if (!CadEmptyUtils.isEmpty(materialNumber)) {
                billNo = billNo + "-" + materialNumber;
            }
        }
        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH")) {
            if (!CadEmptyUtils.isEmpty(materialModelnum)) {
                billNo = billNo + "-" + materialModelnum;
            }
        }
        // A fresh id is drawn from the cad_costobject sequence on every call.
        costObject.set("id", DB.genLongId("cad_costobject"));
        costObject.set("costobjectrule", rule.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        // Orders from prop_mftorder are typed PPB whatever the rule's sotype says.
        if (billtype.equals("prop_mftorder")) {
            costObject.set("sotype", "PPB");
        } else {
            costObject.set("sotype", rule.getString("sotype"));
        }
        costObject.set("rule", rule.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", rule.getString("biztype"));
        // A product type already on the target bill is kept; only a blank one is taken from the
        // order row.
        if (StringUtils.isEmpty(costObject.getString("producttype"))) {
            costObject.set("producttype", proBill.get("producttype"));
        }
        costObject.set("weight", 1);
        // Number and name are each cut to their first 255 characters.
        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);
        // Name rule: the name prefix, then order and row, then CRN_CPMC adds the material name and
        // CRN_GGXH the model.
        String billName = ruleNameAss + srcNum + "-" + srcRow;
        if (Arrays.asList(ruleNameExt).contains("CRN_CPMC")) {
            if (!CadEmptyUtils.isEmpty(materialName)) {
                billName = billName + "-" + materialName;
            }
        }
        if (Arrays.asList(ruleNameExt).contains("CRN_GGXH")) {
            if (!CadEmptyUtils.isEmpty(materialModelnum)) {
                billName = billName + "-" + materialModelnum;
            }
        }
        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", new LocaleString(billName));
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());

        // Audit fields are stamped only when the bill is already in status C.
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;

    }

    /**
     * <pre>
     * 根据物料生成成本核算对象单据
     * </pre>
     */
    protected DynamicObject generateMeterialCostObjectBySrcBill(Long acctOrgId, DynamicObject costObject, DynamicObject ruleItem) {
        // Fills the passed object in place from the rule item and its material: the number is the
        // prefix plus the material number, the name the prefix plus the material name. No new id
        // is assigned in this builder.
        if (costObject == null || ruleItem == null) {
            return null;
        }

        DynamicObject costCenter = costObject.getDynamicObject("costcenter");
        String srcNo = costObject.getString("producenum");

        String ruleAss = ruleItem.getString("objruleass");
        String ccNumber = costCenter.getString("number") + "-";
        ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;
        String ruleNameAss = ruleItem.getString("objrulenameass");
        String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";
        ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;

        DynamicObject material = costObject.getDynamicObject("material");
        costObject.set("material", material.getLong("id"));
        String matNumber = material.getString("number");
        String matName = material.getString("name");
        String modelnum = material.getString("modelnum");
        String[] ruleNumberExt = ruleItem.getString("rulenumberext").split(",");
        String[] ruleNameExt = ruleItem.getString("rulenameext").split(",");
        String billNo = ruleAss + matNumber;
        String bizType = ruleItem.getString("biztype");
        // For the sales-order business type, a non-empty producenum is appended to both number and
        // name.
        if (!CadEmptyUtils.isEmpty(srcNo) && CostObjectEnum.BIZTYPE_SO.getValue().equals(bizType)) {
            billNo = billNo + "-" + srcNo;
        }

        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH")) {
            if (!CadEmptyUtils.isEmpty(modelnum)) {
                billNo = billNo + "-" + modelnum;
            }
        }

        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        // PPB replaces the rule's sotype only for a PB rule on a prop_mftorder source; every other
        // case uses the rule's value.
        if (ruleItem.getString("sotype").equals("PB") && costObject.getString("srcbilltype").equals("prop_mftorder")) {
            costObject.set("sotype", "PPB");
        } else {
            costObject.set("sotype", ruleItem.getString("sotype"));
        }
        costObject.set("rule", ruleItem.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", bizType);

        // A non-zero auxiliary property id is cut to its last five digits unless the business type
        // is RO. For example, 1234567890 becomes "67890", while 4321 stays "4321". The result is
        // appended to both number and name.
        long auxpty = costObject.getLong("auxpty");
        String auxptyIdStr = "";
        if (!CadEmptyUtils.isEmpty(auxpty) && !CostObjectEnum.BIZTYPE_RO.getValue().equals(ruleItem.getString("biztype"))) {
            auxptyIdStr = String.valueOf(auxpty);
            if (auxptyIdStr.length() > 5) {
                auxptyIdStr = auxptyIdStr.substring(auxptyIdStr.length() - 5);
            }
        }

        if (!CadEmptyUtils.isEmpty(auxptyIdStr)) {
            billNo = billNo + "-" + auxptyIdStr;
        }

        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);

        String billName = ruleNameAss + matName;
        if (!CadEmptyUtils.isEmpty(srcNo) && CostObjectEnum.BIZTYPE_SO.getValue().equals(bizType)) {
            billName = billName + "-" + srcNo;
        }
        if (Arrays.asList(ruleNameExt).contains("CRN_GGXH")) {
            if (!CadEmptyUtils.isEmpty(modelnum)) {
                billName = billName + "-" + modelnum;
            }
        }
        if (!CadEmptyUtils.isEmpty(auxptyIdStr)) {
            billName = billName + "-" + auxptyIdStr;
        }
        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", new LocaleString(billName));
        // Objects from this builder are always main products with weight 1.
        costObject.set("producttype", "C");
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        // FL objects, and SO objects with no producenum, are forced to status A and so skip the
        // audit stamping below.
        if (CostObjectEnum.BIZTYPE_FL.getValue().equals(ruleItem.getString("biztype"))
                || (CostObjectEnum.BIZTYPE_SO.getValue().equals(ruleItem.getString("biztype")) && CadEmptyUtils.isEmpty(srcNo))) {
            costObject.set("billstatus", "A");
        }
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }

        return costObject;

    }

    /**
     * <pre>
     * 根据源单字段-成本核算对象规则生成维度成本核算对象单据
     * </pre>
     */
    protected DynamicObject generateDimensionCostObjectBySrcBill(Long acctOrgId, DynamicObject srcBill, DynamicObject costObject, DynamicObject ruleItem, Map<String, Map<String, String>> baseDataInfoMap) {
        // Builds number and name from the bare cost-center number and name, followed by the rule's
        // number and name dimensions; no objruleass prefix is used. Returns the passed object
        // filled in place, or null when the object or rule is missing.
        if (costObject == null || ruleItem == null) {
            return null;
        }

        // 成本中心
        DynamicObject costCenter = costObject.getDynamicObject("costcenter");
        String ccNumber = costCenter.getString("number");
        String ccName = costCenter.getLocaleString("name").getLocaleValue();

        String ruleNumberExt = ruleItem.getString("rulenumberext");
        String ruleNameExt = ruleItem.getString("rulenameext");

        // 编码
        String billNo = getCostObjectNumber(srcBill, costObject, ruleNumberExt, ccNumber, baseDataInfoMap);

        // 名字
        String billName = getCostObjectName(srcBill, costObject, ruleNameExt, ccName, baseDataInfoMap);

        // Truncation happens after all dimension segments are appended, so trailing segments are
        // the first to be lost.
        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);

        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", new LocaleString(billName));

        // The material is converted to its id only when present; objects without a material keep
        // their empty value.
        DynamicObject material = costObject.getDynamicObject("material");
        if (material != null) {
            costObject.set("material", material.getLong("id"));
        }
        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", ruleItem.getString("sotype"));
        costObject.set("rule", ruleItem.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", ruleItem.getString("biztype"));
        costObject.set("producttype", "C");
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;
    }

    /**
     * <pre>
     * 根据源单字段生成成本核算对象单据（定义编码维度和名称维度，没有产品组）
     * </pre>
     */
    protected DynamicObject generateCostObjectBySrcBill(Long acctOrgId, DynamicObject srcBill, DynamicObject costObject,
                                                        DynamicObject ruleItem, Map<String, Map<String, String>> baseDataInfoMap) {
        // The base string is the project's number and name for the XM and WBS business types, and
        // the cost center's otherwise. A project missing from baseDataInfoMap leaves both empty.
        // objrule then appends source bill and row (CR_SRC), project (CR_COP) or WBS (CR_WBS)
        // before the dimension lists are applied.
        if (costObject == null || ruleItem == null) {
            return null;
        }
        Map<String, String> baseDataInfo;
        // 成本中心
        String ccNumber = "";
        String ccName = "";
        // 按项目或WBS时，取项目的编码和名称
        if (CostObjectEnum.BIZTYPE_XM.getValue().equals(ruleItem.getString("biztype"))
                || CostObjectEnum.BIZTYPE_WBS.getValue().equals(ruleItem.getString("biztype"))) {
            baseDataInfo = baseDataInfoMap.get("projectnumber" + "@" + costObject.getString("projectnumber"));
            if (!CadEmptyUtils.isEmpty(baseDataInfo)) {
                // Each lookup entry holds exactly one number-to-name pair, so the first key is the
                // number and the first value the name.
                ccNumber = baseDataInfo.keySet().iterator().next();
                ccName = baseDataInfo.values().iterator().next();
            }
        } else {
            DynamicObject costCenter = costObject.getDynamicObject("costcenter");
            ccNumber = costCenter.getString("number");
            ccName = costCenter.getLocaleString("name").getLocaleValue();
        }

        String objRule = ruleItem.getString("objrule");
        switch (objRule) {
            case "CR_SRC":
                // Example: cost center CC01 with order MO001 row 3 gives the number
                // "CC01-MO001-3"; a missing billno yields "null" and a missing row "0". A later CP
                // dimension with material number M10 extends it to "CC01-MO001-3-M10".
                ccNumber = ccNumber.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                ccNumber = ccNumber.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));

                ccName = ccName.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                ccName = ccName.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));
                break;
            case "CR_XM":
                break;
            case "CR_COP":
                // CR_COP and CR_WBS append only when the lookup has the value; otherwise the base
                // string is kept unchanged.
                baseDataInfo = baseDataInfoMap.get("projectnumber" + "@" + costObject.getString("projectnumber"));
                if (CadEmptyUtils.isEmpty(baseDataInfo)) {
                    break;
                }
                ccNumber = ccNumber.concat("-") + baseDataInfo.keySet().iterator().next();
                ccName = ccName.concat("-") + baseDataInfo.values().iterator().next();
                break;
            case "CR_WBS":
                baseDataInfo = baseDataInfoMap.get("wbs" + "@" + costObject.getString("wbs"));
                if (CadEmptyUtils.isEmpty(baseDataInfo)) {
                    break;
                }
                ccNumber = ccNumber.concat("-") + baseDataInfo.keySet().iterator().next();
                ccName = ccName.concat("-") + baseDataInfo.values().iterator().next();
                break;
            default:
                break;
        }
        String ruleNumberExt = ruleItem.getString("rulenumberext");
        String ruleNameExt = ruleItem.getString("rulenameext");

        // 编码
        String billNo = getCostObjectNumber(srcBill, costObject, ruleNumberExt, ccNumber, baseDataInfoMap);

        // 名字
        String billName = getCostObjectName(srcBill, costObject, ruleNameExt, ccName, baseDataInfoMap);

        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);

        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", new LocaleString(billName));

        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", ruleItem.getString("sotype"));
        costObject.set("rule", ruleItem.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", ruleItem.getString("biztype"));
        costObject.set("producttype", "C");
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;
    }

    /**
     * 获取成本核算对象编码,名称取值的基础资料信息
     */
    protected Map<String, Map<String, String>> getBaseDataInfoMap(List<DynamicObject> targetBillColls, Set<String> objectFields) {
        // Collects ids per kind by substring match on each field name. It then queries material,
        // configured code, track number, project and WBS, and returns "type@id" mapped to a single
        // {number: name} pair. Example: material master 123 numbered M10 and named Steel gives
        // "material@123" -> {M10: Steel}. An empty bill list returns an empty map without
        // querying.
        Map<String, Map<String, String>> dataInfoMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(targetBillColls)) {
            return dataInfoMap;
        }
        // 物料 配置号 跟踪号 项目 WBS
        Set<Long> matIds = new HashSet<>(10);
        Set<Long> pzIds = new HashSet<>(10);
        Set<Long> gzIds = new HashSet<>(10);
        Set<Long> xmIds = new HashSet<>(10);
        Set<Long> wbsIds = new HashSet<>(10);

        for (DynamicObject targetBillColl : targetBillColls) {
            for (String objectField : objectFields) {
                // Material fields are read through ".id"; the other kinds are read directly as
                // ids.
                if (objectField.contains("material")) {
                    matIds.add(targetBillColl.getLong(objectField + ".id"));
                }
                if (objectField.contains("configuredcode")) {
                    pzIds.add(targetBillColl.getLong(objectField));
                }
                if (objectField.contains("tracknumber")) {
                    gzIds.add(targetBillColl.getLong(objectField));
                }
                if (objectField.contains("projectnumber")) {
                    xmIds.add(targetBillColl.getLong(objectField));
                }
                if (objectField.contains("wbs")) {
                    wbsIds.add(targetBillColl.getLong(objectField));
                }
            }
        }

        // Materials are keyed by masterid, so lookups must use the material master id.
        DataSet matDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_material",
                "masterid as id,number,name,'material' as type", new QFilter[]{new QFilter("masterid", "in", matIds)}, null);

        // Configured codes and track numbers have no separate name, so their number doubles as the
        // name.
        DataSet pzDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_configuredcode",
                "id,number,number as name,'configuredcode' as type", new QFilter[]{new QFilter("id", "in", pzIds)}, null);

        DataSet gzDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_tracknumber",
                "id,number,number as name,'tracknumber' as type", new QFilter[]{new QFilter("id", "in", gzIds)}, null);

        DataSet xmDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_project",
                "id,number,name,'projectnumber' as type", new QFilter[]{new QFilter("id", "in", xmIds)}, null);

        DataSet wbsDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_wbs",
                "id,number,name,'wbs' as type", new QFilter[]{new QFilter("id", "in", wbsIds)}, null);

        // The union lets one loop fill the map; the type literal selected in each query keeps the
        // kinds apart in the key.
        DataSet dataSet = matDataSet.union(new DataSet[]{pzDataSet, gzDataSet, xmDataSet, wbsDataSet});

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            Map<String, String> info = new HashMap<>(2);
            info.put(row.getString("number"), row.getString("name"));

            // A duplicate type@id row overwrites the earlier entry.
            dataInfoMap.put(row.getString("type") + "@" + row.getString("id"), info);
        }
        // The union and all five source DataSets are closed before the map is returned.
        dataSet.close();
        matDataSet.close();
        pzDataSet.close();
        gzDataSet.close();
        xmDataSet.close();
        wbsDataSet.close();
        return dataInfoMap;
    }

    /**
     * 从源单获取基础资料的名和编码,维度取值如果从源单，则生成成本核算对象字段的名与编码与成本核算对象字段有所不同，通过此方法进行转换
     * key:字段名称@id
     * value:{number,name}
     */
    protected Map<String, Map<String, String>> getBaseDataInfoMap(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                                  Map<String, String> configMappingMap, String sourceBillEntry) {

        // Keys are the cost-object field name plus the source value, for example
        // "projectnumber@55" -> {P01: Bridge}. The default branches of getCostObjectNumber and
        // getCostObjectName, which look up dim@value, then find source-derived values. Only
        // base-data fields are resolved. An empty bill map or mapping returns an empty map.
        Map<String, Map<String, String>> dataInfoMap = new HashMap<>(16);

        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap) || CadEmptyUtils.isEmpty(configMappingMap)) {
            return dataInfoMap;
        }

        Set<Long> srcIds = new HashSet<>(10);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject source = srcAndTargetBills.getKey();
            srcIds.add(source.getLong("id"));
        }
        Set<String> costSelectFieldSet = new HashSet<>(10);
        Set<String> selectFieldSet = new HashSet<>(10);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillEntry);
        // 遍历配置中的字段
        for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
            String targetField = configMapping.getKey();
            // The cost center is never resolved here; the builders read it from the loaded
            // reference instead.
            if ("costcenter".equals(targetField)) {
                continue;
            }
            // 源单字段
            String srcField = configMapping.getValue();
            // Dotted source paths are entry fields. The property is found by the second segment,
            // and for paths longer than two segments only material is kept.
            if (srcField.contains(".")) {
                String[] split = srcField.split("\\.");
                String entryEntity = split[0];
                String field = split[1];
                IDataEntityProperty property = mainEntityType.findProperty(field);
                // An unknown source field aborts the whole call with a business exception.
                if (property == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("查找源单字段类型失败，源单字段标识“%s”。", "BaseImportDataAction_53", "macc-cad-mservice"), srcField));
                }
                // flex字段不取
                if (FlexProp.class.isAssignableFrom(property.getClass())) {
                    continue;
                }
                // 分录过来的字段只取物料id
                if (split.length > 2 && !"material".equals(field)) {
                    continue;
                }
                // Only base-data and multi-base-data fields have a number and name, so only they
                // are selected; other field types are silently ignored.
                if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                    selectFieldSet.add(srcField);
                    selectFieldSet.add(srcField + ".number");
                    selectFieldSet.add(srcField + ".name");
                    costSelectFieldSet.add(targetField);
                }
                continue;
            }
            IDataEntityProperty property = mainEntityType.findProperty(srcField);
            if (property == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("查找源单字段类型失败，源单字段标识“%s”。", "BaseImportDataAction_53", "macc-cad-mservice"), srcField));
            }
            // flex字段不取
            if (FlexProp.class.isAssignableFrom(property.getClass())) {
                continue;
            }
            if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                selectFieldSet.add(srcField);
                selectFieldSet.add(srcField + ".number");
                selectFieldSet.add(srcField + ".name");
                costSelectFieldSet.add(targetField);
            }
        }

        String selectFields = String.join(",", selectFieldSet);

        // A single query covers all source bill ids; an empty result closes the DataSet and
        // returns the empty map.
        DataSet dataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", sourceBillEntry, selectFields
                , new QFilter[]{new QFilter("id", "in", srcIds)}, null);
        if (dataSet.isEmpty()) {
            dataSet.close();
            return dataInfoMap;
        }

        // The property type is checked again on the cost-object side, since the target field must
        // also be base data.
        MainEntityType costObjectMainEntityType = EntityMetadataCache.getDataEntityType("cad_costobject");

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            for (String targetField : costSelectFieldSet) {
                // 源单字段标识
                String srcField = configMappingMap.get(targetField);
                // The first row seen for a given value wins, and later rows with the same value
                // are skipped.
                if (dataInfoMap.get(targetField + "@" + row.getString(srcField)) != null) {
                    continue;
                }
                IDataEntityProperty property = costObjectMainEntityType.findProperty(targetField);
                if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                    // An empty source value adds no entry.
                    if (CadEmptyUtils.isEmpty(row.getString(srcField))) {
                        continue;
                    }
                    Map<String, String> info = new HashMap<>(2);
                    // A blank name falls back to the number, so name lookups never yield an empty
                    // name while a number exists.
                    info.put(row.getString(srcField + ".number"),
                            CadEmptyUtils.isEmpty(row.getString(srcField + ".name")) ? row.getString(srcField + ".number") : row.getString(srcField + ".name"));
                    dataInfoMap.put(targetField + "@" + row.getString(srcField), info);
                }
            }
        }
        dataSet.close();
        return dataInfoMap;
    }

    /**
     * Appends one "-" segment per comma-separated dimension code to targetStr, using numbers. YDDH
     * and YDHH read the source bill. CP, XMH/CR_XMH, GZH and PZH use baseDataInfoMap and are
     * skipped when absent. SCBH and PH read raw cost-object fields. An empty dimension returns
     * targetStr unchanged.
     */
    protected String getCostObjectNumber(DynamicObject srcBill, DynamicObject costObject, String dimension, String targetStr,
                                         Map<String, Map<String, String>> baseDataInfoMap) {
        if (CadEmptyUtils.isEmpty(dimension)) {
            return targetStr;
        }
        String[] dimensionStr = dimension.split(",");
        for (String dim : dimensionStr) {
            switch (dim) {
                // Example: targetStr "CC01" with dimension "YDDH,YDHH" on order MO001 row 2 gives
                // "CC01-MO001-2".
                case "YDDH":
                    targetStr = targetStr.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                    break;
                case "YDHH":
                    targetStr = targetStr.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));
                    break;
                case "CP":
                    // The material lookup uses the material id on the cost object, which must
                    // match the key used when the map was built.
                    Map<String, String> material = baseDataInfoMap.get("material" + "@" + costObject.getString("material.id"));
                    if (material == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + material.keySet().iterator().next();
                    break;
                case "XMH":
                case "CR_XMH":
                    Map<String, String> projectnumber = baseDataInfoMap.get("projectnumber" + "@" + costObject.getString("projectnumber"));
                    if (projectnumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + projectnumber.keySet().iterator().next();
                    break;
                case "GZH":
                    Map<String, String> tracknumber = baseDataInfoMap.get("tracknumber" + "@" + costObject.getString("tracknumber"));
                    if (tracknumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + tracknumber.keySet().iterator().next();
                    break;
                case "PZH":
                    Map<String, String> configuredcode = baseDataInfoMap
                            .get("configuredcode" + "@" + costObject.getString("configuredcode"));
                    if (configuredcode == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + configuredcode.keySet().iterator().next();
                    break;
                case "SCBH":
                    // Producenum and lot are appended as stored, with no lookup.
                    targetStr = targetStr.concat("-") + costObject.getString("producenum");
                    break;
                case "PH":
                    targetStr = targetStr.concat("-") + costObject.getString("lot");
                    break;
                // Any other non-empty code is treated as a cost-object field name. The looked-up
                // number for dim@value is used when present, else the raw field value. An empty
                // code, as from "A,,B", is ignored.
                default:
                    if (!CadEmptyUtils.isEmpty(dim)) {
                        String dimValue = costObject.getString(dim);
                        Map<String, String> baseDataInfo = baseDataInfoMap.get(dim + "@" + dimValue);
                        if (!CadEmptyUtils.isEmpty(baseDataInfo)) {
                            targetStr = targetStr.concat("-") + baseDataInfo.keySet().iterator().next();
                        } else {
                            targetStr = targetStr.concat("-") + costObject.getString(dim);
                        }
                    }
                    break;
            }
        }
        return targetStr;
    }

    /**
     * Mirrors getCostObjectNumber but appends names (the lookup value) instead of numbers, and
     * accepts CRN_XMH where the number builder accepts CR_XMH. Example: "Assembly" with dimension
     * "YDDH,CP", order MO001 and material name Steel gives "Assembly-MO001-Steel".
     */
    protected String getCostObjectName(DynamicObject srcBill, DynamicObject costObject, String dimension, String targetStr,
                                       Map<String, Map<String, String>> baseDataInfoMap) {
        if (CadEmptyUtils.isEmpty(dimension)) {
            return targetStr;
        }
        String[] dimensionStr = dimension.split(",");
        for (String dim : dimensionStr) {
            switch (dim) {
                case "YDDH":
                    targetStr = targetStr.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                    break;
                case "YDHH":
                    targetStr = targetStr.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));
                    break;
                case "CP":
                    Map<String, String> material = baseDataInfoMap.get("material" + "@" + costObject.getString("material.id"));
                    if (material == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + material.values().iterator().next();
                    break;
                case "XMH":
                case "CRN_XMH":
                    Map<String, String> projectnumber = baseDataInfoMap.get("projectnumber" + "@" + costObject.getString("projectnumber"));
                    if (projectnumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + projectnumber.values().iterator().next();
                    break;
                case "GZH":
                    Map<String, String> tracknumber = baseDataInfoMap.get("tracknumber" + "@" + costObject.getString("tracknumber"));
                    if (tracknumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + tracknumber.values().iterator().next();
                    break;
                case "PZH":
                    Map<String, String> configuredcode = baseDataInfoMap
                            .get("configuredcode" + "@" + costObject.getString("configuredcode"));
                    if (configuredcode == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + configuredcode.values().iterator().next();
                    break;
                case "SCBH":
                    targetStr = targetStr.concat("-") + costObject.getString("producenum");
                    break;
                case "PH":
                    targetStr = targetStr.concat("-") + costObject.getString("lot");
                    break;
                default:
                    if (!CadEmptyUtils.isEmpty(dim)) {
                        String dimValue = costObject.getString(dim);
                        Map<String, String> baseDataInfo = baseDataInfoMap.get(dim + "@" + dimValue);
                        if (!CadEmptyUtils.isEmpty(baseDataInfo)) {
                            targetStr = targetStr.concat("-") + baseDataInfo.values().iterator().next();
                        } else {
                            targetStr = targetStr.concat("-") + costObject.getString(dim);
                        }
                    }
                    break;
            }
        }
        return targetStr;
    }

    /**
     * Ties the cost object to the product group and stamps the group's org, creating org, modifier
     * and modify time. Nothing changes when the group is null. A blank group number means its
     * createtime is taken from the cost object's createtime.
     */
    protected void updateInfo(DynamicObject productGroup, DynamicObject costObject, Long mainObjId, DynamicObject orgDy) {
        // 信息补充
        if (productGroup != null) {
            productGroup.set("org", costObject.get("org"));
            productGroup.set("createorg", orgDy);

            costObject.set("productgroup", productGroup.get("id"));
            // A null product type is set to main. A non-main object gets mainproobj only when a
            // main id is known, and a main object never does.
            if (costObject.get("producttype") == null) {
                costObject.set("producttype", "C");
            } else {
                // 如果是主产品则不设值
                if (!"C".equals(costObject.get("producttype")) && !CadEmptyUtils.isEmpty(mainObjId)) {
                    costObject.set("mainproobj", mainObjId);
                }
            }

            String number = productGroup.getString("number");
            if (StringUtils.isEmpty(number)) {
                productGroup.set("createtime", costObject.get("createtime"));
            }
            productGroup.set("modifytime", costObject.get("createtime"));
            // The request context's user id is a string and is parsed to long for the modifier.
            productGroup.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        }
    }

    /**
     * Saves all items as cad_costobject in one call, marks the response as success and adds the
     * item count to addNum. An empty list does nothing and leaves the response untouched.
     */
    protected void save(Long costAccount, List<DynamicObject> saveItems) {

        if (saveItems.isEmpty()) {
            return;
        }

        // 业务类型为RO时，工单已存在成本核算对象则报错
        DynamicObject dyo = saveItems.get(0);
        // The RO check looks only at the first item's biztype, so once that is RO, every item's
        // probill is collected. If any of them already has a cost object in this cost account, a
        // business exception stops the save before anything is written.
        if (dyo != null && "RO".equals(dyo.getString("biztype"))) {
            Set<Long> probillids = Sets.newHashSet();
            for (DynamicObject tmp : saveItems) {
                if ("RO".equals(dyo.getString("biztype"))) {
                    probillids.add(tmp.getLong("probill"));
                }
            }
            QFilter filter = new QFilter("probill", "in", probillids);
            filter.and(new QFilter("costaccount", "=", costAccount));
            if (QueryServiceHelper.exists("cad_costobject", new QFilter[]{filter})) {
                throw new KDBizException(
                        ResManager.loadKDString("归集失败，归集的工单中已存在成本核算对象。", "BaseImportDataAction_81", "macc-cad-mservice"));
            }
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_costobject");
        // The counter is raised only after the save call returns, so a failing save leaves addNum
        // unchanged.
        SaveServiceHelper.save(type, saveItems.toArray(new DynamicObject[0]));
        getCostObjectContext().getResponseInfo().put("type", "success");
        getCostObjectContext().setAddNum(getCostObjectContext().getAddNum() + saveItems.size());

    }

    /**
     * Gathers material ids from the target bills, whether stored as a loaded reference or a raw
     * Long; other forms and missing values are skipped. The ids, org and cost account go to
     * CostObjectHelper.getAssistMap, and its map of material id to flag is returned as is.
     */
    protected Map<Long, Boolean> getMaterialMap(Long acctOrg, Long costAccount, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap) {
        Set<Long> materialIds = new HashSet<>(10);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject targetBillDyn = srcAndTargetBills.getValue();
            // containsProperty guards bills whose type has no material field at all.
            if (targetBillDyn.containsProperty("material") && targetBillDyn.get("material") != null) {
                if (targetBillDyn.get("material") instanceof DynamicObject) {
                    materialIds.add(targetBillDyn.getLong("material.id"));
                } else if (targetBillDyn.get("material") instanceof Long) {
                    materialIds.add(targetBillDyn.getLong("material"));
                }
            }

        }
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg, costAccount);
        return materialMap;
    }
}
