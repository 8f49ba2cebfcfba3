/*
 * Completes the resource use bills that the collection engine produced for variety-method cost
 * centers by giving each one a cost object. For each variety config, the cost objects of those
 * cost centers are loaded. getResourceBill then walks the config's source rows and skips rows of
 * other bill types, of other schemes or of other cost centers. It takes the cost object from the
 * bill itself or from its material dimension, and adds the bill to the context's import list. Old
 * bills of re-collected sub entries go to the context's deletion set, and counts accumulate in the
 * context across configs.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 品种法资源耗用量归集引入：the resource use bills of the variety method (PZ) cost centers find their
 * cost object by product within the cost center, the variety cost object of the bill's material
 * (and auxiliary property where it affects the material's cost), as the variety cost objects are
 * made.
 */
public class ResourceImportDataForPZConfigAction extends AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(ResourceImportDataForPZConfigAction.class);

    /** The dimension of a variety cost object within its cost center. */
    private static final String PZ_FIELDS = "material,auxpty";

    @Override
    protected void doExecute() {
        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getResourceUseContext().getConfigSrcAndTargetBillsMap();
        // The key is the org id followed by the PZ biz type value, as the cost centers were grouped.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
        // The context groups cost centers by org and calc method; only this org's variety group is
        // used.
        List<Long> pzCostCenters = getResourceUseContext().getOrgMethodCostCenters().get(key);
        // With no variety cost center, no config of this method can apply, so the step ends
        // without a progress update.
        if (CadEmptyUtils.isEmpty(pzCostCenters)) {
            logger.info("核算组织:{},没有品种法下的成本中心，资源耗用量归集引入结束！", accountOrgId);
            return;
        }
        // Step 4 of 7 is set outright rather than added to the steps already done.
        refreshProgress(ResManager.loadKDString("品种法资源耗用量归集处理", "ResourceImportDataForPZConfigAction_0", "macc-cad-mservice"), 4, 7, false);
        // The report is told which cost centers this step covers.
        getResourceUseContext().getCollectReport().setPzCostCenters(pzCostCenters);
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            // Only configs of the variety method are handled here.
            if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            // The source bill id is compared with each source row's billtype below, so rows of
            // other bill types in the same map are ignored.
            String sourceBill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s",
                    "ResourceImportDataForPZConfigAction_1", "macc-cad-mservice"), sourcebillName));
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。",
                    "ResourceImportDataForPZConfigAction_2", "macc-cad-mservice"), sourcebillName, srcAndTargetBillsMap.size()));
            // The variety cost objects of the PZ cost centers, keyed org id followed by cost center id.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId,
                    resourceUseArgs.getCostAccountId(), pzCostCenters, PZ_FIELDS, resourceUseArgs.getAppNum(), null,
                    CostObjectEnum.BIZTYPE_PZ.getValue(), null);
            getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。",
                    "ResourceImportDataForPZConfigAction_3", "macc-cad-mservice"), config.getString("number")));
            // Rows are handled and counted inside getResourceBill; the returned list only feeds
            // the count logged here.
            List<DynamicObject> resourceBills = getResourceBill(accountOrgId, resourceUseArgs.getCostAccountId(), pzCostCenters,
                    srcAndTargetBillsMap, existCostObjectMap, getResourceUseContext().getEntryIdIdMap(), sourceBill);
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。",
                    "ResourceImportDataForPZConfigAction_4", "macc-cad-mservice"), resourceBills.size()));
        }
    }

    /**
     * Sets the variety cost object on the first entry of each target bill of the config's source
     * bill type in a PZ cost center, stamps user and time fields on it and records it in the
     * context; a source sub entry collected before has its old bill queued for deletion.
     */
    private List<DynamicObject> getResourceBill(Long acctOrg, Long costAccountId, List<Long> costCenters,
                                                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                Map<String, Map<String, DynamicObject>> existCostObjectMap,
                                                Map<Long, Long> entryIdIdMap, String sourceBill) {
        // An empty list is returned when the config brought no rows, leaving the context counts
        // untouched.
        List<DynamicObject> resourceBills = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return resourceBills;
        }
        int addNum = 0;
        int delNum = 0;
        ResourceUseContext context = getResourceUseContext();
        Set<Long> materialIds = new HashSet<>(16);
        // Materials are gathered first so that one lookup decides, for all bills, whether the
        // auxiliary property counts.
        for (DynamicObject targetBill : srcAndTargetBillsMap.values()) {
            if (targetBill != null && materialOf(targetBill) != 0L) {
                materialIds.add(materialOf(targetBill));
            }
        }
        // A material mapped to false drops its auxiliary property from the dimension; a material
        // missing from the map keeps it.
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg, costAccountId);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            // Error keys take the form billno@subentryseq@billtype.
            String errorKey = srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype"));
            // A source row with no converted target is logged as an error and is not collected.
            if (targetBill == null) {
                context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到对应转换的资源耗用量归集单据。",
                        "ResourceImportDataForPZConfigAction_5", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                continue;
            }
            Set<Long> sourceEntryIds = context.getSourceEntryIds();
            // A source entry already collected under another scheme is only reported as a tip, not
            // as an error, and is not imported again.
            if (sourceEntryIds != null && !sourceEntryIds.isEmpty() && sourceEntryIds.contains(targetBill.getLong("srcentryid"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataForPZConfigAction_6", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”在其它方案已存在相同编号的资源耗用归集单，该单导入结束。",
                                "ResourceImportDataForPZConfigAction_7", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            // A target without a cost center is an error, while a target whose cost center is
            // outside the variety group is skipped without a message below.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到对应的成本中心。",
                        "ResourceImportDataForPZConfigAction_8", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                continue;
            }
            // Cost centers of other calc methods are left to their own actions.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            DynamicObject costObject = null;
            // A cost object already on the target's first entry takes precedence; otherwise the
            // variety cost object of the bill's material in its cost center.
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entryentity");
            if (!CadEmptyUtils.isEmpty(entries) && entries.get(0).getDynamicObject("costobject") != null) {
                costObject = entries.get(0).getDynamicObject("costobject");
            } else if (materialOf(targetBill) != 0L) {
                // Cost objects are grouped by org id and cost center id joined without a
                // separator; for example, org 1001 and cost center 2002 give "10012002".
                Map<String, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                // The dimension follows the order of PZ_FIELDS: material 5 whose auxiliary
                // property counts, with property 7, gives "5,7"; otherwise it gives "5,0".
                String dimension = String.valueOf(materialOf(targetBill)).concat(",").concat(auxptyOf(targetBill, materialMap));
                costObject = costObjects == null ? null : costObjects.get(dimension);
            }
            // With neither an entry cost object nor a matching variety cost object, the row is
            // logged and the bill is not imported.
            if (costObject == null) {
                context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到已审核的品种法成本核算对象。",
                        "ResourceImportDataForPZConfigAction_9", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                continue;
            }
            long subEntryId = srcBill.getLong("subentryId");
            // A sub entry collected before has its old bill taken out of the map and queued for
            // deletion, so the new bill replaces it.
            if (entryIdIdMap.containsKey(subEntryId)) {
                Long resourceId = entryIdIdMap.remove(subEntryId);
                delNum++;
                context.getNeedDelIdSet().add(resourceId);
            }
            // A bill without entries gets a new entry so the cost object has somewhere to go;
            // otherwise the first entry is reused, even when it already held the cost object.
            DynamicObject entry = CadEmptyUtils.isEmpty(entries) ? entries.addNew() : entries.get(0);
            entry.set("costobject", costObject.getLong("id"));
            // Both the reference and its id property receive the cost object id.
            entry.set("costobject_id", costObject.getLong("id"));
            // Only bills from sfc_reportresource_adjust also pass through updateMaterialInfo with
            // the chosen cost object.
            if ("sfc_reportresource_adjust".equals(sourceBill)) {
                updateMaterialInfo(targetBill, costObject);
            }
            // Creator, modifier and auditor are all set to the current user and every time field
            // is set to now, so the imported bill carries stamps from this run.
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());
            resourceBills.add(targetBill);
            addNum++;
        }
        // Counts and bills add to the context totals, as this runs once per config.
        context.setAddCount(context.getAddCount() + addNum);
        context.setDelCount(context.getDelCount() + delNum);
        context.getImportBillList().addAll(resourceBills);
        logger.info("品种法新增的资源耗用量归集单:{}", resourceBills.size());
        return resourceBills;
    }

    /** The bill's material: its own, else that of its first resource entry; 0 when it has none. */
    private long materialOf(DynamicObject targetBill) {
        if (targetBill.containsProperty("material") && targetBill.getLong("material") != 0L) {
            return targetBill.getLong("material");
        }
        DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entryentity");
        // Only the first entry is read, the same entry that receives the cost object.
        return CadEmptyUtils.isEmpty(entries) ? 0L : entries.get(0).getLong("material");
    }

    /** The bill's auxiliary property where it affects the material's cost, else "0". */
    private String auxptyOf(DynamicObject targetBill, Map<Long, Boolean> materialMap) {
        // Boolean.FALSE.equals treats a material missing from the map like one whose property
        // counts, and avoids unboxing null.
        if (Boolean.FALSE.equals(materialMap.get(materialOf(targetBill)))) {
            return "0";
        }
        long auxpty = targetBill.containsProperty("auxpty") ? targetBill.getLong("auxpty") : 0L;
        DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entryentity");
        // The header property wins when set; for example, header 0 and first entry 7 give "7", and
        // no value anywhere gives "0".
        if (auxpty == 0L && !CadEmptyUtils.isEmpty(entries)) {
            auxpty = entries.get(0).getLong("auxpty");
        }
        return String.valueOf(auxpty);
    }
}
