/*
 * Runs as the third step, between the transfer that fills the scheme-to-bills map and the save
 * that reads the bill list. For each scheme it copies the rule mapping into a sorted map and lets
 * setCostObjects match cost objects from one bulk query per scheme. It then appends all of that
 * scheme's target bills to the shared list, whether or not a cost object was found.
 */
package kd.macc.cad.mservice.workqty;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 作业数量数据处理: turns the target bills of every collection-config scheme into the work
 * quantity bills to save, and records each scheme whose bills were made (the save replaces that
 * scheme's earlier bills). When the scheme has a rule mapping (cost object field to source
 * field), a bill whose first entry row holds no cost object gets the existing cost object of its
 * cost center (else of the org) that the source row's values of those fields name; a bill for
 * which none is found is kept without one, and the source row's reason is logged.
 */
public class WorkQtyImportDataConfigAction extends AbstractWorkQtyAction {

    private static final Log logger = LogFactory.getLog(WorkQtyImportDataConfigAction.class);

    @Override
    protected void doExecute() {
        // Reports 7 of 14 before any scheme is handled and 9 of 14 once all are done.
        refreshProgress(ResManager.loadKDString("作业数量转换中，请稍候。", "WorkQtyImportDataConfigAction_0", "macc-cad-mservice", new Object[0]), 7, 14, false);
        WorkQtyContext context = this.getWorkQtyContext();
        WorkQtyArgs workQtyArgs = context.getWorkQtyArgs();
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : context.getConfigSrcAndTargetBillsMap().entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            long configId = config.getLong("id");
            // Added before anything else for the scheme, so it counts even when it produced no
            // bills or no cost object was matched.
            workQtyArgs.getCollectConfigIds().add(configId);
            // 按键排序，使成本对象维度串的字段顺序固定
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            // A scheme without a rule mapping leaves the TreeMap empty, and its bills go to the
            // save list unchanged.
            if (context.getCollConfigRuleMappingMap().get(configId) != null) {
                configRuleMappingMap.putAll(context.getCollConfigRuleMappingMap().get(configId));
            }
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                this.setCostObjects(config, configRuleMappingMap, srcAndTargetBillsMap);
            }
            // Every target bill is added, including those left without a cost object.
            context.getWorkQtyCollectBills().addAll(srcAndTargetBillsMap.values());
        }
        refreshProgress(ResManager.loadKDString("作业数量转换完成。", "WorkQtyImportDataConfigAction_1", "macc-cad-mservice", new Object[0]), 9, 14, false);
    }

    /**
     * Fills the first entry row's costobject of each target bill of one scheme. CostObjectHelper
     * builds a dimension string from each source row and the sorted mapping, and that string is
     * looked up among the existing cost objects fetched once for the whole scheme.
     */
    private void setCostObjects(DynamicObject config, TreeMap<String, String> configRuleMappingMap, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap) {
        WorkQtyArgs workQtyArgs = this.getWorkQtyContext().getWorkQtyArgs();
        Long orgId = workQtyArgs.getAcctOrgId();
        // calmethod decides both which existing cost objects are fetched and, through isBizTypeRO,
        // how the dimension string is built.
        String calMethod = config.getString("calmethod");
        boolean isBizTypeRO = CostObjectEnum.BIZTYPE_RO.getValue().equals(calMethod);
        // 成本中心下已存在的成本对象
        Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(orgId, workQtyArgs.getCostAccountId(),
                workQtyArgs.getCostCenterIds(), String.join(",", configRuleMappingMap.keySet()), workQtyArgs.getAppNum(), null, calMethod, null);
        // Material ids of all source rows, gathered only when material is a mapped field, so
        // getAssistMap runs once instead of per row.
        Set<Long> materialIds = new HashSet<>(16);
        if (!CadEmptyUtils.isEmpty(configRuleMappingMap.get("material"))) {
            for (DynamicObject srcBill : srcAndTargetBillsMap.keySet()) {
                // Only the first of the comma-separated source fields mapped to material is read;
                // for example a mapping value "material , auxmat" reads the field "material" of
                // each source row.
                materialIds.add(srcBill.getLong(configRuleMappingMap.get("material").split(",")[0].trim()));
            }
        }
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, orgId, workQtyArgs.getCostAccountId());
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject workQtyBill = srcAndTargetBill.getValue();
            DynamicObjectCollection entryEntity = workQtyBill.getDynamicObjectCollection("entryentity");
            // A bill with no entry rows gets a null entry here and, if a cost object is found, a
            // new row further down.
            DynamicObject entry = CadEmptyUtils.isEmpty(entryEntity) ? null : entryEntity.get(0);
            // A bill whose first row already holds a cost object keeps it; only the first row is
            // ever looked at or filled.
            if (entry != null && entry.getDynamicObject("costobject") != null) {
                continue;
            }
            String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBill, configRuleMappingMap, materialMap, isBizTypeRO);
            // The key is the org id and the cost center id joined with no separator; for example
            // org 100 and cost center 301 give "100301".
            Map<String, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(orgId) + workQtyBill.getLong("costcenter"));
            // A cost center with no map, or an empty one, falls back to the org-level key, for
            // example "100".
            if (CadEmptyUtils.isEmpty(costObjects)) {
                costObjects = existCostObjectMap.get(String.valueOf(orgId));
            }
            // When neither key exists, costObjects is null and the bill counts as not found.
            DynamicObject costObject = costObjects == null ? null : costObjects.get(srcStr);
            if (costObject == null) {
                logger.info("workqty getcostobject is null，billno -> {}, srcStr -> {}", srcBill.getString("billno"), srcStr);
                // The error key takes the form billno@entryseq@billtype, the same shape
                // dealPcCollectErrorMsg builds, so the report can point at the source row.
                this.getWorkQtyContext().logErrorMsg(srcBill.getString("billno") + "@" + srcBill.getString("entryseq") + "@" + srcBill.getString("billtype"),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本核算对象。", "WorkQtyImportDataConfigAction_2", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                continue;
            }
            // A new row is added only when the entry collection was empty; otherwise the existing
            // first row is filled.
            if (entry == null) {
                entry = entryEntity.addNew();
            }
            entry.set("costobject", costObject);
        }
    }
}
