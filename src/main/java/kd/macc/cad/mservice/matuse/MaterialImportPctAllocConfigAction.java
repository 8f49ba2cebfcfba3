/*
 * Finishes the new allocation bills before they are saved. Each bill gets a fresh id and is then
 * handled according to whether it has a cost object. A bill without one becomes a public,
 * unallocated bill whose cost driver and allocation dimension come from the allocation-standard
 * map. A bill with one is allocated directly to that cost object through one entry row that
 * carries its quantity, its amount and the material's element/sub-element pair. A missing exchange
 * date is filled with the book date.
 */
package kd.macc.cad.mservice.matuse;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.MatAllocStdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 暂估处理——材料耗用量分摊 数据新增分摊单后处理器
 *
 */
public class MaterialImportPctAllocConfigAction extends BaseImportDataAction{
    private final static Log logger = LogFactory.getLog(MaterialImportPctAllocConfigAction.class);

    /**
     * 分摊单保存后处理
     */
    @Override
    protected void doExecute() {
        logger.info("材料耗用量归集数据后处理：开始");
        List<DynamicObject> bills = getMatUseContext().getNewBillList();
        Long acctOrgId = getMatUseContext().getMatUseArgs().getAcctOrgId();
        // The element pairs for all materials are fetched in one service call before the loop, so
        // each bill only needs a map lookup.
        Map<Long,Long[]> matIdToPairMap = getMatSubElementPairMap(bills, acctOrgId);

        // 根据分摊标准设置分摊维度和费用动因
        Set<String> allocDimSet = new HashSet<>(16);
        // The standard map is loaded once for the org, the cost account and the "pct" scope, and
        // every bill without a cost object shares it.
        Map<String, String> matAllocStdMap = MatAllocStdHelper.getMatAllocStdMap(acctOrgId,
                getMatUseContext().getMatUseArgs().getCostAccountId(), "pct", null, allocDimSet);
        for (DynamicObject bill : bills) {
            // 重新生成分摊单id
            bill.set("id", ID.genLongId());
            Long costobject = bill.getLong("costobject");
            if (CadEmptyUtils.isEmpty(costobject)) {
                setShareMatCostDriver(bill, matAllocStdMap);
            } else {
                setAllocDetail(bill, matIdToPairMap);
            }
            if (bill.get("exchdate") == null) {
                bill.set("exchdate", bill.get("bookdate"));
            }
        }
    }

    private void setShareMatCostDriver(DynamicObject bill, Map<String, String> matAllocStdMap) {
        String costDriverKey = MatAllocStdHelper.getMatAllocStdCostDriver(
                getDynLongId(bill, "org"),
                getDynLongId(bill, "manuorg"),
                getDynLongId(bill, "costcenter"),
                getDynLongId(bill, "material"),
                getDynLongId(bill, "matversion"),
                getDynLongId(bill, "auxpty"),
                0L, matAllocStdMap);
        if (!StringUtils.isEmpty(costDriverKey)) {
            // The driver key has the form driverId@allocDim. For example, "123@material" sets
            // costdriver to 123 and allocdim to "material", while "123" alone sets only the
            // driver.
            String[] costdriverArr = costDriverKey.split("@");
            bill.set("costdriver", Long.parseLong(costdriverArr[0]));
            if (costdriverArr.length > 1 && !StringUtils.isEmpty(costdriverArr[1])) {
                bill.set("allocdim", costdriverArr[1]);
            }
        }

        // These status fields are set even when no cost driver was found.
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("billstatus", "A");
        bill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
    }

    /**
     * 直接分摊
     * @param allocBill
     * @param matIdToPairMap
     */
    private void setAllocDetail(DynamicObject allocBill, Map<Long, Long[]> matIdToPairMap) {
        DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
        Long materialId = allocBill.getLong("material");
        // This is null when the service returned no pair for the material; the entry is then added
        // without element fields.
        Long[] eleSubElePair = matIdToPairMap.get(materialId);
        DynamicObject entry = entryentity.addNew();
        BigDecimal useQty = allocBill.getBigDecimal("useqty");
        BigDecimal useAmount = allocBill.getBigDecimal("useamount");
        long costObjectId = allocBill.getLong("costobject");
        entry.set("costobejctentry", costObjectId);
        entry.set("qty", useQty);
        entry.set("amount", useAmount);
        if (eleSubElePair != null) {
            entry.set("elemententry", eleSubElePair[0]);
            entry.set("subelemententry", eleSubElePair[1]);
        }
        allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        allocBill.set("billstatus", "A");
        // Direct allocation marks the bill as allocated and stamps the current user and the
        // current time as the allocator and the allocation date.
        allocBill.set("alloctor", RequestContext.get().getCurrUserId());
        allocBill.set("allocatedate", new Date());
        allocBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
    }

    /**
     * 获取要素和子要素对应关系
     * @param bills
     * @param orgId
     * @return
     */
    private Map<Long, Long[]> getMatSubElementPairMap(List<DynamicObject> bills, Long orgId){
        Set<Long> materialIds = new HashSet<>(bills.size());
        for (DynamicObject dyn : bills) {
            materialIds.add(dyn.getLong("material"));
        }
        // When there are no bills, the service call is skipped and an empty map is returned.
        if (materialIds.isEmpty()) {
            return new HashMap<>(16);
        }
        return (Map<Long,Long[]>)DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService", "getSubElementByOrg", new Object[]{orgId, materialIds, new Date(), true});
    }

}
