/*
 * For the "sca" application, takes the resource-use ids held in the DataSet passed at construction
 * and keeps only those that ResourceAbsorbHelper reports as having no absorption bill. It then
 * loads those bills in batches, finds a cost type for each manufacturing org, and picks a
 * price-list entry for each bill. It then creates absorption cost bills. One ResourceAbsorbParam
 * is shared by every batch: its cost and period are built once before the loop, and its price map
 * and cost rule plan are replaced per batch. Whatever its save list holds after all batches is
 * saved in a single call at the end.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 检查是否有未生成吸收单的资源耗用量数据，生成吸收成本单
 */
public class ResourceCheckAbsorbAction extends AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(ResourceCheckAbsorbAction.class);

    /**
     * Read only in doExecute, where getRangedResource takes the "id" column of each row; a null or
     * empty DataSet leads to no bills.
     */
    private DataSet existResource;

    public ResourceCheckAbsorbAction(DataSet existsResourceCopy){
        this.existResource = existsResourceCopy;
    }

    @Override
    protected void doExecute() {
        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();

        // Any other application number, such as "pct", makes this action do nothing.
        if ("sca".equals(resourceUseArgs.getAppNum())){
            Long costAccountId = getResourceUseContext().getResourceUseArgs().getCostAccountId();
            // True only when the context's profit-center flag and the helper's check on the cost
            // account are both true; it turns on the extra "_WX" price entries and is passed to
            // every bill creation.
            Boolean otherProfitCenterGenAbsorb= getResourceUseContext().isProfitCenterCalc() && ProfitCenterHelper.isProfitCenterCostAccount(costAccountId);
            //过滤出未生成吸收单的资源耗用量id
            Set<Long> resourceUseIds = getUnGenAbsorbResource(existResource);
            genResourceAbsorb(resourceUseIds, otherProfitCenterGenAbsorb);
        }
    }

    /**
     * Returns at once on an empty id set, so no helper lookups or save happen when every resource
     * use already has an absorption bill.
     */
    private void genResourceAbsorb(Set<Long> resourceUseIds, Boolean otherProfitCenterGenAbsorb) {
        if (CadEmptyUtils.isEmpty(resourceUseIds)){
            return;
        }
        // The batch size comes from a background parameter and defaults to 9000; for example,
        // 20000 ids give batches of 9000, 9000 and 2000.
        int resourceUseIdsPartition = CadBgParamUtils.getCadParamForInt("resourceUseIdsPartition", 9000);
        List<List<Long>> partitions = Lists.partition(new ArrayList<>(resourceUseIds), resourceUseIdsPartition);
        // Cost object and profit center are set on this shared object only for single-entry bills
        // and are not cleared between bills.
        ResourceAbsorbParam resourceSbsParam = new ResourceAbsorbParam();

        ResourceAbsorbHelper.buildCostAndPeriod(this.getResourceUseContext().getResourceUseArgs().getAcctOrgId(),
                this.getResourceUseContext().getResourceUseArgs().getCostAccountId(), resourceSbsParam);

        for (List<Long> partition : partitions) {
            QFilter idQf = new QFilter("id", "in", partition);

            DynamicObject[] resoureUses = BusinessDataServiceHelper.load("sca_resourceuse",
                    "id," +
                            "bizdate," +
                            "costcenter," +
                            "bookdate," +
                            "pricedate," +
                            "description," +
                            "manuorg," +
                            "resource," +
                            "billno," +
                            "workcenter," +
                            "entryentity.material," +
                            "entryentity.auxpty," +
                            "entryentity.workhour," +
                            "entryentity.facthour," +
                            "entryentity.factuse," +
                            "entryentity.factbatch," +
                            "entryentity.opra," +
                            "entryentity.seq," +
                            "entryentity.costobject," +
                            "entryentity.otherprofitcenter," +
                            "route," +
                            "processseq," +
                            "operationno," +
                            "processentryid", new QFilter[]{idQf}, null);

            //设置价目表查找器参数
            Set<Long> manuOrgs = new HashSet<>(5);
            Set<Long> resources = new HashSet<>(16);

            for (DynamicObject resourceUse : resoureUses) {
                // Orgs and resources are gathered per batch, so cost type and price lookups cover
                // only the bills in this batch.
                manuOrgs.add(resourceUse.getLong("manuorg.id"));
                resources.add(resourceUse.getLong("resource.id"));
            }

            //构造成本类型
            Set<Long> costTypes = new HashSet<>(5);
            // Orgs for which no cost type is found are left out of the map, so their bills are
            // logged and skipped in the loop below.
            Map<Long, Long> manuOrgCostTypeMap = getCostTypeMap(getResourceUseContext().getResourceUseArgs().getAcctOrgId(), manuOrgs);
            for (Map.Entry<Long, Long> entry : manuOrgCostTypeMap.entrySet()) {
                costTypes.add(entry.getValue());
            }
            resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(costTypes));
            Map<String, List<DynamicObject>> resourceMap = ResourceAbsorbHelper.getResourceMap(costTypes, resources, null);


            //用于保存最终的价目表
            Map<String, DynamicObject> resultMap = new HashMap<>(16);

            for (DynamicObject resourceUse : resoureUses) {
                Long costType = manuOrgCostTypeMap.get(resourceUse.getLong("manuorg.id"));
                if (costType == null) {
                    logger.info("资源耗用量归集_未根据生产组织找到对应的成本类型_生产组织==>{},源单编号==>{}", resourceUse.getLong("manuorg.id"), resourceUse.getString("billno"));
                    continue;
                }

                DynamicObject resourceObj = ResourceAbsorbHelper.getResourceByPriceRule(costType, resourceUse, resourceMap, resourceSbsParam);
                if (resourceObj == null) {
                    logger.info("资源耗用量归集_未根据源单找到对应的资源标准费用价目表,源单编号==>{}", resourceUse.getString("billno"));
                    continue;
                }
                // The map is keyed by bill number, so a later bill with the same number in a batch
                // replaces the earlier entry.
                resultMap.put(resourceUse.getString("billno"), resourceObj);

                if (otherProfitCenterGenAbsorb) {
                    //生成外销吸收单价目表
                    DynamicObject wxResource = ResourceAbsorbHelper.getWxResourceByPriceRule(costType, resourceUse, resourceMap);
                    if (wxResource != null) {
                        // The "_WX" suffix keeps the second price entry apart from the first; bill
                        // "R001" can hold both "R001" and "R001_WX".
                        resultMap.put(resourceUse.getString("billno") + "_WX", wxResource);
                    }
                }

            }
            //针对整个资源耗用量单据，生成两份指定标准费用价目表
            resourceSbsParam.setResourceMap(resultMap);

            for (DynamicObject resoureUse : resoureUses) {
                DynamicObjectCollection entryEntity = resoureUse.getDynamicObjectCollection("entryentity");
                // Bills with no entry collection or with several entries are created without
                // setting a cost object or profit center here.
                if (entryEntity == null || entryEntity.size() != 1) {
                    //生成费用吸收成本单
                    boolean flag = createResourceAbsorbBill(this.getResourceUseContext(), null, resoureUse, resourceSbsParam, otherProfitCenterGenAbsorb);
                    if (!flag) {
                        logger.info("资源归集单编号:{}生成费用吸收成本单失败!", resoureUse.getString("billno"));
                    }
                    continue;
                }

                // Only one entry can exist at this point; the break just ends the loop after
                // reading it.
                for (DynamicObject dynamicObject : entryEntity) {
                    //单分录时设置吸收单的成本对象和利润中心
                    long costObjectId = dynamicObject.getLong("costobject.id");
                    resourceSbsParam.setCostObject(costObjectId);
                    resourceSbsParam.setProfitCenter(dynamicObject.getLong("costobject.profitcenter.id"));
                    break;
                }
                //生成费用吸收成本单
                boolean flag = createResourceAbsorbBill(this.getResourceUseContext(), null, resoureUse, resourceSbsParam, otherProfitCenterGenAbsorb);
                if (!flag) {
                    logger.info("资源归集单编号:{}生成费用吸收成本单失败!", resoureUse.getString("billno"));
                }
            }
        }

        // Saving once after all batches means nothing is persisted if an earlier batch throws.
        if (!CadEmptyUtils.isEmpty(resourceSbsParam.getSaveList())) {
            SaveServiceHelper.save(resourceSbsParam.getSaveList().toArray(new DynamicObject[0]));
        }

    }


    /**
     * Makes one helper lookup per manufacturing org and maps the org to the "costType" value of
     * the result; orgs with a null result get no entry. An empty org set gives an empty map.
     */
    private Map<Long, Long> getCostTypeMap(Long orgId, Set<Long> manuOrgs) {
        Map<Long, Long> map = new HashMap<>();
        for (Long manuOrg : manuOrgs) {
            DynamicObject dynamicObject = ResourceAbsorbHelper.getCostTypeByOrg(orgId, manuOrg);
            if (dynamicObject != null) {
                logger.info("资源耗用量归集根据生产组织找到成本类型,生产组织==>{},成本类型==>{}", manuOrg, dynamicObject.getString("name"));
                map.put(manuOrg, dynamicObject.getLong("costType"));
            }
        }
        return map;
    }

    /**
     * @return 未生成吸收单的资源耗用量id
     */
    private Set<Long> getUnGenAbsorbResource(DataSet existsResourceCopy){
        Set<Long> unAbsorbResource = new HashSet<>(128);
        // Ids are sent to the helper in fixed chunks of 20000, unlike the configurable batch size
        // used for loading bills. The results are merged into one set, so an id never appears
        // twice.
        Set<Long> rangedResourceIds = getRangedResource(existsResourceCopy);

        if (!CadEmptyUtils.isEmpty(rangedResourceIds)){
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(rangedResourceIds), 20000);
            for (List<Long> partition : partitions){
                unAbsorbResource.addAll(ResourceAbsorbHelper.getUnAbsorbResource(partition));
            }
        }
        return unAbsorbResource;
    }

    /**
     * Reads the "id" column of every row into a set, which merges duplicate ids; a null or empty
     * DataSet gives an empty set.
     */
    private Set<Long> getRangedResource(DataSet existsResourceCopy) {
        Set<Long> resourceUseIds = new HashSet<>(32);
        if (existsResourceCopy != null && !existsResourceCopy.isEmpty()){
            for (Row row : existsResourceCopy){
                Long resourceUseId = row.getLong("id");
                resourceUseIds.add(resourceUseId);
            }
        }
        return resourceUseIds;
    }
}
