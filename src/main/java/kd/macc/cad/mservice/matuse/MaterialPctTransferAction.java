/*
 * Finds earlier material-use bills (pct_matalloc) inside the accounting import scope and deletes
 * the ones whose source has vanished or changed, or that belong to configurations no longer in
 * use, returning the source entries that must be collected again. getExistsMatUseBill builds the
 * org, cost account, cost center and bookdate query used by both delHistoryCollConfigData and the
 * caller of dealExistsBill. dealExistsBill full-joins source entries with those bills, deletes
 * stale bills through batchDeleteBill and partitions the entries to re-collect. Merged bills are
 * compared through their srcmergeentry fields. Each deletion count is added to the context and
 * written to the collect report.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class MaterialPctTransferAction extends MaterialTransferAction {

    private static final Log logger = LogFactory.getLog(MaterialPctTransferAction.class);

    @Override
    protected void delHistoryCollConfigData(List<DynamicObject> collConfigList,
        MatUseArgs collectionArgs, Map<Long, Map<String, String>> collConfigRuleMappingMap,
        Set<Long> allCollconfigIds) {
        // With no configuration there is nothing to scope by; only the first configuration
        // supplies the entity types and rule mapping.
        if (collConfigList.isEmpty()) {
            return;
        }
        DynamicObject config = collConfigList.get(0);
        String targetBillEntity = config.getString("costbill.id");
        String sourceBillEntity = config.getString("sourcebill.id");
        // A non-null allCollconfigIds makes the query select bills whose collconfig is outside the
        // current set, so the -1 config id is not used.
        DataSet existsMatUseBill =
            getExistsMatUseBill(collectionArgs.getAcctOrgId(), collectionArgs.getCostAccountId(),
                collectionArgs.getCostCenterIds(), collectionArgs.getManuOrgs(),
                collectionArgs.getMftOrderEntryIds(),
                collConfigRuleMappingMap.get(config.getLong("id")), sourceBillEntity,
                targetBillEntity, collectionArgs.getAppNum(),
                collectionArgs.getCollectParamMap(), -1, allCollconfigIds);
        if (existsMatUseBill == null || existsMatUseBill.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<Long>(10);
        for (Row row : existsMatUseBill) {
            boolean creatvoucher = row.getBoolean("creatvoucher");
            // Bills that already produced a voucher are kept.
            if (creatvoucher) {
                continue;
            }
            ids.add(row.getLong("id"));
        }
        logger.info("需要删除的历史归集配置方案的单据数量：{}", ids.size());
        DeleteServiceHelper.delete(
            EntityMetadataCache
                .getDataEntityType(getEntity(collectionArgs.getAppNum())),
            ids.toArray(new Long[0]));
        // The history label stands in the report where a configuration number normally goes.
        this.getMatUseContext().getCollectReport()
            .logReportDetail(String
                .format(ResManager.loadKDString("归集配置方案“%s”中，是否有需要删除的单据？",
                    "MaterialPctTransferAction_0", "macc-cad-mservice",
                    new Object[0]),
                    ResManager.loadKDString("历史方案", "MaterialPctTransferAction_1",
                        "macc-cad-mservice", new Object[0])));
        this.getMatUseContext().getCollectReport()
            .logCheckDesc(String.format(
                ResManager.loadKDString("历史方案删除单据%s条。",
                    "MaterialPctTransferAction_2", "macc-cad-mservice",
                    new Object[0]),
                ids.size()));

    }

    /**
     * 加载已存在的单据，并按“单据编号-源单id”分组
     *
     * @param existMatUse  已存在的单据信息
     * @param existBillNos 收集已存在单据编号的集合，可为空
     * @return 单据编号-源单id 与单据的映射
     */
    @Override
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(DataSet existMatUse,
        Set<String> existBillNos) {
        // Keys are the bill number and the source bill id joined by a dash, e.g. number MA001 with
        // source 123 gives "MA001-123".
        Map<String, DynamicObject> idEntryIdCompleteMap =
            Maps.newHashMapWithExpectedSize(1024);
        if (existMatUse == null || existMatUse.isEmpty()) {
            return idEntryIdCompleteMap;
        }
        // The dataset only yields bill ids; the full bills are then loaded to read billno and
        // sourcebillid.
        List<Long> sourceBillIds = new ArrayList<>();
        for (Row row : existMatUse) {
            sourceBillIds.add(row.getLong("id"));
        }
        DynamicObject[] completionList = BusinessDataServiceHelper.load(sourceBillIds.toArray(),
            EntityMetadataCache.getDataEntityType(
                getEntity(getMatUseContext().getMatUseArgs().getAppNum())));
        if (CadEmptyUtils.isEmpty(completionList)) {
            return idEntryIdCompleteMap;
        }
        for (DynamicObject materialUse : completionList) {
            // Every loaded bill number is collected, but only bills with a non-empty sourcebillid
            // enter the map.
            if (existBillNos != null) {
                existBillNos.add(materialUse.getString("billno"));
            }
            if (!CadEmptyUtils.isEmpty(materialUse.getLong("sourcebillid"))) {
                idEntryIdCompleteMap.put(
                    materialUse.getString("billno") + '-' + materialUse.get("sourcebillid"),
                    materialUse);

            }
        }
        return idEntryIdCompleteMap;
    }

    @Override
    protected int deleteMaterialBillForNoSrource(Map<String, DynamicObject> idEntryIdCompleteMap,
        String sourceBillEntity, String configNumber) {
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)) {
            return 0;
        }
        // Going through a set means a bill reachable under two keys is deleted and counted once.
        Set<Long> deleteSrcData = new HashSet<>(idEntryIdCompleteMap.size());
        for (Map.Entry<String, DynamicObject> idEntryIdComplete : idEntryIdCompleteMap.entrySet()) {
            DynamicObject matUse = idEntryIdComplete.getValue();
            deleteSrcData.add(matUse.getLong("id"));
        }

        getMatUseContext().getCollectReport()
            .logReportDetail(String.format(
                ResManager.loadKDString("归集配置方案“%s”中，是否有需要删除的单据？",
                    "MaterialPctTransferAction_0", "macc-cad-mservice",
                    new Object[0]),
                configNumber));

        batchDeleteBill(new ArrayList<Long>(deleteSrcData));

        // The count added to the context is the number of distinct bills passed to
        // batchDeleteBill.
        getMatUseContext().addDelNum(deleteSrcData.size());
        getMatUseContext().getCollectReport()
            .logCheckDesc(String.format(
                ResManager.loadKDString("删除单据%s条。", "MaterialPctTransferAction_3",
                    "macc-cad-mservice", new Object[0]),
                deleteSrcData.size()));
        return deleteSrcData.size();
    }

    @Override
    protected DataSet getExistsMatUseBill(Long org, Long costAccount, List<Long> methodCostCenters,
        List<Long> manuOrgs, List<Long> mftOrderEntryIds, Map<String, String> configRuleMappingMap,
        String srcBillType, String entityId, String appNum, Map<String, Object> collectParamMap,
        long configId, Set<Long> allCollConfigIds) {

        QFilter orgQf = new QFilter("org", QCP.equals, org);
        // Two modes: with allCollConfigIds, bills from any other configuration match regardless of
        // source type; without it, only bills of configId and the given source bill type match.
        if (allCollConfigIds != null) {
            orgQf.and(new QFilter("collconfig", QCP.not_in, allCollConfigIds));

        } else {
            orgQf.and(new QFilter("collconfig", QCP.equals, configId));
            orgQf.and(new QFilter("srcbilltype", QCP.equals, srcBillType));
        }
        // Cost account 0 is also accepted, so bills without a cost account are included.
        orgQf.and("costaccount", QCP.in, new Long[] { costAccount, 0L });
        // The cost center filter always applies; the manufacturing org filter only applies when
        // orgs are given.
        orgQf.and(new QFilter("costcenter", QCP.in, methodCostCenters));
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            orgQf.and(new QFilter("manuorg", QCP.in, manuOrgs));
        }
        QFilter bookDateQf = getBookDateQf(org, costAccount, appNum);
        // When the collect parameters carry both startDate and endDate, bookdate must also fall in
        // that range, on top of the import scope.
        if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null
            && collectParamMap.get("endDate") != null) {
            QFilter collectTimeQFilter =
                new QFilter("bookdate", QCP.large_equals, collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", QCP.less_equals, collectParamMap.get("endDate")));
            bookDateQf.and(collectTimeQFilter);
        }
        // The srcmergeentry columns are selected so that dealExistsBill can substitute merged
        // source values.
        return QueryServiceHelper.queryDataSet("MaterialTransferAction_getExistsMatUseBill",
            entityId,
            "id,sourcebillid,sourcebillentryid,"
                + "nsrcauditdate,creatvoucher,srcmergeentry.msourcebillid msourcebillid,"
                + "srcmergeentry.msourcebillentryid msourcebillentryid,"
                + "srcmergeentry.mnsrcauditdate mnsrcauditdate,merge",
            new QFilter[] { orgQf, bookDateQf }, "id desc");
    }

    /**
     * 按导入范围的起止日期构造业务日期过滤条件，无导入范围时返回恒不成立的条件
     */
    private QFilter getBookDateQf(Long org, Long costAccount, String appNum) {
        // Only the first scope entry is used, and it must hold both start and end.
        List<Map<String, Date>> importScopeDate = getImportScopeDate(org, costAccount, appNum);
        if (CadEmptyUtils.isEmpty(importScopeDate)
            || !importScopeDate.get(0).containsKey("start")
            || !importScopeDate.get(0).containsKey("end")) {
            // The condition 1 <> 1 matches no row, so without an import scope no existing bill is
            // found.
            return new QFilter("1", QCP.not_equals, 1);
        }

        QFilter collectionTime = new QFilter("bookdate", QCP.large_equals, importScopeDate.get(0).get("start"));
        collectionTime.and(new QFilter("bookdate", QCP.less_equals, importScopeDate.get(0).get("end")));
        return collectionTime;
    }

    /**
     * 获取上月已导入单据对应的源单分录id
     */
    @Override
    protected Set<Long> getlastMonthSourceEntryIds(String entityId) {
        Set<Long> ids = Sets.newHashSetWithExpectedSize(10);
        // Any value other than 1 (the default) returns an empty set.
        int matcollectlastck = CadBgParamUtils.getScmParamForInt("matcollectlastck", 1);
        if (1 != matcollectlastck) {
            return ids;
        }
        MatUseArgs collectionArgs = getMatUseContext().getMatUseArgs();
        List<Map<String, Date>> listDateMap = getImportScopeDate(collectionArgs.getAcctOrgId(),
            collectionArgs.getCostAccountId(), collectionArgs.getAppNum());
        if (CadEmptyUtils.isEmpty(listDateMap)
            || listDateMap.get(0).get("start") == null) {
            return ids;
        }
        // The window runs from one month before the scope start to the day before it; a start on
        // the 15th gives the 15th of the previous month through the 14th of the start month.
        Date colStartDate = listDateMap.get(0).get("start");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(colStartDate);
        calendar.add(Calendar.MONTH, -1);
        Date startDate = calendar.getTime();
        calendar.setTime(colStartDate);
        calendar.add(Calendar.DATE, -1);
        Date endDate = calendar.getTime();
        if (startDate.after(endDate)) {
            return ids;
        }
        // Unlike getExistsMatUseBill, this uses an exact cost account and no configuration or
        // source type filter.
        QFilter orgQf = new QFilter("org", QCP.equals, collectionArgs.getAcctOrgId());
        orgQf.and(new QFilter("costaccount", QCP.equals, collectionArgs.getCostAccountId()));
        orgQf.and(new QFilter("costcenter", QCP.in, collectionArgs.getCostCenterIds()));
        if (!CadEmptyUtils.isEmpty(collectionArgs.getManuOrgs())) {
            orgQf.and(new QFilter("manuorg", QCP.in, collectionArgs.getManuOrgs()));
        }
        QFilter bookDateQf = new QFilter("bookdate", QCP.large_equals, startDate);
        bookDateQf.and(new QFilter("bookdate", QCP.less_equals, endDate));
        DataSet ds = QueryServiceHelper.queryDataSet("ExistsMatUseBill", "pct_matalloc",
            "id,sourcebillid,sourcebillentryid,"
                + "nsrcauditdate,creatvoucher,srcmergeentry.msourcebillid msourcebillid,"
                + "srcmergeentry.msourcebillentryid msourcebillentryid,"
                + "srcmergeentry.mnsrcauditdate mnsrcauditdate,merge",
            new QFilter[] { orgQf, bookDateQf }, null);
        for (Row row : ds) {
            // Merged bills report the merge entry's source entry id instead of their own.
            boolean isMerge = row.getBoolean("merge");
            if (isMerge) {
                ids.add(row.getLong("msourcebillentryid"));
            } else {
                ids.add(row.getLong("sourcebillentryid"));
            }
        }
        return ids;
    }

    @Override
    protected List<List<Long>> dealExistsBill(DataSet sourceBills, DataSet existsMatUseBill,
        String entryEntityName, DynamicObject config, boolean disableCollectReport,
        String targetBillEntity, int batchSize) {
        // When the dataset carries merge columns, they replace the plain source columns before the
        // join.
        if (existsMatUseBill
            .getRowMeta().getFieldIndex("msourcebillid", false) > 0) {
            existsMatUseBill = resolveMergeEntryFields(existsMatUseBill);
        }

        // Without an entry entity, the source rows are joined by their own id.
        if (StringUtils.isEmpty(entryEntityName)) {
            entryEntityName = "id";
        }
        // The full join gives rows that exist only on the source side (no matUseId), only on the
        // bill side (no source entry), or on both.
        DataSet resultDs = sourceBills.fullJoin(existsMatUseBill)
            .on(entryEntityName, "sourcebillentryid")
            .select(new String[] { entryEntityName, "auditdate" },
                new String[] { "id as matUseId", "sourcebillentryid", "nsrcauditdate" })
            .finish();
        Set<Long> sourceEntryIds = new HashSet<>();
        Set<Long> targetIds = new HashSet<>();
        /* 存放目标单ID 和 源单ID的映射，目标单ID -> 源单ID列表 */
        Map<Long, List<Long>> targetToSourceMap = new HashMap<>();
        for (Row row : resultDs) {
            Date sourceDate = row.getDate("auditdate");
            Date existsDate = row.getDate("nsrcauditdate");
            Long sourceEntryId = row.getLong(entryEntityName);
            Long targetId = row.getLong("matUseId");
            // A source entry with no bill still has to be collected.
            if (CadEmptyUtils.isEmpty(targetId)) {
                sourceEntryIds.add(sourceEntryId);
                continue;
            }
            // A bill whose source entry is gone is deleted.
            if (CadEmptyUtils.isEmpty(sourceEntryId)) {
                targetIds.add(targetId);
                continue;
            }
            // A changed or missing audit date marks the pair stale: the bill is deleted and the
            // entry is re-collected.
            if (sourceDate == null || !sourceDate.equals(existsDate)) {
                sourceEntryIds.add(sourceEntryId);
                targetIds.add(targetId);
            }
            /* 记录目标单ID与源单ID的映射关系，以便于之后单据删除的时候重新生成 */
            targetToSourceMap.computeIfAbsent(targetId, k -> new ArrayList<>()).add(sourceEntryId);
        }

        /* 遍历已记录的映射关系，将源单ID 放入到 sourceEntryIds 集合中 */
        for (Long targetId : targetIds) {
            // A deleted bill may cover several source entries; e.g. if a bill merges entries A and
            // B and only A changed, B is re-collected as well, otherwise it would be left without
            // a bill.
            List<Long> relatedSourceIds = targetToSourceMap.get(targetId);
            if (relatedSourceIds != null) {
                sourceEntryIds.addAll(relatedSourceIds);
            }
        }

        getMatUseContext().getCollectReport()
            .logReportDetail(String.format(
                ResManager.loadKDString("归集配置方案“%s”,删除存在变更的物料费用归集单。",
                    "MaterialPctTransferAction_4", "macc-cad-mservice",
                    new Object[0]),
                config.getString("number")));

        // Deletion runs in chunks of 200 ids.
        batchDeleteBill(new ArrayList<>(targetIds));

        getMatUseContext().addDelNum(targetIds.size());
        getMatUseContext().getCollectReport()
            .logCheckDesc(String.format(
                ResManager.loadKDString("删除单据%s条。", "MaterialPctTransferAction_3",
                    "macc-cad-mservice", new Object[0]),
                targetIds.size()));
        // A batch size below 1 returns no batches, although the stale bills have already been
        // deleted.
        if (sourceEntryIds.isEmpty() || batchSize < 1) {
            return Collections.emptyList();
        }
        // E.g. 450 entry ids with batch size 200 give batches of 200, 200 and 50.
        return Lists.partition(new ArrayList<>(sourceEntryIds), batchSize);
    }

    /**
     * 合并分录上的源单字段有值时优先取合并分录的值
     */
    private DataSet resolveMergeEntryFields(DataSet existsMatUseBill) {

        // Removing the three plain columns and re-adding them as case expressions keeps their
        // names for the later join and select.
        List<String> fields =
            new ArrayList<>(Arrays.asList(existsMatUseBill.getRowMeta().getFieldNames()));
        fields.remove("sourcebillid");
        fields.remove("sourcebillentryid");
        fields.remove("nsrcauditdate");
        // A merge value that is null or not positive falls back to the bill's own source entry id.
        fields.add(
            "case when msourcebillentryid>0 then msourcebillentryid else sourcebillentryid end sourcebillentryid");
        fields.add("case when msourcebillid>0 then msourcebillid else sourcebillid end sourcebillid");
        fields.add(
            "case when mnsrcauditdate is not null then mnsrcauditdate else nsrcauditdate end nsrcauditdate");
        return existsMatUseBill.select(fields.toArray(new String[0]));
    }

    private void batchDeleteBill(List<Long> billIds) {
        // Each delete call receives at most 200 ids.
        List<List<Long>> batchList = Lists.partition(new ArrayList<>(billIds), 200);
        for (List<Long> batchIds : batchList) {
            DeleteServiceHelper.delete(
                EntityMetadataCache.getDataEntityType("pct_matalloc"),
                batchIds.toArray(new Long[0]));
        }
    }

}
