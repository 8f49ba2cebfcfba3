/*
 * Runs a group cost collection for one org and cost account, splitting new source bills into
 * batches and running a chain of actions on each batch over one shared context. It reads the
 * collection date range, finds bills already collected and source bills now in range, and for app
 * "sca" first creates and saves absorption bills for collected bills that still lack one. Source
 * bills in range but not yet collected are partitioned by a configurable batch size; each batch
 * clears the context lists and runs the actions in order. Last, collected bills whose source left
 * the range are deleted or reverted, and the cost change action runs once.
 */
package kd.macc.cad.mservice.groupcostaccount;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Descripition 集团成本-批量归集
 */
public class GroupCostAccountBatchAction extends AbstractGroupCostAccountAction {

    private static final Log logger = LogFactory.getLog(GroupCostAccountBatchAction.class);

    @Override
    protected void doExecute() {
        GroupCostAccountContext groupCostAccountContext = getGroupCostAccountContext();
        GroupCostAccountArgs groupCostAccountArgs = groupCostAccountContext.getGroupCostAccountArgs();
        Long orgId = groupCostAccountArgs.getOrgId();
        Long costAccountId = groupCostAccountArgs.getCostAccountId();
        List<Long> manuOrgs = groupCostAccountArgs.getManuOrgs();
        List<Long> costCenterIds = groupCostAccountArgs.getCostCenterIds();
        String appNum = groupCostAccountArgs.getAppNum();

        // 获取当前归属组织的归集日期范围
        Map<String, List<Map<String, Date>>> orgCostAccountImportScopeDate = groupCostAccountContext.getOrgCostAccountImportScopeDate();
        // Ranges are keyed "orgId@costAccountId". With no range, the method returns before any
        // collection, absorption or deletion.
        List<Map<String, Date>> dateMapList = orgCostAccountImportScopeDate.get(orgId + "@" + costAccountId);
        if (CadEmptyUtils.isEmpty(dateMapList)) {
            logger.info("集团成本-未设置归集时间范围，归集结束");
            return;
        }

        // Only the first date range in the list is used, both here and for the source bill query
        // below.
        List<Long> existBillIds = this.getExistBillIds(costAccountId, manuOrgs, costCenterIds,
                groupCostAccountContext.getEntity(), dateMapList.get(0));
        // This step covers bills collected in earlier runs; new bills get their absorption bills
        // from the action chain instead.
        if ("sca".equals(groupCostAccountArgs.getAppNum())) {
            // 在资源使用单、完工产量归集单处理费用吸收
            if (("cad_factnedoutputbill".equals(groupCostAccountContext.getEntity())
                    || "sca_resourceuse".equals(groupCostAccountContext.getEntity()))
                    && !CadEmptyUtils.isEmpty(existBillIds)) {
                // 根据来源单查询是否已生成费用吸收成本单，避免重复生成
                List<Long> needGenAbsorbBillIds = new ArrayList<>(existBillIds);
                // Example: collected ids {1,2,3}, where bill 2 already has an absorption bill,
                // leave {1,3} to generate. The same source bill never gets a second one.
                QFilter filter = new QFilter("sourcebill", "in", needGenAbsorbBillIds);
                filter.and("org", "=", orgId);
                filter.and("costaccount", "=", costAccountId);
                DynamicObjectCollection resourceAbsorbs = QueryServiceHelper.query("sca_resourceabsorb",
                        "sourcebill", new QFilter[]{filter});
                needGenAbsorbBillIds.removeAll(DynamicObjectHelper.getIdSet(resourceAbsorbs, "sourcebill"));
                // These bills are saved inside generateAbsorbBills, not through the context's
                // absorb-bill list.
                this.generateAbsorbBills(needGenAbsorbBillIds, orgId, costAccountId, manuOrgs, groupCostAccountContext.getEntity());
            }
        }

        // 查询要归集的源单ID
        List<Long> srcBillIds = getSrcBillIds(orgId, costAccountId, manuOrgs, costCenterIds,
                groupCostAccountContext.getEntity(), dateMapList.get(0));

        // 循环批量调用归集服务
        int groupCostImportBatchSize = CadBgParamUtils.getCadParamForInt("groupCostImportBatchSize", 30000);

		// The actions are built once and reused for every batch; the context is set again before
		// each run.
		List<IGroupCostAccountAction> groupCostAccountActions = this.initializeActions(appNum);

        // Works on a copy so that srcBillIds stays whole for the deletion step. Example: source
        // {1,2,3,4} and collected {3,4,5} give {1,2} to collect, and {5} to delete later.
        List<Long> needCollBillIds = new ArrayList<>(srcBillIds);
        needCollBillIds.removeAll(existBillIds);
        // Example: 70,000 ids with a batch size of 30,000 give batches of 30,000, 30,000 and
        // 10,000. An empty list runs no batch.
        for (List<Long> srcBillIdList : Lists.partition(needCollBillIds, groupCostImportBatchSize)) {
			groupCostAccountContext.setSrcBillIds(srcBillIdList);
			// 清空集合
			groupCostAccountContext.getCollBills().clear();
			// Clearing both lists before each batch keeps bills from the previous batch out of
			// this batch's actions.
			groupCostAccountContext.getAbsorbBills().clear();
	        for (IGroupCostAccountAction groupCostAccountAction : groupCostAccountActions) {
		        groupCostAccountAction.setContext(groupCostAccountContext);
		        // The list order matters, because each action reads what the earlier ones put into
		        // the context.
		        groupCostAccountAction.execute();
	        }
        }
        // 删除源单已不在归集范围内的归集单
        existBillIds.removeAll(srcBillIds);
        groupCostAccountContext.setNeedDeletBillIds(existBillIds);
        if (!CadEmptyUtils.isEmpty(groupCostAccountContext.getNeedDeletBillIds())) {
            this.deleteBills(orgId, costAccountId, groupCostAccountContext);
            // 清空集合
	        groupCostAccountContext.getCollBills().clear();
	        GroupCostAccountWriteCostChangeAction groupCostAccountWriteCostChangeAction = new GroupCostAccountWriteCostChangeAction();
	        groupCostAccountWriteCostChangeAction.setContext(groupCostAccountContext);
	        groupCostAccountWriteCostChangeAction.doExecute();
        }
    }

