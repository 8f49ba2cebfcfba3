/*
 * Runs only for the actual output bill entity. It attaches material cost data to each collected
 * bill and drops bills that have none for the run's cost account. getMatCostInfo looks up cost
 * records by the bills' source entry ids, then loads material cost element lines. It keys the
 * result by "calorg@entryId". getAccountCurrencyMap supplies the account's currency and precision.
 * The loop in doExecute matches each bill by "orgId@sourcebillentry" and calls initEntryCost. It
 * then checks the result with isHasGrpCostAccountCostInfo. A rejected bill is logged through
 * logErrorMsg and removed from the context's shared collBills list.
 */
package kd.macc.cad.mservice.groupcostaccount;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 生成物料成本信息
 *  
 */
public class GroupCostAccountFactCostAction extends AbstractGroupCostAccountAction {

    private static final Log logger = LogFactory.getLog(GroupCostAccountFactCostAction.class);

    @Override
    protected void doExecute() {

        GroupCostAccountContext groupCostAccountContext = getGroupCostAccountContext();
        GroupCostAccountArgs groupCostAccountArgs = groupCostAccountContext.getGroupCostAccountArgs();

        Long costAccountId = groupCostAccountArgs.getCostAccountId();

        String entity = groupCostAccountContext.getEntity();
        // Every other entity returns here, before any progress refresh or query.
        if (!"cad_factnedoutputbill".equals(entity)) {
            return;
        }

        refreshProgress(
            ResManager.loadKDString("生成物料成本信息", "GroupCostAccountFactCostAction_1", "macc-cad-mservice", new Object[0]),
            5, 7, false);

        List<DynamicObject> collBills = groupCostAccountContext.getCollBills();
        // Both lookups are built once before the loop, and every bill reuses them.
        Map<String, List<Map<String, Object>>> bizentryCostInfoMap = getMatCostInfo(costAccountId, collBills);
        Map<Long, Tuple2<Long, Integer>> accountCurrencyMap = getAccountCurrencyMap(costAccountId);
        String format = "%s@%s";
        for (Iterator<DynamicObject> iterator = collBills.iterator(); iterator.hasNext();) {
            DynamicObject collBill = iterator.next();
            // The lookup key uses the args' org id, while map keys use calorg from the cost
            // records. For example, org 100 and entry 5001 give "100@5001", and a record under a
            // different calorg will not match.
            String key = String.format(format, groupCostAccountArgs.getOrgId(), collBill.getLong("sourcebillentry"));
            if (!bizentryCostInfoMap.containsKey(key)) {
                // The error key "billno@1@cad_factnedoutputbill" has the three-part form the diff
                // action splits. The row number is always 1.
                getGroupCostAccountContext().logErrorMsg(
                    collBill.getString("billno").concat("@").concat("1").concat("@")
                        .concat("cad_factnedoutputbill"),
                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”未找到源单对应的物料成本信息。",
                        "GroupCostAccountFactCostAction_2", "macc-cad-mservice", new Object[0]),
                        collBill.getString("billno"), "1"));
                // Removing through the iterator shrinks the context's list, so later steps see
                // only the bills kept here. continue skips cost initialization for the dropped
                // bill.
                iterator.remove();
                continue;
            }

            // 初始化单据成本数据
            ImportInitCostHelper.initEntryCost(collBill, bizentryCostInfoMap.get(key), accountCurrencyMap);

