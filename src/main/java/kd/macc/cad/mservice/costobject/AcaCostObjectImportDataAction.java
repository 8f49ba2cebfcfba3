/*
 * Generates cost objects and product groups from collection config schemes whose source bill is a
 * manufacturing order. After the base step runs, it goes through each accounting organisation and
 * takes that organisation's cost centers for the calc method CostObjectEnum.BIZTYPE_RO from the
 * shared context. For each matching config, it collects the source bill entry ids and queries the
 * entries and RO cost objects that already exist. It then passes all of this to
 * generateObjAndGroup together with the context's accumulating collections. The collect report is
 * written along the way.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.CostObjectProductGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 按工单成本归集配置方案生成成本核算对象
 */
public class AcaCostObjectImportDataAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(AcaCostObjectImportDataAction.class);

    @Override
    protected void doExecute() {
        // The base step runs before anything is read from the shared context.
        super.doExecute();
        // 组装成本核算对象的字段值
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        // Keyed by accounting organisation id; each organisation's full cost center list is later
        // passed to the existence queries.
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();//<归集配置方案，<源单，目标单>>

        // Each organisation is handled on its own; a return inside this lambda skips only the
        // current organisation.
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            // 核算组织的对象规则设置
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
            // 核算组织计算方法为重复生产的成本中心
            List<Long> reProduceCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_RO.getValue());
            // The lookup key is the organisation id concatenated with the BIZTYPE_RO value string,
            // so organisation 1001 gives "1001" followed by that value.
            if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                logger.info("核算组织:{},没有工单成本下的成本中心，成本核算对象引入结束！", acctOrgId);
                return;
            }
            // This is set again for each organisation, so the report keeps the list of the last
            // organisation processed.
            getCostObjectContext().getCollectReport().setReProCostCenters(reProduceCostCenters);

            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // A config is processed only when its calc method is BIZTYPE_RO and its source
                // bill is pom_mftorder, om_mftorder or prop_mftorder.
                if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")) || (!"pom_mftorder".equals(sourcebill) && !"om_mftorder".equals(sourcebill) && !"prop_mftorder".equals(sourcebill))) {
                    // 只处理工单成本下源单为生产订单的归集配置方案
                    continue;
                }
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // The source bills are the keys of the source-to-target map.
                List<DynamicObject> proBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s","AcaCostObjectImportDataAction_17","macc-cad-mservice",new Object[0]),sourcebillName));
                // The count is logged before the empty check, so the report also shows a count of
                // zero.
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。","AcaCostObjectImportDataAction_18","macc-cad-mservice",new Object[0]),sourcebillName,proBills.size()));
                if (CadEmptyUtils.isEmpty(proBills)) {
                    logger.info("核算组织:{},归集配置方案:{},未获取到源单，成本核算对象引入结束!", acctOrgId, config.getString("number"));
                    continue;
                }
                logger.info("核算组织:{},归集配置方案:{},获取到的源单条数:{}", acctOrgId, config.getString("number"), proBills.size());
                List<Long> probillIds = new ArrayList<>(10);
                List<Object> entryIds = new ArrayList<>(proBills.size());
                for (DynamicObject proBill : proBills) {
                    // Both lists hold the same entry ids, one typed as Long and one as Object for
                    // the two helper calls.
                    probillIds.add(proBill.getLong("entryId"));
                    entryIds.add(proBill.getLong("entryId"));
                }
                // 查询当前核算组织、会计核算体系、成本中心下已存在的源单分录与成本核算对象的关系
                Map<Long, Long> existEntryIdMainObjMap = CostObjectProductGroupHelper.getExistEntryIdMainObjMap(acctOrgId,
                        collectionArgs.getCostAccount(), costCenters, entryIds);

                // The same map object goes to the query below and then to generateObjAndGroup, so
                // whatever the query puts in it reaches generation.
                Map<Long, Long> probillCostcenterMap = Maps.newHashMapWithExpectedSize(10);
                // 查询是否存在工单成本下创建的成本核算对象
                Map<String, Set<Long>> existCostObjectManuEntryIdsMap =
                        CostObjectHelper.getExistCostObjectManuEntryIdsMap(acctOrgId, collectionArgs.getCostAccount(), costCenters, probillIds, probillCostcenterMap);

                getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”生成成本核算对象/产品组。","AcaCostObjectImportDataAction_13","macc-cad-mservice",new Object[0]),config.getString("number")));
                // Generation receives only the BIZTYPE_RO cost centers, while the existence
                // queries above used all of the organisation's cost centers; the context
                // collections passed in build up across configs and organisations.
                generateObjAndGroup(String.valueOf(acctOrgId), reProduceCostCenters, srcAndTargetBillsMap, proBills, config, objRules, getCostObjectContext().getCostObjectBills(),
                        getCostObjectContext().getUpdateCostObjectBills(), getCostObjectContext().getProductGroups(), getCostObjectContext().getPgMainMap(),
                        getCostObjectContext().getEntryIdMainObjMap(), existEntryIdMainObjMap, existCostObjectManuEntryIdsMap, getCostObjectContext(),
                        probillCostcenterMap);
                // The count is the size of the context's whole cost object list, so it also
                // includes objects generated for earlier configs and organisations.
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个。", "AcaCostObjectImportDataAction_16", "macc-cad-mservice", new Object[0]),config.getString("number"),getCostObjectContext().getCostObjectBills().size()));

            }

        });
    }
}
