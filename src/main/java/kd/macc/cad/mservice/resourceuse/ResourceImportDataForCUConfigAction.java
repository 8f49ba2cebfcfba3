/*
 * Imports resource-use collection data for cost centers that use the CU calculation method, and
 * links each collected target bill to a cost object. doExecute reads the shared ResourceUseContext
 * and finds the CU cost centers of the accounting org. For each collection config whose calmethod
 * is CU, it builds the cost-object dimension, loads the existing cost objects and passes the
 * config's source/target bill pairs to getResourceBill. getResourceBill assigns cost objects,
 * queues replaced records for deletion and stamps audit fields. It then adds its bills and its
 * add/delete counts onto the context's running totals, so results accumulate across configs.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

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
 * Runs as one step of the resource-use collection and reports progress as step 4 of 7; all inputs
 * and outputs pass through the ResourceUseContext.
 */
public class ResourceImportDataForCUConfigAction extends AbstractResourceUseAction {
    private static final Log logger = LogFactory.getLog(ResourceImportDataForCUConfigAction.class);

    @Override
    protected void doExecute() {
        ResourceUseArgs resourceUseArgs = this.getResourceUseContext().getResourceUseArgs();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getResourceUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, Map<String, String>> collConfigMappingMap = this.getResourceUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getResourceUseContext().getCollConfigRuleMappingMap();
        // The cost-center lookup key is the account org id followed directly by the CU enum value,
        // with no separator: org 1001 gives "1001" plus that value.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
        List<Long> cuProduceCostCenters = (List)this.getResourceUseContext().getOrgMethodCostCenters().get(key);
        // With no CU cost centers the step only logs and returns, so no configs are processed and
        // no counters change.
        if (CadEmptyUtils.isEmpty(cuProduceCostCenters)) {
            logger.info("核算组织:{},没有自定义下的成本中心，资源耗用量归集引入结束！", accountOrgId);
        } else {
            refreshProgress(ResManager.loadKDString("自定义方法资源耗用量归集处理", "ResourceImportDataForCUConfigAction_42", "macc-cad-mservice", new Object[0]), 4, 7, false);
            this.getResourceUseContext().getCollectReport().setCuCostCenters(cuProduceCostCenters);
            Iterator configIterator = configSrcAndTargetBillsMap.entrySet().iterator();

            while(configIterator.hasNext()) {
                Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill = (Entry)configIterator.next();
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourceBill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // Configs whose calmethod is not CU are skipped here and left for other actions.
                if (CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                    Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = (Map)configSrcAndTargetBill.getValue();
                    List<DynamicObject> srcBills = new ArrayList(srcAndTargetBillsMap.keySet());
                    this.getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "ResourceImportDataForCUConfigAction_32", "macc-cad-mservice", new Object[0]), sourcebillName));
                    this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "ResourceImportDataForCUConfigAction_33", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));
                    DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
                    // The dimension string starts with the calc rule and gets each entry's field
                    // plus a comma appended: rule "r" with fields "a" and "b" gives "ra,b,".
                    String dimension = costCalcDimension.getString("calcrule");
                    DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
                    Iterator entryIterator = entryentity.iterator();

                    while(entryIterator.hasNext()) {
                        DynamicObject entry = (DynamicObject)entryIterator.next();
                        dimension = dimension.concat(entry.getString("field")).concat(",");
                    }

                    // This is empty only when the calc rule is empty and the dimension has no
                    // entry rows; that config is then reported as a tip and skipped.
                    if (CadEmptyUtils.isEmpty(dimension)) {
                        this.getResourceUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataForCUConfigAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "ResourceImportDataForCUConfigAction_16", "macc-cad-mservice", new Object[0]), config.getString("number")));
                    } else {
                        // A TreeMap keeps the rule-mapping keys sorted, so the joined field list
                        // below has a fixed order, for example "f1,f2".
                        Object configRuleMappingMap = new TreeMap();
                        if (collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                            configRuleMappingMap = new TreeMap((Map)collConfigRuleMappingMap.get(config.getLong("id")));
                        }

                        String costObjectFields = String.join(",", ((TreeMap)configRuleMappingMap).keySet());
                        // The returned map is keyed by org id concatenated with cost center id,
                        // and then by a cost-object hash string; getResourceBill uses both levels
                        // to look up cost objects.
                        Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, resourceUseArgs.getCostAccountId(), cuProduceCostCenters, costObjectFields, resourceUseArgs.getAppNum());
                        Map<String, String> configMappingMap = (Map)collConfigMappingMap.get(config.getLong("id"));
                        this.getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "ResourceImportDataForCUConfigAction_18", "macc-cad-mservice", new Object[0]), config.getString("number")));
                        // The returned list is used here only for its size in the report;
                        // getResourceBill has already added the bills to the context's import
                        // list.
                        List<DynamicObject> resourceBills = this.getResourceBill(accountOrgId, resourceUseArgs.getCostAccountId(), cuProduceCostCenters, srcAndTargetBillsMap, existCostObjectMap, (TreeMap)configRuleMappingMap, configMappingMap, this.getResourceUseContext().getEntryIdIdMap(), sourceBill, resourceUseArgs.getAppNum());
                        this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "ResourceImportDataForCUConfigAction_19", "macc-cad-mservice", new Object[0]), resourceBills.size()));
                    }
                }
            }

        }
    }

    private List<DynamicObject> getResourceBill(Long acctOrg, Long costAccountId, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap, Map<Long, Long> entryIdIdMap, String sourceBill, String appNum) {
        List<DynamicObject> resourceBills = new ArrayList(10);
        // With no bill pairs, an empty list is returned before any counters or context lists are
        // touched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return resourceBills;
        } else {
            int addNum = 0;
            int delNum = 0;
            ResourceUseContext context = this.getResourceUseContext();
            Map materialMap = new HashMap(16);
            // Material data is loaded once for all bills of this config and reused for each
            // cost-object hash below.
            materialMap = this.getMaterialMap(acctOrg, costAccountId, srcAndTargetBillsMap, collConfigRuleMappingMap, materialMap);
            Iterator billIterator = srcAndTargetBillsMap.entrySet().iterator();

            // These nested loops exit only through the return after the iterator is drained; each
            // continue moves to the next bill pair.
            while(true) {
                while(true) {
                    while(billIterator.hasNext()) {
                        Entry<DynamicObject, DynamicObject> srcAndTargetBill = (Entry)billIterator.next();
                        DynamicObject srcBill = srcAndTargetBill.getKey();
                        DynamicObject targetBill = srcAndTargetBill.getValue();
                        // Only pairs whose source bill type equals the config's source bill are
                        // handled; other pairs are ignored without a message.
                        if (!sourceBill.equals(srcBill.getString("billtype"))) {
                            continue;
                        }

                        if (targetBill == null) {
                            // Errors are keyed as billno@entryseq@billtype. A missing target bill
                            // means the source row was not converted, so it is reported and
                            // skipped.
                            context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的完工产量归集单据。", "ResourceImportDataForCUConfigAction_35", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                            continue;
                        }

                        Set<Long> sourceEntryIds = context.getSourceEntryIds();
                        // If another scheme already imported this source entry, the row is only
                        // noted as a tip and skipped, which avoids a second resource bill for it.
                        if (sourceEntryIds != null && !sourceEntryIds.isEmpty() && sourceEntryIds.contains(targetBill.getLong("srcentryid"))) {
                            this.getResourceUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataForCUConfigAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”在其它方案已存在相同编号的资源耗用归集单，该单导入结束。", "ResourceImportDataForCUConfigAction_43", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                            logger.info("源单{}在其它方案已存在相同编号的资源耗用归集单，该单引入结束！", srcBill.getString("billno"));
                        } else {
                            long subEntryId = srcBill.getLong("subentryId");
                            // A subentry already present in entryIdIdMap was imported before; its
                            // old resource record is replaced further down.
                            boolean isNeedChangeData = entryIdIdMap.containsKey(subEntryId);
                            Long costCenterId = targetBill.getLong("costcenter.id");
                            // A missing cost center is logged as an error. A cost center outside
                            // the CU list is skipped silently because it belongs to another
                            // calculation method.
                            if (CadEmptyUtils.isEmpty(costCenterId)) {
                                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "ResourceImportDataForCUConfigAction_39", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                continue;
                            } else if (!costCenters.contains(costCenterId)) {
                                continue;
                            }

                            DynamicObject costObject = null;
                            // A cost object already on the target's first entry row takes
                            // priority. Otherwise one is matched by hashing the source bill with
                            // the rule mapping and materials.
                            if (targetBill.containsProperty("costobject") && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity")) && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null) {
                                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");
                            } else {
                                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBill, collConfigRuleMappingMap, materialMap, Boolean.FALSE);
                                // The outer key matches the one built by CostObjectHelper: org
                                // 1001 with cost center 2002 gives "10012002".
                                Map<String, DynamicObject> matInfoList = (Map)existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
                            }

                            if (costObject == null) {
                                // The error text depends on the application. For "sca" the cost
                                // object must also be unsettled, so the message says so.
                                if ("sca".equals(appNum)) {
                                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。", "ResourceImportDataForCUConfigAction_40", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                } else {
                                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。", "ResourceImportDataForCUConfigAction_41", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                }
                            } else {
                                // The old record is queued for deletion only once a cost object
                                // has been found, so an unmatched row keeps its previous record.
                                // Removing the key also stops a second deletion of the same
                                // subentry.
                                if (isNeedChangeData) {
                                    Long resourceId = entryIdIdMap.remove(subEntryId);
                                    ++delNum;
                                    this.getResourceUseContext().getNeedDelIdSet().add(resourceId);
                                }

                                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                                Object entity;
                                // An empty entry collection gets a new row. Otherwise the first
                                // row is reused, so only row 0 carries the cost object.
                                if (CadEmptyUtils.isEmpty(entryentity)) {
                                    entity = entryentity.addNew();
                                } else {
                                    entity = entryentity.get(0);
                                }

                                ((DynamicObject)entity).set("costobject", costObject.getLong("id"));
                                ((DynamicObject)entity).set("costobject_id", costObject.getLong("id"));
                                ++addNum;
                                // Material info is copied from the cost object only for the
                                // resource adjustment source bill.
                                if ("sfc_reportresource_adjust".equals(sourceBill)) {
                                    this.updateMaterialInfo(targetBill, costObject);
                                }

                                // Creator, modifier and auditor are all set to the current user,
                                // and each timestamp is taken by a separate call to now().
                                targetBill.set("creator", RequestContext.get().getCurrUserId());
                                targetBill.set("createtime", TimeServiceHelper.now());
                                targetBill.set("modifier", RequestContext.get().getCurrUserId());
                                targetBill.set("modifytime", TimeServiceHelper.now());
                                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                                targetBill.set("auditdate", TimeServiceHelper.now());
                                resourceBills.add(targetBill);
                            }
                        }
                    }

                    // Counts are added to the context's existing totals rather than replacing
                    // them, so they sum over every config processed in the run.
                    this.getResourceUseContext().setAddCount(this.getResourceUseContext().getAddCount() + addNum);
                    this.getResourceUseContext().setDelCount(this.getResourceUseContext().getDelCount() + delNum);
                    this.getResourceUseContext().getImportBillList().addAll(resourceBills);
                    logger.info("新增的资源耗用量归集单:{}", resourceBills.size());
                    return resourceBills;
                }
            }
        }
    }
}