    /**
     * For resource-use and output bills, only the ids returned by delOrRevertEntity have their
     * source entities deleted and are counted. Any other entity deletes and counts every id given.
     */
    private void deleteBills(Long orgId, Long costAccountId, GroupCostAccountContext groupCostAccountContext) {
        List<Long> needDeletBillIds = groupCostAccountContext.getNeedDeletBillIds();
        if (CadEmptyUtils.isEmpty(needDeletBillIds)) {
            return;
        }
        GroupCostAccountArgs groupCostAccountArgs = groupCostAccountContext.getGroupCostAccountArgs();
        if ("sca_resourceuse".equals(groupCostAccountContext.getEntity())) {
        	// Passes an empty first field set and {facthour, factuse} as the second set for
        	// resource-use bills.
        	Set<Long> deleteIds = delOrRevertEntity(orgId, costAccountId, new HashSet<>(needDeletBillIds), "sca_resourceuse", groupCostAccountArgs.getAppNum(), new HashSet<>(0), Sets.newHashSet("facthour", "factuse"));
        	this.delSourceEntity(costAccountId, deleteIds, groupCostAccountContext.getEntity());
			// delNum adds up across calls rather than being reset.
			groupCostAccountContext.setDelNum(groupCostAccountContext.getDelNum() + deleteIds.size());
        } else if ("cad_factnedoutputbill".equals(groupCostAccountContext.getEntity())) {
            // Output bills pass {completeqty} as the first field set and {qty} as the second.
            Set<Long> deleteIds = delOrRevertEntity(orgId, costAccountId, new HashSet<>(needDeletBillIds), "cad_factnedoutputbill", groupCostAccountArgs.getAppNum(), Sets.newHashSet("completeqty"), Sets.newHashSet("qty"));
            this.delSourceEntity(costAccountId, deleteIds, groupCostAccountContext.getEntity());
			groupCostAccountContext.setDelNum(groupCostAccountContext.getDelNum() + deleteIds.size());
        } else {
            this.delSourceEntity(costAccountId, new HashSet<>(needDeletBillIds), groupCostAccountContext.getEntity());
			groupCostAccountContext.setDelNum(groupCostAccountContext.getDelNum() + needDeletBillIds.size());
        }
    }

