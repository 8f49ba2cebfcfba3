/*
 * Merges new allocation bills that have no cost object, when a background parameter allows it (the
 * value 1, which is also the default). Bills are grouped by a key built from the cost center,
 * source bill type, collection config, auxiliary property, source business type and a list of
 * dimensions. The first bill in each group becomes the merged bill, and later bills add their
 * amount and quantity to it. Every member, including the first, is recorded in the merged bill's
 * source-merge entries. Bills with a cost object pass through unchanged. The context's new-bill
 * list is then replaced, and its add count grows by the final bill count.
 */
package kd.macc.cad.mservice.matuse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.MatAllocStdHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *暂估处理——材料耗用量分摊 数据合并处理器
 *
 */
public class MaterialImportPctMergeConfigAction extends BaseImportDataAction {
    /**
     * These are the default merge dimensions. Configured dimensions are added after them and never
     * replace them.
     */
    private final static String[] ALLOC_DIM_SET = new String[]{"material", "configuredcode", "tracknumber", "project", "wbs",
            "lotcoderule", "profitcenter"};
    private final static Log LOGGER = LogFactory.getLog(MaterialImportPctMergeConfigAction.class);

    @Override
    protected void doExecute() {
        // 参数设置：暂估处理——材料耗用量分摊生成分摊单，是否合并：1-合并，其他-不合并
        boolean mergeBill = CadBgParamUtils.getCadParamForInt("acaMatAllocImportMergeBill", 1) == 1;
        if (!mergeBill) {
            // 不进行合并处理
            getMatUseContext().setAddNum(getMatUseContext().getAddNum() + getMatUseContext().getNewBillList().size());
            return;
        }
        List<DynamicObject> bills = getMatUseContext().getNewBillList();
        Set<String> allocDimSet = new HashSet<>(16);
        Long acctOrgId = getMatUseContext().getMatUseArgs().getAcctOrgId();
        Long costAccountId = getMatUseContext().getMatUseArgs().getCostAccountId();
        // 获取分摊维度
        MatAllocStdHelper.getMatAllocStdMap(acctOrgId, costAccountId, "pct", null, allocDimSet);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("pct_matalloc");
        Set<String> validAllocDims = new HashSet<>(allocDimSet.size());
        for (String dim : allocDimSet) {
            // A dimension that is not a property of pct_matalloc is dropped with a warning, so it
            // never reaches the merge key.
            if (entityType.findProperty(dim) != null) {
                // 过滤分摊单实体上存在的分摊维度
                validAllocDims.add(dim);
            } else {
                LOGGER.warn("分摊维度字段[{}]在材料分配单实体上不存在，合并时忽略该维度", dim);
            }
        }
        String[] mergeAllocDimSet;
        if (validAllocDims.isEmpty()) {
            // 未配置分摊维度，使用默认维度
            mergeAllocDimSet = ALLOC_DIM_SET;
        } else {
            // The LinkedHashSet keeps the defaults first and drops duplicates. For example,
            // configured {wbs, lot} gives the seven defaults plus "lot", so the fields appear in
            // the same order in every key.
            Set<String> allDims = new LinkedHashSet<>(Arrays.asList(ALLOC_DIM_SET));
            allDims.addAll(validAllocDims);
            mergeAllocDimSet = allDims.toArray(new String[0]);
        }
        List<DynamicObject> billList = new ArrayList<>();
        Map<String, DynamicObject> allocBillMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Long costobject = bill.getLong("costobject");
            if (CadEmptyUtils.isEmpty(costobject)) {
                // 根据分摊维度合并，分摊维度相同的合并为一张分摊单
                String mergeKey = buildMergeKey(bill, mergeAllocDimSet);
                DynamicObject allocBill = allocBillMap.get(mergeKey);
                if (allocBill == null) {
                    // The first bill for a key is reused as the merged bill, so its own amount and
                    // quantity are the starting totals.
                    allocBill = bill;
                    allocBillMap.put(mergeKey, allocBill);
                    // 标记为合并
                    allocBill.set("merge",true);
                } else {
                    //分摊单分录，累计数量和金额
                    mergeBillAmountAndQty(allocBill, bill);
                }
                // This also runs for the first bill, before any other bill is added to it, so its
                // source entry records its original quantity.
                addSourceMergeEntry(allocBill,bill);
            } else {
                // 有成本对象的分摊单不合并
                billList.add(bill);
            }
        }
        if(!allocBillMap.isEmpty()){
            // Merged bills come after the unmerged ones, and the HashMap gives the merged bills no
            // fixed order among themselves.
            billList.addAll(allocBillMap.values());
        }
        List<DynamicObject> newBillList = getMatUseContext().getNewBillList();
        // The list is cleared and refilled in place, so anything holding this same list sees the
        // merged result.
        newBillList.clear();
        newBillList.addAll(billList);
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + billList.size());
    }

    /**
     * 构建合并的主键。成本中心、来源单类型、归集方案、辅助属性、来源单业务类别和分摊维度构成合并条件
     * @param bill 分摊单数据
     * @param allocDimSet 分摊维度
     * @return
     */
    private String buildMergeKey(DynamicObject bill, String[] allocDimSet) {
        StringBuilder mergeKey = new StringBuilder();
        // Example: cost center 5, source type T, config 7, auxpty 0 and business type 9 start the
        // key as "5@T@7@0@9". Each dimension the bill has then adds one "@value" segment.
        mergeKey.append(CostCenterAllocHelper.getLongValue(bill, "costcenter")).append("@").append(bill.getString("srcbilltype"))
                .append("@").append(CostCenterAllocHelper.getLongValue(bill, "collconfig"))
                .append("@").append(CostCenterAllocHelper.getLongValue(bill, "auxpty"))
                .append("@").append(CostCenterAllocHelper.getLongValue(bill, "srcbiztype"));
        for (String field : allocDimSet) {
            // A dimension the bill lacks adds no segment. A referenced object adds its id through
            // getLongValue, and any other value adds its string form.
            if (bill.containsProperty(field)) {
                Object obj = bill.get(field);
                if (obj instanceof DynamicObject) {
                    mergeKey.append("@").append(CostCenterAllocHelper.getLongValue(bill, field));
                } else {
                    mergeKey.append("@").append(bill.get(field));
                }
            }
        }
        return mergeKey.toString();
    }

    /**
     * 合并分摊单
     * @param allocBill
     * @param bill
     */
    private void mergeBillAmountAndQty(DynamicObject allocBill, DynamicObject bill) {
        BigDecimal useamount = CostCenterAllocHelper.getBigDecimalValue(bill, "useamount");
        BigDecimal qty = CostCenterAllocHelper.getBigDecimalValue(bill, "useqty");
        BigDecimal allocUseAmount = CostCenterAllocHelper.getBigDecimalValue(allocBill, "useamount");
        BigDecimal allocUseQty = CostCenterAllocHelper.getBigDecimalValue(allocBill, "useqty");
        // Only the merged bill holds the totals. An absorbed bill's quantity is kept in its source
        // entry, but its amount is not.
        allocBill.set("useamount", allocUseAmount.add(useamount));
        allocBill.set("useqty", allocUseQty.add(qty));
    }

    /**
     * 新增合并来源明细
     * @param allocBill 合并后的分摊单
     * @param bill 待合并的分摊单
     */
    private void addSourceMergeEntry(DynamicObject allocBill,DynamicObject bill){
        DynamicObject srcInfoEntry = allocBill.getDynamicObjectCollection("srcmergeentry").addNew();
        srcInfoEntry.set("msourcebillid", bill.get("sourcebillid"));
        srcInfoEntry.set("msourcebillentryid", bill.get("sourcebillentryid"));
        srcInfoEntry.set("mnsrcauditdate", bill.get("nsrcauditdate"));
        srcInfoEntry.set("msrcbillno", bill.get("billno"));//单据编号
        srcInfoEntry.set("museqty", bill.get("useqty"));//耗用数量
    }
}
