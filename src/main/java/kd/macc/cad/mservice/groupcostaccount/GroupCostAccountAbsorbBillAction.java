/*
 * Builds cost absorption bills for the bills collected in the current batch and appends them to
 * the shared context's absorb-bill list, where later actions in the chain can pick them up. It
 * acts only when the context entity is cad_factnedoutputbill or sca_resourceuse. Output bills are
 * handled only when their source bill type is im_mdc_omcmplinbill, and each gets the price set
 * stored under its cost type and its first non-empty key column id. For resource-use bills, the
 * currency, precisions and current period are looked up once, and then each bill is built with the
 * resource price map.
 */
package kd.macc.cad.mservice.groupcostaccount;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Descripition 集团成本-生成费用吸收成本单
 */
public class GroupCostAccountAbsorbBillAction extends AbstractGroupCostAccountAction {

    private static final Log logger = LogFactory.getLog(GroupCostAccountAbsorbBillAction.class);

    @Override
    protected void doExecute() {
        GroupCostAccountContext groupCostAccountContext = getGroupCostAccountContext();
        GroupCostAccountArgs groupCostAccountArgs = groupCostAccountContext.getGroupCostAccountArgs();
        Long orgId = groupCostAccountArgs.getOrgId();
        Long costAccountId = groupCostAccountArgs.getCostAccountId();
        List<Long> manuOrgs = groupCostAccountArgs.getManuOrgs();

        // Any other entity returns here, before the progress refresh, so such entities report no
        // progress for this step.
        if (!"cad_factnedoutputbill".equals(groupCostAccountContext.getEntity()) && !"sca_resourceuse".equals(groupCostAccountContext.getEntity()))
            return;

        refreshProgress(ResManager.loadKDString("生成费用吸收成本单", "GroupCostAccountAbsorbBillAction_1", "macc-cad-mservice"), 5, 7, false);

        List<DynamicObject> collBills = groupCostAccountContext.getCollBills();
        if ("cad_factnedoutputbill".equals(groupCostAccountContext.getEntity())) {
            // Keys have the form "costAccountId-manuOrgId", and "costAccountId-0" is the fallback
            // used below.
            Map<String, Long> accountManuorgAndCosttype = getCostTypeMap(orgId, costAccountId, manuOrgs);
            // Nested lookup from cost type, to key column id, to the set of outsourcing prices.
            Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = getOurPriceMap(accountManuorgAndCosttype);

	        for (DynamicObject collBill : collBills) {
		        final String srcBillType = collBill.getString("srcbilltype.id");
		        // Other source bill types are skipped in silence: no error is logged and no bill
		        // is built.
		        if (!"im_mdc_omcmplinbill".equals(srcBillType)) {
			        continue;
		        }
		        long manuorg = collBill.getLong("manuorg.id");
                // Example: account 100 and manufacturing org 7 try "100-7" first, then "100-0". If
                // both are missing or empty, the bill is skipped at the next check.
                Long costtype = accountManuorgAndCosttype.get(costAccountId + "-" + manuorg);
                if (costtype == null) {
                    costtype = accountManuorgAndCosttype.get(costAccountId + "-0");
                }
                if (CadEmptyUtils.isEmpty(costtype))
                    continue;

                // The loop keeps the first non-empty entrykeycolid. If every value is empty,
                // keycolid ends as the last value read, or stays 0 when the bill has no cost
                // entries.
                Long keycolid = 0L;
                DynamicObjectCollection entryCosts = collBill.getDynamicObjectCollection("entrycost");
                for (DynamicObject entryCost : entryCosts) {
                    keycolid = entryCost.getLong("entrykeycolid.id");
                    if (!CadEmptyUtils.isEmpty(keycolid))
                        break;
                }
                Map<Long, Set<OutSourcePrice>> materialAndOutPrice = costtypeAndMaterialAndOutPrice.get(costtype);
                // A key column with no prices gets an empty set, which is stored in the shared
                // map. Later bills with the same key reuse that set.
                Set<OutSourcePrice> outSourcePrices = materialAndOutPrice.computeIfAbsent(keycolid, v -> new HashSet<>(16));
                DynamicObject resourceAbsorb = this.buildResourceAbsorbBillForFact(collBill, orgId, costAccountId, outSourcePrices);
                // A null result adds nothing and logs nothing. A built bill without entries is not
                // added; an error is logged under the key "billno@1@im_mdc_omcmplinbill".
                if (resourceAbsorb != null) {
                    DynamicObjectCollection entryEntities = resourceAbsorb.getDynamicObjectCollection("entryentity");
                    if (!CadEmptyUtils.isEmpty(entryEntities)) {
                        getGroupCostAccountContext().getAbsorbBills().add(resourceAbsorb);
                    } else {
                        getGroupCostAccountContext().logErrorMsg(collBill.getString("billno").concat("@").concat("1").concat("@").concat("im_mdc_omcmplinbill"),
                                ResManager.loadKDString("未维护产品委外标准价目表，按0费率计算吸收费用。", "GroupCostAccountAbsorbBillAction_2", "macc-cad-mservice"));
                        logger.info("集团成本归集，完工产量归集单：{}，未生成费用吸收成本单。", collBill.getString("billno"));
                    }
                }
            }
        }
        if ("sca_resourceuse".equals(groupCostAccountContext.getEntity())) {
            // Built once from all collected bills of the batch and shared by every bill in the
            // loop below.
            Map<String, DynamicObject> resourcePriceMap = getResourcePriceMap(collBills, orgId);
            // 查询币别精度
            String selectFields = "entryentity.costaccount.id as id,entryentity.calpolicy.currency as currency," +
                    "entryentity.calpolicy.currency.amtprecision as amtprecision,entryentity.calpolicy.currency.priceprecision as priceprecision";
            QFilter filter = new QFilter("entryentity.costaccount", "=", costAccountId);
            DynamicObject costAccount = QueryServiceHelper.queryOne("sca_startstdcost", selectFields, new QFilter[]{filter});
            // With no standard-cost setup for the cost account, no resource-use bill in this batch
            // gets an absorption bill.
            if (costAccount == null) {
                return;
            }
            Long curenccyId = costAccount.getLong("currency");
            // Index 0 holds the price precision and index 1 the amount precision.
            int[] precision = new int[]{costAccount.getInt("priceprecision"), costAccount.getInt("amtprecision")};
            QFilter orgQF = new QFilter("org", "=", orgId);
            QFilter costAccountQF = new QFilter("entry.costaccount", "=", costAccountId);
            DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,"
                    + "entry.costaccount as costaccount,"
                    + "entry.currentperiod AS currentperiod,"
                    + "entry.currentperiod.begindate as begindate",
                    new QFilter[]{orgQF, costAccountQF});
            // Without a current period for this org and cost account, the whole batch is skipped,
            // as above.
            if (res == null) {
                return;
            }
            // Index 0 is the current period id and index 1 is that period's begin date.
            Object[] periodBegindate = new Object[]{res.getLong("currentperiod")
                    , res.getDate("begindate")};
            // 按资源使用单逐张构建费用吸收成本单
            for (DynamicObject collBill : collBills) {
                DynamicObject absorbBill = this.buildResourceAbsorbBillForResUse(collBill, orgId, costAccountId,
                        resourcePriceMap, curenccyId, periodBegindate, precision);
                if (absorbBill == null) {
                    continue;
                }
                getGroupCostAccountContext().getAbsorbBills().add(absorbBill);
            }
        }
    }
}