    /**
     * appNum must not be null, because a switch on a null String throws NullPointerException.
     */
    private List<IGroupCostAccountAction> initializeActions(String appNum) {
	    List<IGroupCostAccountAction> actionList = new ArrayList<>();
    	switch (appNum) {
		    // The "sca" order is import, fact cost, calc key, absorption, cost change write, then
		    // save, so absorption bills exist before saving.
		    case "sca":
			    actionList.add(new GroupCostAccountImportDataAction());
			    actionList.add(new GroupCostAccountFactCostAction());
			    actionList.add(new GroupCostaccountFactCalckeyAction());
			    actionList.add(new GroupCostAccountAbsorbBillAction());
			    actionList.add(new GroupCostAccountWriteCostChangeAction());
			    actionList.add(new GroupCostAccountSaveAction());
			    break;
		    // Every other app runs only import, calc key and save, and builds no absorption bills.
		    default:
			    actionList.add(new GroupCostAccountImportDataAction());
			    actionList.add(new GroupCostaccountFactCalckeyAction());
			    actionList.add(new GroupCostAccountSaveAction());
    	}
	    return actionList;
    }

    /**
     * 生成费用吸收成本单
     */
    private void generateAbsorbBills(List<Long> billIds, Long orgId, Long costAccountId, List<Long> manuOrgs,
                                     String entity) {
        // An empty or null id list returns before any query.
        if (CadEmptyUtils.isEmpty(billIds)) return;
        // The entity-specific fields below are put in front of the common record fields.
        String selectFields = getRecordSelectFields(entity);
        if ("cad_factnedoutputbill".equals(entity)) {
            selectFields = "id,billno,manuorg,costcenter,material,auxpty,baseunit,completeqty,bookdate,bizdate,srcauditdate,srcbilltype,sourcebillentry," +
                    "entryentity.costobject,entrycost,entrycost.costaccount,entrycost.period,entrycost.costtype,entrycost.currency," +
                    "entrycost.element,entrycost.subelement,entrycost.stdprice,entrycost.amount,entrycost.srcsyncdate,entrycost.entrykeycol,entrycost.entrykeycolid,entrycost.matcostid," + selectFields;
        } else if ("sca_resourceuse".equals(entity)) {
            selectFields = "id,billno,manuorg,costcenter,workcenter,resource,bizdate,bookdate,pricedate,route,processseq,operationno," +
                    "entryentity.workhour,entryentity.facthour,entryentity.factbatch,entryentity.factuse,entryentity.description," +
                    "entryentity.costobject,entryentity.opra,entryentity.material,entryentity.auxpty,entryentity.description,entryentity.id," +
                    "entryentity.seq," + selectFields;
        }
        QFilter filter = null;
        if ("cad_factnedoutputbill".equals(entity)) {
            filter = new QFilter("id", "in", billIds);
            // Only output bills with source type im_mdc_omcmplinbill are loaded, so no type check
            // is needed in the loop.
            filter.and(new QFilter("srcbilltype.id", "=", "im_mdc_omcmplinbill"));
            DynamicObject[] collBills = BusinessDataServiceHelper.load(entity,
                    "grporg,grpcostacccount,cropcostaccount," + selectFields,
                    new QFilter[]{filter});
            // Same cost-type resolution as the absorption action: the manufacturing-org key first,
            // then the "-0" fallback.
            Map<String, Long> accountManuorgAndCosttype = getCostTypeMap(orgId, costAccountId, manuOrgs);
            Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = getOurPriceMap(accountManuorgAndCosttype);
            List<DynamicObject> absorbBillList = new ArrayList<>(10);
            for (DynamicObject collBill : collBills) {
                long manuorg = collBill.getLong("manuorg.id");
                Long costtype = accountManuorgAndCosttype.get(costAccountId + "-" + manuorg);
                if (costtype == null) {
                    costtype = accountManuorgAndCosttype.get(costAccountId + "-0");
                }
                if (CadEmptyUtils.isEmpty(costtype))
                    continue;
                Long keycolid = 0L;
                DynamicObjectCollection entryCosts = collBill.getDynamicObjectCollection("entrycost");
                for (DynamicObject entryCost : entryCosts) {
                    keycolid = entryCost.getLong("entrykeycolid.id");
                    if (!CadEmptyUtils.isEmpty(keycolid))
                        break;
                }
                Map<Long, Set<OutSourcePrice>> materialAndOutPrice = costtypeAndMaterialAndOutPrice.get(costtype);
                // Key column ids without prices get an empty set, which is stored in the map and
                // shared by later bills.
                Set<OutSourcePrice> outSourcePrices = materialAndOutPrice.computeIfAbsent(keycolid, v -> new HashSet<>(16));
                DynamicObject resourceAbsorb = buildResourceAbsorbBillForFact(collBill, orgId, costAccountId, outSourcePrices);
                if (resourceAbsorb != null) {
                    DynamicObjectCollection entryEntities = resourceAbsorb.getDynamicObjectCollection("entryentity");
                    if (!CadEmptyUtils.isEmpty(entryEntities)) {
                        absorbBillList.add(resourceAbsorb);
                    } else {
                        getGroupCostAccountContext().logErrorMsg(collBill.getString("billno").concat("@").concat("1").concat("@").concat("im_mdc_omcmplinbill"),
                                ResManager.loadKDString("未维护产品委外标准价目表，按0费率计算吸收费用。", "GroupCostAccountBatchAction_0", "macc-cad-mservice"));
                        logger.info("集团成本归集，完工产量归集单：{}，未生成费用吸收成本单。", collBill.getString("billno"));
                    }
                    if (!CadEmptyUtils.isEmpty(absorbBillList)) {
                        SaveServiceHelper.save(absorbBillList.toArray(new DynamicObject[0]));
                    }
                }
            }
        }
        if ("sca_resourceuse".equals(entity)) {
            filter = new QFilter("id", "in", billIds);
            DynamicObject[] collBills = BusinessDataServiceHelper.load(entity, "grporg,grpcostacccount,cropcostaccount," + selectFields,
                    new QFilter[]{filter});
            // The array is wrapped as a list so the shared price-map helper can be reused.
            Map<String, DynamicObject> resourcePriceMap = getResourcePriceMap(Arrays.asList(collBills), orgId);
            // 查询币别精度
            selectFields = "entryentity.costaccount.id as id,entryentity.calpolicy.currency as currency," +
                    "entryentity.calpolicy.currency.amtprecision as amtprecision,entryentity.calpolicy.currency.priceprecision as priceprecision";
            filter = new QFilter("entryentity.costaccount", "=", costAccountId);
            DynamicObject costAccount = QueryServiceHelper.queryOne("sca_startstdcost", selectFields, new QFilter[]{filter});
            // Without a standard-cost setup, the method returns and no absorption bill is saved
            // for any resource-use bill.
            if (costAccount == null) {
                return;
            }
            Long curenccyId = costAccount.getLong("currency");
            int[] precision = new int[]{costAccount.getInt("priceprecision"), costAccount.getInt("amtprecision")};
            QFilter orgQF = new QFilter("org", "=", orgId);
            QFilter costAccountQF = new QFilter("entry.costaccount", "=", costAccountId);
            DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,"
                    + "entry.costaccount as costaccount,"
                    + "entry.currentperiod AS currentperiod,"
                    + "entry.currentperiod.begindate as begindate",
                    new QFilter[]{orgQF, costAccountQF});
            // Without a current period, the method also returns and saves nothing.
            if (res == null) {
                return;
            }
            List<DynamicObject> absorbBillList = new ArrayList<>(10);
            Object[] periodBegindate = new Object[]{res.getLong("currentperiod")
                    , res.getDate("begindate")};
            for (DynamicObject collBill : collBills) {
                DynamicObject absorbBill = buildResourceAbsorbBillForResUse(collBill, orgId, costAccountId, resourcePriceMap, curenccyId, periodBegindate, precision);
                if (absorbBill != null) {
                    absorbBillList.add(absorbBill);
                }
            }
            // All resource-use absorption bills are saved in a single call after the loop, and
            // only when at least one was built.
            if (!CadEmptyUtils.isEmpty(absorbBillList)) {
                SaveServiceHelper.save(absorbBillList.toArray(new DynamicObject[0]));
            }
        }
    }
}
