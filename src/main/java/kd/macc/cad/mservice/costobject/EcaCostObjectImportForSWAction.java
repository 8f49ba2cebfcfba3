/*
 * Builds cost calculation objects for the service-order calculation method, one accounting
 * organization at a time. For each organization it takes that organization's service-order cost
 * centers. It then walks every collection config whose calmethod is service order, pairing each
 * source bill with its converted target bill. A row whose identity string matches an existing
 * object either queues a probill update or only logs a tip. Any other row needs a rule and yields
 * a new object. Update parameters and new objects are gathered across all organizations and handed
 * to the shared context only after the loop ends.
 */
package kd.macc.cad.mservice.costobject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集成本核算对象-服务工单
 */
public class EcaCostObjectImportForSWAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(EcaCostObjectImportForSWAction.class);

    @Override
    protected void doExecute() {
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();//核算组织下成本中心
        // 以采集配置方案构成key，源单与对应的成本核算对象单据构成value
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();
        //收集生成成本核算对象单据
        List<DynamicObject> costObjectItems = new ArrayList<>(1000);
        // Each entry is a two-element SqlParameter array, probill first and then the id of the
        // existing object to update.
        List<Object[]> paramsList = new ArrayList<>(50);
        //获取成本核算对象维度、维度规则关系
        Map<Long, String> dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
        // A return inside this lambda ends only the current organization; the remaining
        // organizations are still processed.
        acctOrgCostCentersMap.forEach(
                (acctOrgId, costCenters) -> {
                    Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
                    //核算组织下的服务工单成本中心
                    List<Long> acctOrgSWCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_SW.getValue());
                    if (CadEmptyUtils.isEmpty(acctOrgSWCostCenters)) {
                        logger.info("核算组织:{},没有服务工单法下的成本中心，成本核算对象引入结束！", acctOrgId);
                        return;
                    }

                    // Overwritten for each organization that has service-order cost centers, so
                    // the report keeps the list of the last such organization processed.
                    getCostObjectContext().getCollectReport().setSwCostCenters(acctOrgSWCostCenters);
                    for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                        //采集配置方案
                        DynamicObject config = configSrcAndTargetBill.getKey();
                        // Configs for any other calculation method are left for other actions.
                        if (!CostObjectEnum.BIZTYPE_SW.getValue().equals(config.getString("calmethod"))) {
                            continue;
                        }
                        getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "EcaCostObjectImportForSWAction_1", "macc-cad-mservice"), config.getString("number")));
                        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                        List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                        //成本核算对象维度
                        long costcalcdimension = config.getLong("costcalcdimension.id");
                        String dimension = dimensionAndRuleMap.get(costcalcdimension);
                        // A config with no rule text for its dimension gets a tip and is skipped
                        // whole; no rows from it are processed.
                        if (CadEmptyUtils.isEmpty(dimension)) {
                            getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "EcaCostObjectImportForSWAction_2", "macc-cad-mservice"),
                                    String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "EcaCostObjectImportForSWAction_3", "macc-cad-mservice"), config.getString("number")));
                            continue;
                        }

                        //生成成本核算对象
                        Set<String> costObjectFieldSet = new TreeSet<>(CostObjectHelper.getCostObjectFields(dimension));
                        costObjectFieldSet.add("probill");//补充业务单号
                        String costObjectFields = String.join(",", costObjectFieldSet);
                        Map<String, Map<String, String>> baseDataInfoMap = getBaseDataInfoMap(new ArrayList<>(srcAndTargetBillsMap.values()), costObjectFieldSet);
                        //获取已存在的成本核算对象信息
                        Map<String, Map<String, DynamicObject>> existCostObjectMaterialIdsMap = CostObjectHelper.getExistCostObjectMap(acctOrgId, collectionArgs.getCostAccount(), acctOrgSWCostCenters, costObjectFields, collectionArgs.getAppNum(), null, config.getString("calmethod"), null, false);

                        // Only the per-row identity builder below uses this map.
                        Map<Long, Boolean> materialMap = getMaterialMap(acctOrgId, collectionArgs.getCostAccount(), srcAndTargetBillsMap);
                        // Counts only objects newly generated from this config, for the report
                        // line after the loop.
                        int count = 0;
                        for (DynamicObject srcBill : srcBills) {
                            DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                            if (targetBillColl == null) {
                                // The error key is billno@entryseq@billtype, so each failing row
                                // is logged under its own key.
                                getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。", "EcaCostObjectImportForSWAction_11", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                continue;
                            }

                            Long costCenterId = targetBillColl.getLong("costcenter.id");
                            if (CadEmptyUtils.isEmpty(costCenterId)) {
                                getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "EcaCostObjectImportForSWAction_12", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                continue;
                            }

                            // Rows whose cost center is outside the service-order set are dropped
                            // without any log entry.
                            if (!acctOrgSWCostCenters.contains(costCenterId)) {//源单的成本中心不是服务工单法下的成本中心，过滤掉
                                continue;
                            }

                            Long profitCenterId = 0L;
                            // The profitcenter field may hold a referenced object or a plain id,
                            // so the id is read by whichever form is present.
                            if (targetBillColl.get("profitcenter") instanceof DynamicObject) {
                                profitCenterId = targetBillColl.getLong("profitcenter.id");
                            } else {
                                profitCenterId = targetBillColl.getLong("profitcenter");
                            }

                            // A missing profit center is an error only when profit-center
                            // calculation is on; otherwise the row goes on.
                            if (getCostObjectContext().isProfitCenterCalc()
                                    && CadEmptyUtils.isEmpty(profitCenterId)) {
                                getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的利润中心。", "EcaCostObjectImportForSWAction_17", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                continue;
                            }
                            //获取成本核算对象唯一标识
                            String str = CostObjectHelper.getCostObjectStrNew(targetBillColl, costObjectFields, ",", materialMap, false);
                            //获取已存在的成本核算对象中是否存在标识相同的成本核算对象
                            Map<String, DynamicObject> matInfoList = existCostObjectMaterialIdsMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));

                            if (!CadEmptyUtils.isEmpty(matInfoList) && matInfoList.containsKey(str)) {
                                DynamicObject existCostObject = matInfoList.get(str);
                                // A match from a different source entry creates no new object;
                                // instead the existing object's probill is queued to point at this
                                // entry. A match from the same entry means the row was already
                                // converted, so only a tip is logged.
                                if (srcBill.getLong("entryId") != existCostObject.getLong("probill")) {//非同一个业务确认单，不创建新的核算对象，更新已存在的核算对象
                                    SqlParameter[] params = new SqlParameter[2];
                                    params[0] = new SqlParameter("probill", Types.BIGINT, srcBill.getLong("entryId"));
                                    params[1] = new SqlParameter("id", Types.BIGINT, existCostObject.getLong("id"));
                                    paramsList.add(params);
                                    continue;
                                } else {//业务确认单重复转换核算对象，提示
                                    getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "EcaCostObjectImportForSWAction_2", "macc-cad-mservice"),
                                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。", "EcaCostObjectImportForSWAction_13", "macc-cad-mservice"),
                                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                                    continue;
                                }
                            }
                            //获取成本核算对象规则
                            String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                            DynamicObject rule = objRules.get(key);
                            if (rule == null) {
                                key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                                rule = objRules.get(key);
                            }
                            if (rule == null) {
                                getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。", "EcaCostObjectImportForSWAction_14", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                continue;
                            }

                            DynamicObject costObject = generateCostObjectBySrcBill(acctOrgId, srcBill, targetBillColl, rule, baseDataInfoMap);
                            // A row that generates nothing is reported as a tip, not an error, and
                            // does not add to count.
                            if (costObject == null) {
                                getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "EcaCostObjectImportForSWAction_2", "macc-cad-mservice"),
                                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。", "EcaCostObjectImportForSWAction_15", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                logger.info("核算组织：{},成本中心：{},规则：{}未生成成本核算对象,根据物料生成成本核算对象结束。", acctOrgId, costCenterId, rule.getLong("id"));
                                continue;
                            }

                            count++;
                            // Registering the new object under its identity sends later rows of
                            // this config with the same identity down the match branch, instead of
                            // creating a duplicate.
                            existCostObjectMaterialIdsMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)), p -> new HashMap<>()).put(str, costObject);
                            costObjectItems.add(costObject);
                        }
                        // Logged once per service-order config that got past the dimension check,
                        // even when count is 0.
                        getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个。",
                                "EcaCostObjectImportForSWAction_16", "macc-cad-mservice"), config.getString("number"), count));
                    }
                });
        // The context lists are filled only after every organization is done, so partial results
        // never reach the context mid-loop.
        getCostObjectContext().getUpdateCostObjectParamsList().addAll(paramsList);
        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }

}