            // 剔除没有当前核算体系成本信息的单据
            if (!isHasGrpCostAccountCostInfo(collBill, costAccountId)) {
                // This second check runs after initEntryCost. It drops a bill whose filled cost
                // rows still lack the run's cost account, using the same message as the first
                // check.
                getGroupCostAccountContext().logErrorMsg(
                    collBill.getString("billno").concat("@").concat("1").concat("@")
                        .concat("cad_factnedoutputbill"),
                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”未找到源单对应的物料成本信息。",
                        "GroupCostAccountFactCostAction_2", "macc-cad-mservice", new Object[0]),
                        collBill.getString("billno"), "1"));
                iterator.remove();
            }

        }

    }

    /**
     * Returns true as soon as one entrycost row names costAccountId. The row value may be a
     * DynamicObject, whose id is read, or a Long. Null rows are skipped. Any other type stays 0
     * and matches only a cost account id of 0. Returns false for a null bill or empty rows.
     */
    private boolean isHasGrpCostAccountCostInfo(DynamicObject factnedObject, Long costAccountId) {
        if (factnedObject == null) {
            return false;
        }
        DynamicObjectCollection entryEntity = factnedObject.getDynamicObjectCollection("entrycost");
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return false;
        }
        for (DynamicObject dynamicObject : entryEntity) {
            Object costaccount = dynamicObject.get("costaccount");
            Long entryCostaccount = 0L;
            if (costaccount == null) {
                continue;
            } else if (costaccount instanceof DynamicObject) {
                entryCostaccount = ((DynamicObject)costaccount).getLong("id");
            } else if (costaccount instanceof Long) {
                entryCostaccount = (Long)costaccount;
            }
            if (costAccountId.equals(entryCostaccount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取物料成本数据
     * 
     * @param costAccountId 成本核算体系
     * @param collBills 成本归集单据集合
     * @return 核算组织@业务分录id 对应的物料成本信息
     */
    private Map<String, List<Map<String, Object>>> getMatCostInfo(Long costAccountId,
        List<DynamicObject> collBills) {
        Map<String, List<Map<String, Object>>> bizentryCostInfoMap = Maps.newHashMapWithExpectedSize(10);
        // When CadEmptyUtils treats the cost account id as empty, the empty map makes every bill
        // fail the lookup in doExecute.
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return bizentryCostInfoMap;
        }
        // 业务对象分录Ids
        Set<Long> entryIds = Sets.newHashSetWithExpectedSize(10);
        Set<Long> matcostids = Sets.newHashSetWithExpectedSize(10);
        Map<Long, List<Map<String, Object>>> matCostEleListMap = Maps.newHashMapWithExpectedSize(10);
        for (DynamicObject collBill : collBills) {
            entryIds.add(collBill.getLong("sourcebillentry"));
        }
        // With no source entry ids there is nothing to query, and the empty map is returned.
        if (entryIds.isEmpty()) {
            return bizentryCostInfoMap;
        }
        // 根据业务对象分录Id 去成本记录表 取 物料成本id
        String fields =
            "calorg,bizdate, costaccount,period, bizbillid, entry.bizbillentryid bizbillentryid,entry.matcostid matcostid";

        // Cost records must belong to the same cost account, have bill status "C", reference one
        // of the collected entries, and have a data type other than 'A'.
        QFilter costRecordFilter = new QFilter("costaccount", "=", costAccountId);
        costRecordFilter.and("billstatus", "=", "C");
        costRecordFilter.and(new QFilter("entry.bizbillentryid", "in", entryIds));
        costRecordFilter.and("datatype", "!=", 'A');

        DataSet costRecords = QueryServiceHelper.queryDataSet("CAL_COSTRECORD_SUBENTITY",
            "cal_costrecord_subentity", fields, costRecordFilter.toArray(), null);

        // 获取物料成本信息
        for (Row row : costRecords) {
            Long matcostid = row.getLong("matcostid");
            // Rows without a material cost id are skipped, so an entry whose records all lack one
            // never gets a key.
            if (CadEmptyUtils.isEmpty(matcostid)) {
                continue;
            }
            Long costaccount = row.getLong("costaccount");
            Long calorg = row.getLong("calorg");
            // One entry can have several cost records, and each one is appended to the same list
            // under its key.
            String key = String.format("%s@%s", calorg, row.getLong("bizbillentryid"));
            List<Map<String, Object>> entryCostInfoMapList =
                bizentryCostInfoMap.computeIfAbsent(key, t -> new ArrayList<>(10));
            Map<String, Object> costInfoMap = Maps.newHashMapWithExpectedSize(10);
            costInfoMap.put("costaccount", costaccount);
            costInfoMap.put("period", row.getLong("period"));
            costInfoMap.put("matcostinfoid", row.getLong("matcostid"));

            entryCostInfoMapList.add(costInfoMap);
            matcostids.add(matcostid);
        }
        QFilter idFilter = new QFilter("id", "in", matcostids);
        // 取物料成本信息 取 物料成本要素信息
        DataSet matCostInfoDs = QueryServiceHelper.queryDataSet("getSubItemStdDataSet", "cad_matcostinfo",
            "id ,keycol,keycolid,costtype,entryentity.element.masterid element,entryentity.subelement.masterid subelement,entryentity.standardcost amount",
            new QFilter[] {idFilter}, null);

        for (Row row : matCostInfoDs) {
            // Each row is one element line of a material cost header, so lines are grouped by the
            // header id.
            List<Map<String, Object>> matCostEleList =
                matCostEleListMap.computeIfAbsent(row.getLong("id"), t -> new ArrayList<>(10));

            Map<String, Object> costInfo = Maps.newHashMapWithExpectedSize(10);
            costInfo.put("costtype", row.getLong("costtype"));
            costInfo.put("keycol", row.getString("keycol"));
            costInfo.put("keycolid", row.getLong("keycolid"));
            costInfo.put("element", row.getLong("element"));
            costInfo.put("subelement", row.getLong("subelement"));
            costInfo.put("standardcost", row.getBigDecimal("amount"));
            matCostEleList.add(costInfo);
        }
        Set<String> removeKeys = new HashSet<>(10);
        // If any record in a key's list points to a header that has no element lines, the whole
        // key is removed. For example, a list with headers 7 (found) and 8 (not found) is dropped,
        // even though record 7 already received its lines.
        for (Map.Entry<String, List<Map<String, Object>>> entry : bizentryCostInfoMap.entrySet()) {
            for (Map<String, Object> costInfo : entry.getValue()) {
                Long matcostid = (Long)costInfo.get("matcostinfoid");
                if (matCostEleListMap.containsKey(matcostid)) {
                    costInfo.put("matcostinfo", matCostEleListMap.get(matcostid));
                } else {
                    removeKeys.add(entry.getKey());
                }
            }
        }
        if (!removeKeys.isEmpty()) {
            for (String key : removeKeys) {
                bizentryCostInfoMap.remove(key);
            }
        }
        return bizentryCostInfoMap;
    }

    /**
     * 取成本核算体系对应的本位币
     * 
     * @param costAccountId 成本核算体系
     * @return 核算体系对应的本位币id及金额精度
     */
    private Map<Long, Tuple2<Long, Integer>> getAccountCurrencyMap(Long costAccountId) {
        // The map holds at most one entry, keyed by costAccountId, and stays empty when any lookup
        // below comes back empty.
        Map<Long, Tuple2<Long, Integer>> accountCurrencyMap = new HashMap<>(16);

        // 先通过 成本核算体系 查询到对应的币别
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add("calpolicy");
        // Only the calpolicy field subset is loaded, and it comes from the cache.
        MainEntityType subCostAcctType = (MainEntityType)EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount", selectFields);
        DynamicObject costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, subCostAcctType);
        if (costAcctObj == null) {
            return accountCurrencyMap;
        }

        Long calpolicy = costAcctObj.getLong("calpolicy.id");
        // A calpolicy id of 0 means the account has no policy, so no currency is recorded.
        if (Long.compare(0L, calpolicy) == 0) {
            return accountCurrencyMap;
        }

        Long currencyId = costAcctObj.getLong("calpolicy.currency.id");
        if (Long.compare(0L, currencyId) == 0) {
            return accountCurrencyMap;
        }
        // The tuple holds the currency id and that currency's amount precision, which
        // initEntryCost receives together with the account id.
        accountCurrencyMap.put(costAccountId,
            new Tuple2<>(currencyId, costAcctObj.getInt("calpolicy.currency.amtprecision")));
        return accountCurrencyMap;
    }
}
