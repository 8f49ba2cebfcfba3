/*
 * Runs one step of a completion-output collection job and supplies the shared helpers that
 * concrete steps build on. `execute` calls `doExecute` only while the attached `CompletionContext`
 * allows the job to go on, so `setContext` must come first. The helpers follow the data through
 * the job. They resolve which cost centers collect which bill ranges, find the existing
 * `cad_factnedoutputbill` records and audited cost objects, and build source-bill filters from
 * cost-center mappings. `generateMaterialCompletion` then turns source/target bill pairs into
 * completion bills, and `save` persists them and logs each failure against its source line. Bills
 * whose source was audited again are deleted together with their finish-difference bills and
 * change records. Along the way the context's counters, bill lists and collect report are updated,
 * and the progress percentage is written to the collect report row.
 */
package kd.macc.cad.mservice.factedoutput;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.helper.ScaCalcDiffSendCalHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.UUIDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Desc 完工产量归集 归集任务处理动作抽象类
 */
public abstract class AbstractCompletionAction implements ICompletionAction {

    /**
     * Instance logger; each action object gets its own reference from the factory.
     */
    private Log logger = LogFactory.getLog(AbstractCompletionAction.class);

    /**
     * Field list for querying source bills, with entry fields aliased to flat names such as
     * entryId, material and baseqty so each row reads like a one-level record.
     */
    protected static final String SELECT_PRO = "id,billno,invscheme,billentry.Seq,billentry.id entryId,billentry.material material,"
            + "billentry.productnum productnum,biztime,bookdate,billentry.baseunit baseunit,"
            + "billentry.mversion mversion,billentry.auxpty auxpty,"
            + "billentry.warehouse warehouse,billentry.location location,billentry.lotnumber lotnumber,"
            + "billentry.baseqty baseqty,org,auditdate,bizorg";

    /**
     * The same source-bill fields as dotted paths without aliases, plus invscheme.number, in the
     * form used when whole objects are loaded rather than queried as rows.
     */
    protected static final String LOAD_PRO = "id,billno,invscheme,invscheme.number,billentry.Seq,billentry.material,"
            + "billentry.productnum,biztime,bookdate,billentry.baseunit,"
            + "billentry.mversion,billentry.auxpty,"
            + "billentry.warehouse,billentry.location,billentry.lotnumber,"
            + "billentry.baseqty,org,auditdate,bizorg";

    /**
     * 归集上下文对象
     */
    private CompletionContext completionContext;

    // 抽象执行方法由具体的子类实现
    protected abstract void doExecute();

    /**
     * Does nothing once the context reports that the job should stop, so a step that clears the
     * continue flag turns every later action into a no-op.
     */
    @Override
    public void execute() {
        if (completionContext.isContinueExecute()) {
            doExecute();
        }
    }

    /**
     * Must be called before execute or any helper, because every helper reads its arguments,
     * report and counters through this context.
     */
    @Override
    public void setContext(CompletionContext completionContext) {
        this.completionContext = completionContext;
    }

    public CompletionContext getCompletionContext() {
        return completionContext;
    }

    /**
     * Works out, for the given cost centers, which bill ranges each one collects. Cost-center rows
     * of cad_sysparam come first, and the org-level row (costcenter 0) fills in for the centers
     * left over. It returns range to centers, and also copies center to raw range text into the
     * collect report. Example: center 11 has "A,B", center 12 has no row and the org row has "C".
     * The result is {A:[11], B:[11], C:[12]}, and the report gets {11:"A,B", 12:"C"}.
     */
    protected Map<String, List<Long>> getInnerSys(Long accountOrg, List<Long> costCenters, String appNum) {
        // Works on a copy because covered centers are removed from it below, and the caller's list
        // must stay intact.
        List<Long> costCentersCopy = Lists.newArrayList(costCenters);
        Map<String, List<Long>> billCostCentersMap = Maps.newHashMapWithExpectedSize(8);
        // 成本中心归集范围
        Map<Long, String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);
        List<QFilter> filters = new ArrayList<>();
        // Built unconditionally because the org-level lookup below reuses it even when accountOrg
        // is empty and was left out of the first query.
        QFilter orgQf = new QFilter("accountorg", "=", accountOrg);
        if (!CadEmptyUtils.isEmpty(accountOrg)) {
            filters.add(orgQf);
        }
        if (!CadEmptyUtils.isEmpty(costCentersCopy)) {
            filters.add(new QFilter("costcenter", "in", costCentersCopy));
        }
        filters.add(new QFilter("appnum", "=", appNum));
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam",
                "costcenter,completetype,billrange", filters.toArray(new QFilter[]{}));
        // The list is reused for the second query: org, app and costcenter 0, which is the
        // org-wide default row.
        filters.clear();
        filters.add(orgQf);
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costcenter", "=", 0L));
        DynamicObject orgSysParam = QueryServiceHelper.queryOne("cad_sysparam", "costcenter,completetype,billrange",
                filters.toArray(new QFilter[]{}));
        // 如果存在
        if (sysParams != null && sysParams.size() > 0) {
            for (DynamicObject sysParam : sysParams) {
                String completeCollectRange = sysParam.getString("billrange");
                long costCenter = sysParam.getLong("costcenter");
                // A comma-separated range puts the center under every listed range key, so one
                // center can appear in several groups.
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    ccRangeMap.put(costCenter, completeCollectRange);
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>())
                                .add(costCenter);
                    }
                    // The primitive long is boxed here, so List.remove(Object) runs rather than
                    // remove(int index); the center counts as covered and will not get the
                    // org-level fallback.
                    costCentersCopy.remove(costCenter);
                } else {
                    // A center whose own row has a blank range is still recorded, and is grouped
                    // under that blank value as its key.
                    ccRangeMap.put(costCenter, completeCollectRange);
                    billCostCentersMap.computeIfAbsent(completeCollectRange, cc -> new ArrayList<>())
                            .add(costCenter);
                    costCentersCopy.remove(costCenter);
                }
            }
            // Fallback only for centers with no row of their own, and only if an org-level row
            // exists; centers with neither end up in neither map.
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String completeCollectRange = orgSysParam.getString("billrange");
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>())
                                .addAll(costCentersCopy);
                    }
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, completeCollectRange);
                    }
                } else {
                    // Here a blank org-level range is written only to the range map, so these
                    // centers get no entry in the returned grouping.
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, completeCollectRange);
                    }
                }
            }
        } else {
            // 如果一个都没有，查询组织级是否存在
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String completeCollectRange = orgSysParam.getString("billrange");
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>())
                                .addAll(costCentersCopy);
                    }
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, completeCollectRange);
                    }
                } else {
                    // In this branch a blank org-level range does group all remaining centers
                    // under the blank value as key.
                    billCostCentersMap.computeIfAbsent(completeCollectRange, cc -> new ArrayList<>()).addAll(costCentersCopy);
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, completeCollectRange);
                    }
                }
            }
        }
        // The report keeps the raw range text per center, merged with whatever earlier calls put
        // there.
        getCompletionContext().getCollectReport().getCcRangeMap().putAll(ccRangeMap);
        return billCostCentersMap;
    }

    /**
     * This base version has no price source and returns null, so callers must accept a null map
     * unless a subclass overrides it.
     */
    protected Map<Long, String> getOutSourcePrice(long accountOrg, String appNum) {
        return null;
    }

    /**
     * 业务日期保留当前时分秒
     *
     * @param date
     * @return
     */
    protected Object getBizDate(Date date) {
        // No business date: the current server time is returned as is.
        if (date == null) {
            return TimeServiceHelper.now();
        }
        // Keeps the calendar day of the given date but takes hour, minute and second from the
        // server clock; milliseconds stay those of the given date. Example: a date at midnight
        // with the clock at 14:05:30 gives that same day at 14:05:30. The result is a Calendar
        // here but whatever now() returns in the null case, hence the Object return type.
        Calendar now = Calendar.getInstance();
        now.setTime(TimeServiceHelper.now());
        Calendar bizTime = Calendar.getInstance();
        bizTime.setTime(date);
        bizTime.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        bizTime.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        bizTime.set(Calendar.SECOND, now.get(Calendar.SECOND));
        return bizTime;
    }

    /**
     * 完工数量调整
     *
     * @param completeqty
     * @param entryentity
     */
    protected void doDiff(BigDecimal completeqty, DynamicObjectCollection entryentity, Boolean notBack) {
        // Forces the entry quantities to add up to completeqty by putting the whole gap on one
        // entry. An empty collection is left untouched.
        if (entryentity.size() == 0) {
            return;
        }
        BigDecimal maxVal = BigDecimal.ZERO;
        BigDecimal sumVal = BigDecimal.ZERO;
        BigDecimal curVal = BigDecimal.ZERO;
        int index = 0;
        // Finds the largest qty and sums all of them. With notBack false the search starts from
        // the first entry's value, so it can pick a negative entry. With notBack true it starts
        // from zero with index 0.
        for (int i = 0; i < entryentity.size(); i++) {
            curVal = entryentity.get(i).getBigDecimal("qty");
            sumVal = sumVal.add(curVal);
            if (!notBack && i == 0) {
                maxVal = curVal;
            }
            // A strict comparison, so on ties the first entry holding the maximum keeps the
            // adjustment.
            if (maxVal.compareTo(curVal) < 0) {
                maxVal = curVal;
                index = i;
            }
        }
        // Example: quantities 3, 5, 2 and completeqty 11 give a sum of 10 and a maximum of 5 at
        // index 1, which becomes 5 + (11 - 10) = 6, so the total is 11.
        entryentity.get(index).set("qty", maxVal.add(completeqty.subtract(sumVal)));
    }


    /**
     * 获取该组织下指定成本中心已审核的成本对象信息
     *
     * @param org
     * @param typeCostCenters
     * @return
     */
    protected DynamicObject[] getTypeCostObject(Long org, List<Long> typeCostCenters) {
        // Loads the audited cost objects (billstatus C) of one org that belong to any of the
        // listed cost centers, with only the fields needed for matching.
        QFilter orgQf = new QFilter("org", "=", org);
        QFilter costCenterQf = new QFilter("costcenter", "in", typeCostCenters);
        QFilter billStatus = new QFilter("billstatus", "=", "C");
        return BusinessDataServiceHelper.load("cad_costobject",
                "id,material,srcbillnumber,producenum,costcenter",
                new QFilter[]{orgQf, costCenterQf, billStatus});
    }

    /**
     * 获取已存在的完工产量归集单
     *
     * @param org
     * @param costAccount
     * @param methodCostCenters
     * @return
     */
    protected DataSet getExistsCompletBill(Long org, Long costAccount, List<Long> methodCostCenters,
                                           List<Long> manuOrgs, String srcBillType, String appNum, Map<String, Object> collectParamMap,
                                           long configId, Set<Long> allCollconfigIds) {
        // Queries existing completion bills for an org, a set of cost centers and one app. The
        // cost-account filter also accepts 0, so bills stored without a collection cost account
        // match too.
        QFilter orgQf = new QFilter("org", "in", org);
        QFilter costAccountQf = new QFilter("collcostaccount", "in", new Long[]{costAccount, 0L});
        orgQf.and(costAccountQf);
        // With a set of collection configs given, bills from those configs are excluded and the
        // source type is not checked. Otherwise the bills must match the source bill type, and
        // also the config when configId is non-zero.
        if (allCollconfigIds != null) {
            orgQf.and(new QFilter("collconfig", "not in", allCollconfigIds));
        } else {
            orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
            if (!CadEmptyUtils.isEmpty(configId)) {
                orgQf.and(new QFilter("collconfig", "=", configId));
            }
        }
        QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        // Only bills whose voucher type holds the single-space blank value are returned.
        QFilter voucherTypeQf = new QFilter("vouchertype", "=", " ");
        // 过滤制造组织
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            orgQf.and(new QFilter("manuorg", "in", manuOrgs));
        }
        // The base bookdate window comes from the import time scope in the system parameters. It
        // must be a real filter, because the change-collection window is AND-ed into it.
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, costAccount, "bookdate", appNum, null);
        // 单据变更的归集
        if (!CadEmptyUtils.isEmpty(collectParamMap)
                && collectParamMap.get("startDate") != null
                && collectParamMap.get("endDate") != null) {
            QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
            bookDateQf.and(collectTimeQFilter);
        }
        logger.info("查询已存在的单据条件：{},{}.{}.{},{}", orgQf, costObjectQf, bookDateQf, voucherTypeQf, appnumQf);
        // Returns a lazy DataSet with the bill id, the source entry id under the alias
        // sourcebillentryid, and the new source audit date.
        return QueryServiceHelper.queryDataSet(
                "factnedoutputbill",
                "cad_factnedoutputbill",
                "id,sourcebillentry sourcebillentryid,nsrcauditdate",
                new QFilter[]{orgQf, costObjectQf, bookDateQf, appnumQf, voucherTypeQf}, null);
    }

    /**
     * 获取已存在完工归集单id
     *
     * @param org
     * @param costAccount
     * @param methodCostCenters
     * @return
     */
    protected List<Long> getExistsCompletBillIds(Long org, Long costAccount, List<Long> methodCostCenters,
                                                 List<Long> manuOrgs, List<Long> mftOrderEntryIds, Map<String, String> configRuleMappingMap,
                                                 String srcBillType, String appNum, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
        // Delegates to the overload with order entries and rule mapping. That one returns null
        // when the config does not map production orders, so a null DataSet gives an empty list.
        DataSet resultDs = getExistsCompletBill(org, costAccount, methodCostCenters, manuOrgs, mftOrderEntryIds,
                configRuleMappingMap, srcBillType, appNum, collectParamMap, configId, allCollconfigIds);
        List<Long> ids = new ArrayList<>(10);
        if (resultDs == null) {
            return ids;
        }
        for (Row row : resultDs) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 获取已存在完工归集单id
     *
     * @param org
     * @param costAccount
     * @param methodCostCenters
     * @param manuOrgs
     * @param srcBillType
     * @param appNum
     * @param collectParamMap
     * @param configId
     * @param allCollconfigIds
     * @return
     */
    protected List<Long> getExistsCompletBillIds(Long org, Long costAccount, List<Long> methodCostCenters,
                                                 List<Long> manuOrgs, String srcBillType, String appNum, Map<String, Object> collectParamMap,
                                                 long configId, Set<Long> allCollconfigIds) {
        // Same id extraction for the variant without order entries; ids come out in the order the
        // DataSet yields its rows.
        DataSet resultDs = getExistsCompletBill(org, costAccount, methodCostCenters, manuOrgs, srcBillType, appNum, collectParamMap, configId, allCollconfigIds);
        List<Long> ids = new ArrayList<>(10);
        if (resultDs == null) {
            return ids;
        }
        for (Row row : resultDs) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 获取已存在的完工产量归集单
     *
     * @param org               组织ID
     * @param costAccount       成本体系
     * @param methodCostCenters 当前方法适用的成本中心
     * @return DataSet
     */
    protected DataSet getExistsCompletBill(Long org, Long costAccount, List<Long> methodCostCenters,
                                           List<Long> manuOrgs, List<Long> mftOrderEntryIds, Map<String, String> configRuleMappingMap,
                                           String srcBillType, String appNum, Map<String, Object> collectParamMap, long configId,
                                           Set<Long> allCollconfigIds) {
        // 如果没有id且不是单据变更的归集任务
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(collectParamMap)) {
            // With no order entries and no change-collection parameters, the general query without
            // an order filter is used instead.
            return getExistsCompletBill(org, costAccount, methodCostCenters, manuOrgs, srcBillType, appNum, collectParamMap, configId, allCollconfigIds);
        }
        // 归集配置未映射生产订单时不查询已存在的归集单
        if (CadEmptyUtils.isEmpty(configRuleMappingMap.get("probill"))) {
            return null;
        }
        QFilter orgQf = new QFilter("org", "in", org);
        QFilter costAccountQf = new QFilter("collcostaccount", "in", new Long[]{costAccount, 0L});
        orgQf.and(costAccountQf);
        if (allCollconfigIds != null) {
            orgQf.and(new QFilter("collconfig", "not in", allCollconfigIds));
        } else {
            orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
            if (!CadEmptyUtils.isEmpty(configId)) {
                orgQf.and(new QFilter("collconfig", "=", configId));
            }
        }
        QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
        QFilter voucherTypeQf = new QFilter("vouchertype", "=", " ");
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, costAccount, "bookdate", appNum, null);
        // 单据变更的归集
        if (!CadEmptyUtils.isEmpty(collectParamMap)
                && collectParamMap.get("startDate") != null
                && collectParamMap.get("endDate") != null) {
            QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
            bookDateQf.and(collectTimeQFilter);
        }
        // Restricts the bills to those whose cost object points to one of the given
        // production-order entries; the clause is AND-ed into the bookdate filter.
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            QFilter sourceBillQf = new QFilter("entryentity.costobject.probill", "in", mftOrderEntryIds);
            bookDateQf.and(sourceBillQf);
        }
        logger.info("查询已存在的单据条件：{},{}.{}.{},{}", orgQf, costObjectQf, bookDateQf, voucherTypeQf, appnumQf);
        return QueryServiceHelper.queryDataSet(
                "factnedoutputbill",
                "cad_factnedoutputbill",
                "id,sourcebillentry sourcebillentryid,nsrcauditdate",
                new QFilter[]{orgQf, costObjectQf, bookDateQf, appnumQf, voucherTypeQf}, null);
    }

    /**
     * 将有多条生成数据的分录按id和分录id进行分组
     *
     * @param sourceBillIds 归集单id
     * @param existBillNos  现有归集单单号
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(List<Long> sourceBillIds, Set<String> existBillNos,
                                                                 Set<String> srcFields) {
        // Loads existing bills by id and indexes them by "sourcebill-sourcebillentry", the same
        // key generateMaterialCompletion builds from a source line. Example: sourcebill 1001 with
        // entry 7 gives "1001-7".
        Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(1024);
        if (CadEmptyUtils.isEmpty(sourceBillIds)) {
            return idEntryIdCompleteMap;
        }
        // Caller fields are merged with the fixed ones through a set, so a field requested twice
        // appears only once in the select list.
        Set<String> selectFieldSet = new HashSet<>(10);
        if (srcFields != null) {
            selectFieldSet.addAll(srcFields);
        }
        Set<String> fields = Sets.newHashSet("id", "billno", "org", "costcenter", "material", "sourcebill",
                "sourcebillentry", "srcauditdate", "nsrcauditdate",
                "auditor", "auditdate", "appnum", "entryentity.costobject",
                "entryentity.plannedoutput");
        selectFieldSet.addAll(fields);
        String selectFields = String.join(",", selectFieldSet);
        DynamicObject[] completionList = BusinessDataServiceHelper.load("cad_factnedoutputbill", selectFields,
                new QFilter[]{new QFilter("id", "in", sourceBillIds)});
        if (CadEmptyUtils.isEmpty(completionList)) {
            return idEntryIdCompleteMap;
        }
        for (DynamicObject complet : completionList) {
            // existBillNos is an output parameter: it receives the bill number of every loaded
            // bill, including bills that get no map entry below.
            if (existBillNos != null) {
                existBillNos.add(complet.getString("billno"));
            }
            // Bills with no source bill id are not indexed. Two bills with the same key leave only
            // the later one in the map.
            if (!CadEmptyUtils.isEmpty(complet.getLong("sourcebill"))) {
                idEntryIdCompleteMap.put(complet.getLong("sourcebill") + "-" + complet.get("sourcebillentry"),
                        complet);
            }
        }

        return idEntryIdCompleteMap;
    }

    /**
     * 将有多条生成数据的分录按归集类型进行分组
     *
     * @param existsCompletionIds
     * @return
     */
    @Deprecated
    protected Map<String, List<DynamicObject>> getTypeSourceBillsCompletionMap(List<Long> existsCompletionIds) {
        // Groups fully loaded bills by completetype. It returns an empty map for an empty id list,
        // but null when ids were given and nothing loaded.
        Map<String, List<DynamicObject>> typeSourceBills = Maps.newHashMapWithExpectedSize(512);
        if (!CadEmptyUtils.isEmpty(existsCompletionIds)) {
            // 按id加载归集单
            DynamicObject[] completionList = BusinessDataServiceHelper.load(existsCompletionIds.toArray(), EntityMetadataCache.getDataEntityType("cad_factnedoutputbill"));
            if (CadEmptyUtils.isEmpty(completionList)) {
                return null;
            }
            for (DynamicObject dynamicObject : completionList) {
                typeSourceBills.computeIfAbsent(dynamicObject.getString("completetype"), key -> new ArrayList<>()).add(dynamicObject);
            }
        }
        return typeSourceBills;
    }

    /**
     * 获取存在的成本核算对象(以生产订单分录为key)
     *
     * @param accountOrg
     * @param costCenters
     * @return 返回存在的核算对象,key为生产订单分录id，value为成本核算对象
     */
    protected Map<Long, DynamicObject> getExistCostObjectByFactnedBills(Long accountOrg, List<Long> costCenters,
                                                                        DynamicObject[] sourceBills) {
        // Maps production-order entry id to the audited cost object of the org that references it.
        // Entry ids are gathered from manuentryid on every source-bill entry; if several cost
        // objects share a probill, the last row read wins.
        Map<Long, DynamicObject> costObjectMap = new HashMap<>(200);
        Set<Long> manuEntryIds = new HashSet<>(200);

        for (DynamicObject sourceBill : sourceBills) {
            DynamicObjectCollection billentry = sourceBill.getDynamicObjectCollection("billentry");
            billentry.forEach(entry -> manuEntryIds.add(entry.getLong("manuentryid")));
        }
        logger.info("完工产量归集-完工入/退库单对应的工单分录id：{}", manuEntryIds);
        QFilter orgFilter = new QFilter("org", "=", accountOrg);
        QFilter srcBillIdFilter = new QFilter("probill", "in", manuEntryIds);
        QFilter statusFilter = new QFilter("billstatus", "in", "C");

        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject",
                "id,costcenter,probill,bomversion,auxpty",
                new QFilter[]{orgFilter, srcBillIdFilter, statusFilter});

        for (DynamicObject costObject : costObjects) {
            costObjectMap.put(costObject.getLong("probill"), costObject);
        }
        return costObjectMap;
    }

    /**
     * 根据来源单据的物料、公司、成本中心获取已审核的成本核算对象
     *
     * @param org         公司
     * @param costCenters 当前成本中心适用的核算对象
     * @return
     */
    protected Map<String, DynamicObject> getCostObjectMapBySrcMaterial(Long org, List<Long> costCenters, DynamicObject[] srcBills, Boolean isFP) {
        // Indexes the audited cost objects of the org and cost centers whose material is among the
        // source lines' master materials. The key is org@costcenter@material@bomversion@auxpty.
        // Example: org 1, center 2, material 3 with bom version 0 and auxpty 0 gives "1@2@3@0@0".
        // When isFP is true, "@" and the production number are appended.
        Map<String, DynamicObject> costObjectMap = new HashMap<>();
        Set<Long> materialId = new HashSet<>(1000);
        for (DynamicObject srcBill : srcBills) {
            DynamicObjectCollection billentry = srcBill.getDynamicObjectCollection("billentry");
            billentry.forEach(p -> materialId.add(p.getLong("material.masterid.masterid")));
        }
        // No material on any source line: the empty map is returned without querying.
        if (CadEmptyUtils.isEmpty(materialId)) {
            logger.info("获取成本核算对象-物料集合大小：{}", materialId.size());
            return costObjectMap;
        }
        QFilter qfMat = new QFilter("material", "in", materialId.toArray());
        QFilter qfOrg = new QFilter("org", "=", org);
        QFilter qfCostenters = new QFilter("costcenter", "in", costCenters);
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");

        DynamicObjectCollection dyCostObject = QueryServiceHelper.query("cad_costobject",
                "id,srcbillnumber,producenum,srcbillrow,org,costcenter,material,bomversion,auxpty,producttype",
                new QFilter[]{qfMat, qfOrg, qfCostenters, qfBillStatus});
        for (DynamicObject cost : dyCostObject) {
            String key = cost.getLong("org") + "@" + cost.getLong("costcenter") + "@" + cost.getLong("material") + "@"
                    + cost.getLong("bomversion") + "@" + cost.getLong("auxpty");
            if (isFP) {
                // 需要拼上生产编号
                key += "@" + cost.getString("producenum");
            }
            costObjectMap.put(key, cost);
        }
        return costObjectMap;
    }

    /**
     * 获取计划产量，最新的单据
     *
     * @param methodCostObjectIds
     * @param appNum
     * @return
     */
    protected DynamicObject[] getMethodPlanned(Set<Long> methodCostObjectIds, String appNum) {
        // Loads audited planned-output bills for the cost objects of one app, newest audit date
        // first, so the first bill met for a cost object is its latest plan.
        QFilter costObjectQf = new QFilter("costobject", "in", methodCostObjectIds);
        QFilter billStatus = new QFilter("billstatus", "=", "C");
        QFilter appNumQf = new QFilter("appnum", "=", appNum);
        return BusinessDataServiceHelper.load("cad_plannedoutputbill",
                "id,costobject,material,qty,wipqty,totalinqty,auditdate", new QFilter[]{costObjectQf, billStatus, appNumQf}, "auditdate desc");
    }

    /**
     * Turns the cost centers into the work centers, business orgs and admin orgs mapped to them
     * within this org's import date scope, then builds one OR filter over the source-bill fields
     * for the given entity.
     */
    protected QFilter getCostCenterSourceQf(Long acctOrg, List<Long> costCenters, String entityName, String appNum) {
        List<Map<String, Date>> importScopeDate = getCompletionContext().getOrgImportScopeDate().get(acctOrg);
        List<Long> workCenter = CostCenterHelper.getWorkCenter(costCenters,
                importScopeDate,
                getCompletionContext().getCollectReport());
        List<Long> dataId = CostCenterHelper.getBosOrgs(costCenters,
                importScopeDate,
                getCompletionContext().getCollectReport());
        List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(costCenters,
                importScopeDate,
                getCompletionContext().getCollectReport());
        return getWcOrOrgOrAoQFByWay(workCenter, dataId, adminOrgIds, entityName);
    }


    /**
     * Which field each kind of source stands for depends on the entity. Manufacturing in-bills
     * filter by entry work center, production org and department. Product in-bills filter by
     * business org and department. Outsourcing completion in-bills filter by entry work center,
     * request org and department. Each present list adds one OR-ed condition; with every list
     * empty, or for any other entity, the result is null.
     */
    protected QFilter getWcOrOrgOrAoQFByWay(List<Long> workCenter,
                                            List<Long> dataId,
                                            List<Long> adminOrgIds,
                                            String entityName) {
        QFilter wcOrOrgOrAoQF = null;
        if ("im_mdc_mftmanuinbill".equals(entityName)) {
            if (!CadEmptyUtils.isEmpty(workCenter)) {
                wcOrOrgOrAoQF = new QFilter("billentry.workcenterid", "in", workCenter);
            }
            if (!CollectionUtils.isEmpty(dataId)) {
                if (wcOrOrgOrAoQF == null) {
                    wcOrOrgOrAoQF = new QFilter("productionorg", "in", dataId.toArray());
                } else {
                    wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("productionorg", "in", dataId.toArray()));
                }
            }
            if (!CollectionUtils.isEmpty(adminOrgIds)) {
                //判断是否有分录字段
                Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys(entityName, "billentry");
                if (wcOrOrgOrAoQF == null) {
                    if (billentrySet.contains("producedept")) {
                        wcOrOrgOrAoQF = new QFilter("billentry.producedept", "in", adminOrgIds);
                        wcOrOrgOrAoQF.or("bizdept", "in", adminOrgIds);
                    } else {
                        wcOrOrgOrAoQF = new QFilter("bizdept", "in", adminOrgIds);
                    }
                } else {
                    if (billentrySet.contains("producedept")) {
                        wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("billentry.producedept", "in", adminOrgIds));
                    }
                    wcOrOrgOrAoQF.or("bizdept", "in", adminOrgIds);
                }
            }
            return wcOrOrgOrAoQF;
        } else if ("im_productinbill".equals(entityName)) {
            if (CollectionUtils.isNotEmpty(dataId)) {
                wcOrOrgOrAoQF = new QFilter("bizorg", "in", dataId.toArray());
            }
            if (!CollectionUtils.isEmpty(adminOrgIds)) {
                if (wcOrOrgOrAoQF == null) {
                    wcOrOrgOrAoQF = new QFilter("bizdept", "in", adminOrgIds);
                } else {
                    wcOrOrgOrAoQF.or(new QFilter("bizdept", "in", adminOrgIds));
                }
            }
            return wcOrOrgOrAoQF;
        } else {
            // Entities other than the three named ones fall through with a null filter.
            if ("im_mdc_omcmplinbill".equals(entityName)) {
                if (!CadEmptyUtils.isEmpty(workCenter)) {
                    wcOrOrgOrAoQF = new QFilter("billentry.workcenter", "in", workCenter);
                }
                if (!CollectionUtils.isEmpty(dataId)) {
                    if (wcOrOrgOrAoQF == null) {
                        wcOrOrgOrAoQF = new QFilter("billentry.entryreqorg", "in", dataId.toArray());
                    } else {
                        wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("billentry.entryreqorg", "in", dataId.toArray()));
                    }
                }
                if (!CollectionUtils.isEmpty(adminOrgIds)) {
                    if (wcOrOrgOrAoQF == null) {
                        wcOrOrgOrAoQF = new QFilter("billentry.producedept", "in", adminOrgIds);
                    } else {
                        wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("billentry.producedept", "in", adminOrgIds));
                    }
                }
            }
        }
        return wcOrOrgOrAoQF;
    }

    /**
     * 获取单据对应的成本中心来源映射，key为来源数据id@来源类型
     *
     * @param bill
     * @param costCenters
     * @param importScopeDate
     * @return
     */
    protected Map<String, List<DynamicObject>> getCenterByBill(String entityName, DynamicObject[] bill,
                                                               List<Long> costCenters, List<Map<String, Date>> importScopeDate) {
        // Collects the org, work-center and admin-org ids that the source bills point to. It then
        // reads the cost-center source mappings of the enabled cost centers in the list that have
        // org duty 4 and are valid in the import window. The result is keyed by
        // "sourcedata@sourcetype", for example "501@bos_org", with one list per key because
        // several centers can map the same source.
        Map<String, List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(16);
        Set<Long> org1 = new HashSet<>();
        Set<Long> workCenters = new HashSet<>();
        Set<Long> adminOrgs = new HashSet<>();
        //判断是否有分录字段
        Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys(entityName, "billentry");
        if ("im_mdc_mftmanuinbill".equals(entityName)) {
            for (DynamicObject manu : bill) {
                if (manu.getLong("productionorg.id") != 0) {
                    org1.add(manu.getLong("productionorg.id"));
                }
                DynamicObjectCollection billentrys = manu.getDynamicObjectCollection("billentry");
                for (DynamicObject billentry : billentrys) {
                    DynamicObject workcenter = billentry.getDynamicObject("workcenterid");
                    if (workcenter != null) {
                        workCenters.add(billentry.getLong("workcenterid.id"));
                    }
                }
                // When the entity has an entry department, each entry adds its department, or the
                // header business department when the entry's is empty.
                if (billentrySet.contains("producedept")) {
                    for (DynamicObject billentry : billentrys) {
                        if (!CadEmptyUtils.isEmpty(billentry.getLong("producedept.id"))) {
                            adminOrgs.add(billentry.getLong("producedept.id"));
                        } else {
                            DynamicObject bizDept = manu.getDynamicObject("bizdept");
                            if (bizDept != null) {
                                adminOrgs.add(bizDept.getLong("id"));
                            }
                        }
                    }
                } else {
                    DynamicObject bizDept = manu.getDynamicObject("bizdept");
                    if (bizDept != null) {
                        adminOrgs.add(bizDept.getLong("id"));
                    }
                }
            }
        }
        if ("im_productinbill".equals(entityName)) {
            for (DynamicObject manu : bill) {
                DynamicObject manuOrg = manu.getDynamicObject("bizorg");
                if (manuOrg != null) {
                    org1.add(manu.getLong("bizorg.id"));
                }
                DynamicObject bizdept = manu.getDynamicObject("bizdept");
                if (bizdept != null) {
                    adminOrgs.add(manu.getDynamicObject("bizdept").getLong("id"));
                }
            }
        }
        if ("im_mdc_omcmplinbill".equals(entityName)) {
            for (DynamicObject manu : bill) {
                DynamicObjectCollection billentrys = manu.getDynamicObjectCollection("billentry");
                for (DynamicObject billentry : billentrys) {
                    if (!CadEmptyUtils.isEmpty(billentry.getLong("entryreqorg.id"))) {
                        org1.add(billentry.getLong("entryreqorg.id"));
                    }
                    if (!CadEmptyUtils.isEmpty(billentry.getLong("producedept.id"))) {
                        adminOrgs.add(billentry.getLong("producedept.id"));
                    }
                    if (!CadEmptyUtils.isEmpty(billentry.getDynamicObject("workcenter"))) {
                        workCenters.add(billentry.getLong("workcenter.id"));
                    }
                }
            }
        }
        // Nothing on the bills points to a source, so no mapping can match and the empty map is
        // returned without a query.
        if (CadEmptyUtils.isEmpty(org1) && CadEmptyUtils.isEmpty(workCenters) && CadEmptyUtils.isEmpty(adminOrgs)) {
            return costCenterSourceDataListMap;
        }
        // The three kinds of source are OR-ed, and each pairs the ids with its source type so that
        // an org id never matches a work center with the same number.
        QFilter qfDataId = new QFilter("entryentity.sourcedata", "in", org1.toArray());
        qfDataId.and("entryentity.sourcetype", "=", "bos_org");
        if (CollectionUtils.isNotEmpty(workCenters)) {
            QFilter qfWorkCenter = new QFilter("entryentity.sourcedata", "in", workCenters.toArray());
            qfWorkCenter.and("entryentity.sourcetype", "=", "mpdm_workcentre");
            qfDataId.or(qfWorkCenter);
        }
        if (CollectionUtils.isNotEmpty(adminOrgs)) {
            QFilter qfAdminOrg = new QFilter("entryentity.sourcedata", "in", adminOrgs.toArray());
            qfAdminOrg.and("entryentity.sourcetype", "=", "bos_adminorg");
            qfDataId.or(qfAdminOrg);
        }
        QFilter ccFilter = new QFilter("costcenter", "in", costCenters);
        QFilter enableFilter = new QFilter("costcenter.enable", "=", true);
        QFilter qfOrgduty = new QFilter("costcenter.orgduty", "=", 4L);
        // Mappings are only read when an import window is given; with no window the empty map is
        // returned.
        if (!CadEmptyUtils.isEmpty(importScopeDate)){
            Date startDate = importScopeDate.get(0).get("start");
            Date endDate = importScopeDate.get(0).get("end");
            // A mapping is kept when its validity overlaps the window: it starts before the window
            // ends and expires after the window starts. Example: a mapping valid from day 10 to
            // day 20 overlaps a window from day 15 to day 25.
            QFilter dateFilter = new QFilter("effectdate", "<", endDate).and(new QFilter("expdate", ">", startDate));
            // A second window, when present, is OR-ed in, so a mapping valid in either window
            // qualifies.
            if (importScopeDate.size() > 1) {
                Date nextStartDate = importScopeDate.get(1).get("start");
                Date nextEndDate = importScopeDate.get(1).get("end");
                QFilter nextDateFilter = new QFilter("effectdate", "<", nextEndDate).and(new QFilter("expdate", ">", nextStartDate));
                dateFilter = dateFilter.or(nextDateFilter);
            }
            DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
                    "costcenter as id,costcenter.accountorg orgid,effectdate,expdate,entryentity,entryentity.sourcetype,entryentity.sourcedata",
                    new QFilter[]{qfDataId, ccFilter, enableFilter, qfOrgduty, dateFilter});
            if (CadEmptyUtils.isEmpty(centerSourceMap)) {
                return costCenterSourceDataListMap;
            }
            for (DynamicObject sourceMap : centerSourceMap) {
                String mapKey = sourceMap.getLong("entryentity.sourcedata") + "@" + sourceMap.getString("entryentity.sourcetype");
                costCenterSourceDataListMap.computeIfAbsent(mapKey, s -> new ArrayList<>()).add(sourceMap);
            }
        }
        return costCenterSourceDataListMap;
    }

    /**
     * 将辅助属性中不影响价格的去掉得到实际参加成本核算的辅助属性id
     *
     * @param mat
     * @param sourceBill
     * @return
     */
    protected Long getEffectCostAuxpty(DynamicObject mat, DynamicObject sourceBill) {
        // Drops, from the line's auxiliary-property JSON, the keys of properties the material
        // marks as not affecting price. It writes the reduced JSON back into the same auxpty
        // object and returns its id. No auxpty, or no non-price properties, gives 0.
        Set<Long> auxptyIdSet = new HashSet<>(16);
        DynamicObject auxpty = (DynamicObject) sourceBill.get("auxpty");
        if (auxpty == null) {
            return 0L;
        }
        //找到属性不参加核算的字段
        DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject price : isaffectprices) {
            Long auxptyId = price.getLong("auxpty.id");
            if (!price.getBoolean("isaffectprice")) {
                auxptyIdSet.add(auxptyId);
            }
        }
        if (CadEmptyUtils.isEmpty(auxptyIdSet)) {
            return 0L;
        }
        // The second property of the auxpty object is read as its JSON text; its keys are the
        // flex-field names loaded below. Example: {"A":1,"B":2}, where B is a non-price flex
        // field, becomes {"A":1}.
        String auxStr = (String) auxpty.get(1);
        JSONObject auxptyJsonObject = (JSONObject) JSON.parse(auxStr);
        DynamicObject[] auxproperty = BusinessDataServiceHelper.load("bd_auxproperty", "flexfield",
                new QFilter[]{new QFilter("id", "in", auxptyIdSet)});
        for (DynamicObject aux : auxproperty) {
            auxptyJsonObject.remove(aux.getString("flexfield"));
        }
        String jsonString = auxptyJsonObject.toJSONString();
        // The auxpty object of the source line is changed in place, so later readers of this line
        // see the reduced value too.
        auxpty.set("value", jsonString);
        return auxpty.getLong("id");
    }

    /**
     * 删除无对应源单的数据
     * 同时处理关联的完工正负差、资源吸收和变更记录
     *
     * @param idEntryIdCompleteMap 源单与数据实体对应关系
     */
    protected int deleteFactnedBillForNoSrource(Map<String, DynamicObject> idEntryIdCompleteMap) {
        // Removes completion bills whose source no longer matches. For the sca app their
        // finish-difference bills are handled first. The resource-absorption helper then processes
        // all the ids, and the ids it returns are counted as deleted. An empty map returns 0 and
        // touches nothing.
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)) {
            return 0;
        }

        Collection<DynamicObject> completeCollection = idEntryIdCompleteMap.values();
        if ("sca".equals(getCompletionContext().getCompletionArgs().getAppNum())) {
            clearFinishDiffBill(completeCollection);
        }
        // Re-keys the bills by id; two map entries holding the same bill id would make toMap
        // throw.
        Map<Long, DynamicObject> idCompleteCollectMap = completeCollection.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));
        Set<Long> delResourceIds = ResourceAbsorbHelper.delOrRevertEntity(idCompleteCollectMap.keySet(), "cad_factnedoutputbill", getCompletionContext().getCompletionArgs().getAppNum(), Sets.newHashSet("completeqty"), Sets.newHashSet("qty"));
        for (Long delResourceId : delResourceIds) {
            idCompleteCollectMap.remove(delResourceId);
        }

        // The bills left after removing the returned ids are added to the context's deleted-bill
        // list, and their source bills' change records are cleared.
        Collection<DynamicObject> delDynamicObjs = idCompleteCollectMap.values();
        getCompletionContext().setDelNum(getCompletionContext().getDelNum() + delResourceIds.size());
        getCompletionContext().getDelFactnedBills().addAll(delDynamicObjs);

        Set<Long> deleteSrcData = new HashSet<>(10);
        delDynamicObjs.forEach(p -> deleteSrcData.add(p.getLong("sourcebill")));
        // 将变更记录也删除
        delChangeRecord(deleteSrcData);
        return delResourceIds.size();
    }

    /**
     * Clears the finish-difference bills linked to the given completion bills. Bills without a
     * voucher number are deleted, along with their unvouchered cost-difference allocation bills. A
     * bill whose voucher exists, or whose allocation bill is vouchered, gets a negated reversal
     * copy instead, and the original is renamed.
     */
    private void clearFinishDiffBill(Collection<DynamicObject> dataEntities) {
        Set<Long> sourceBillIds = new HashSet<>(dataEntities.size());
        Set<String> dateStrSet = new HashSet<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            sourceBillIds.add(dataEntity.getLong("id"));
            // Book months are kept as yyyy-MM text so the allocation-bill search can cover every
            // month involved.
            dateStrSet.add(DateUtils.formatDate(dataEntity.getDate("bookdate"), "yyyy-MM"));
        }
        if (sourceBillIds.isEmpty()) {
            return;
        }
        Set<Long> finishBillIds = new HashSet<>(10);
        List<Long> needRevertBillIds = new ArrayList<>(10);
        // 查询关联的完工正负差
        QFilter filter = new QFilter("sourcebill", "in", sourceBillIds);
        DataSet finishDiffDs = QueryServiceHelper.queryDataSet("fact-absoub", "sca_finishdiffbill", "id,vouchernum", filter.toArray(), null);
        for (Row row : finishDiffDs) {
            String vouchernum = row.getString("vouchernum");
            Long id = row.getLong("id");
            // A finish-difference bill without a voucher number can simply be deleted; one with a
            // voucher must be reversed.
            if (CadEmptyUtils.isEmpty(vouchernum)) {
                finishBillIds.add(id);
            } else {
                needRevertBillIds.add(id);
            }
        }
        if (finishBillIds.isEmpty() && needRevertBillIds.isEmpty()) {
            return;
        }
        // 查询关联的差异分配单
        List<Long> stdBillIds = new ArrayList<>(10);
        // The range runs from the first day of the earliest month up to the first day of the month
        // after the latest one, which is why the upper bound uses "<".
        Date[] bookdateStartAndEnd = getDateStartAndEndDate(dateStrSet);
        QFilter srcBillQf = new QFilter("entryentity.srcbillid", "in", finishBillIds);
        srcBillQf.and("bookdate", ">=", bookdateStartAndEnd[0]);
        srcBillQf.and("bookdate", "<", bookdateStartAndEnd[1]);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("SaveFinishDiffAction.delExitsDiffData_1",
                "cal_stdcostdiffbill", "id,entryentity.srcbillid srcbillid,isvoucher",
                new QFilter[]{srcBillQf}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                Long srcBillId = row.getLong("srcbillid");
                String isvoucher = row.getString("isvoucher");
                // An allocation bill with isvoucher "1" makes its source finish-difference bill a
                // reversal case, and it is taken out of the delete set. Any other allocation bill
                // is unaudited and deleted.
                if ("1".equals(isvoucher)) {
                    // 待红冲
                    finishBillIds.remove(srcBillId);
                    needRevertBillIds.add(srcBillId);
                } else {
                    stdBillIds.add(id);
                }
            }
        }
        // 删除未生成凭证的完工正负差
        if (!finishBillIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_finishdiffbill"), finishBillIds.toArray());
        }
        // 调用差异分配单反审核和删除
        if (!stdBillIds.isEmpty()) {
            OperateOption opr = OperateOption.create();
            opr.setVariableValue("diffAlloc", "true");
            // The allocation bills are taken out of audited state, with the diffAlloc variable set
            // on the operation, before they are deleted.
            OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill", stdBillIds.toArray(), opr);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"), stdBillIds.toArray());
        }
        if (needRevertBillIds.isEmpty()) {
            return;
        }
        // 生成红冲数据
        DynamicObject[] revertEntities = BusinessDataServiceHelper.load(needRevertBillIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("sca_finishdiffbill"));
        // One four-character code per call tags both halves of each pair. Example: "FD001" gets a
        // reversal "FD001-ab12-cx", and the original is renamed "FD001-ab12-pz".
        String randomCode = UUIDUtils.getUUIDN(4);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        List<DynamicObject> resources = new ArrayList<>(revertEntities.length);
        for (DynamicObject revertEntity : revertEntities) {
            // Each reversal starts as a clone of the original under a fresh id, with current user
            // and time as creator, modifier and auditor, the difference amount negated and a blank
            // voucher number.
            DynamicObject entity = (DynamicObject) cloneUtils.clone(revertEntity);
            entity.set("id", ID.genLongId());
            entity.set("billno", entity.getString("billno").concat("-").concat(randomCode).concat("-").concat("cx"));
            entity.set("createtime", TimeServiceHelper.now());
            entity.set("creator", RequestContext.get().getCurrUserId());
            entity.set("modifytime", TimeServiceHelper.now());
            entity.set("modifier", RequestContext.get().getCurrUserId());
            entity.set("auditor", RequestContext.get().getCurrUserId());
            entity.set("auditdate", TimeServiceHelper.now());
            entity.set("diffamount", entity.getBigDecimal("diffamount").negate());
            entity.set("vouchernum", " ");
            DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                BigDecimal current = dynamicObject.getBigDecimal("amount");
                // Only non-zero entry amounts are negated; zero amounts are left as they are.
                if (current.compareTo(BigDecimal.ZERO) != 0) {
                    dynamicObject.set("amount", dynamicObject.getBigDecimal("amount").negate());
                }
            }
            resources.add(entity);
        }
        // The reversal bills are passed to the calculation helper with the job's cost account
        // before they are saved.
        ScaCalcDiffSendCalHelper.finishDiffSendCal(getCompletionContext().getCompletionArgs().getCostAccountId(), resources);
        SaveServiceHelper.save(resources.toArray(new DynamicObject[0]));
        // 原单编号追加后缀
        for (DynamicObject resource : revertEntities) {
            resource.set("billno", resource.getString("billno").concat("-").concat(randomCode).concat("-").concat("pz"));
        }
        // The originals are saved again so they carry the "-pz" suffix matching their reversals.
        SaveServiceHelper.save(revertEntities);
    }

    /**
     * Returns the first day of the earliest month and the first day of the month after the latest
     * month in the set. Text that does not parse is logged and skipped; if no entry parses, both
     * dates are null.
     */
    private Date[] getDateStartAndEndDate(Set<String> dateStrSet) {
        Date startDate = null;
        Date endDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        for (String dateStr : dateStrSet) {
            try {
                Date date = sdf.parse(dateStr);
                if (startDate == null || startDate.after(date)) {
                    startDate = date;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(Calendar.MONTH, 1);
                Date eDate = cal.getTime();
                // An end date already at or after this month's end is kept, so the latest end
                // survives whatever order the set is iterated in.
                if (endDate != null && !endDate.before(eDate)) {
                    continue;
                }
                endDate = eDate;
            } catch (ParseException e) {
                logger.info("转换错误：{}", dateStr);
            }
        }
        return new Date[]{startDate, endDate};
    }

    /**
     * 按照通用类型组合
     *
     * @param typeSourceBillsMap
     * @param ranges
     * @return
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(Map<String, List<DynamicObject>> typeSourceBillsMap,
                                                                 List<String> ranges) {
        // Merges the existing bills of the listed range types and indexes them by
        // "sourcebill-sourcebillentry". A range absent from the map is skipped, and on duplicate
        // keys the bill met later replaces the earlier one. ranges must not be null.
        Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(1024);
        if (CadEmptyUtils.isEmpty(typeSourceBillsMap)) {
            return idEntryIdCompleteMap;
        }
        List<DynamicObject> sourceBills = new ArrayList<>(200);
        for (String range : ranges) {
            if (typeSourceBillsMap.get(range) == null) {
                continue;
            }
            sourceBills.addAll(typeSourceBillsMap.get(range));
        }
        if (CadEmptyUtils.isEmpty(sourceBills)) {
            return idEntryIdCompleteMap;
        }
        idEntryIdCompleteMap = sourceBills.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("sourcebill") + "-" + dynamicObject.get("sourcebillentry"),
                dynamicObject -> dynamicObject, (oldData, newData) -> newData));
        return idEntryIdCompleteMap;
    }

    /**
     * 保存完工产量归集
     *
     * @param factnedBills
     * @return
     */
    protected int save(List<DynamicObject> factnedBills, CollectReport report) {
        // Saves the bills through the save operation with the app as current business app, and
        // returns how many were saved. Each failed bill is logged against its source line; if the
        // source line already has a completion bill, its book date is logged as well. The context
        // and report are then marked as having errors.
        if (CollectionUtils.isEmpty(factnedBills)) {
            return 0;
        }
        // 待保存单据的编号
        List<String> billNos = factnedBills.stream().map( dynamicObject1 -> dynamicObject1.getString("billno")).collect(Collectors.toList());
        logger.info("完工产量归集-引入的归集单编号：{}", JSON.toJSONString(billNos));
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", report.getAppNum());
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_factnedoutputbill", factnedBills.toArray(new DynamicObject[0]), operateOption);
        // The success count comes from the saved primary keys, so a partly failed batch still
        // reports the bills that did save.
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            ValidateResultCollection validateResult = operateResult.getValidateResult();
            HashSet<Integer> errorDataIndexs = validateResult.getErrorDataIndexs();
            Map<Long, DynamicObject> entryIdErrorDynamicMap = new HashMap<>(16);
            for (Integer errorDataIndex : errorDataIndexs) {
                // Error indexes refer to positions in the array passed to the operation, which has
                // the same order as factnedBills.
                DynamicObject errorDynamic = factnedBills.get(errorDataIndex);
                String billno = errorDynamic.getString("billno");
                Object srcBillTypeObj = errorDynamic.get("srcbilltype");
                String srcbilltype = "";
                if (srcBillTypeObj instanceof DynamicObject) {
                    srcbilltype = ((DynamicObject) srcBillTypeObj).getString("number");
                } else {
                    srcbilltype = srcBillTypeObj.toString();
                }
                if (!kd.bos.dataentity.utils.StringUtils.isEmpty(billno)) {
                    // Splits the generated number at its last two dashes. Example: "IN001-3-A"
                    // gives source number "IN001" and sequence "3", logged under "IN001@3@type".
                    // Only one character after the dash is taken as the sequence.
                    int i = billno.lastIndexOf("-");
                    if (i != -1) {
                        String srcBillNo = billno.substring(0, i);
                        if (srcBillNo.lastIndexOf("-") != -1) {
                            int index = srcBillNo.lastIndexOf("-");
                            srcBillNo = srcBillNo.substring(0, srcBillNo.lastIndexOf("-"));
                            String seq = billno.substring(index + 1, index + 2);
                            getCompletionContext().logErrorMsg(srcBillNo.concat("@").concat(seq).concat("@").concat(srcbilltype), ResManager.loadKDString("生成完工产量归集失败。", "AbstractCompletionAction_41", "macc-cad-mservice"));
                        }
                    }
                }
                long billEntryId = errorDynamic.getLong("sourcebillentry");
                if (!CadEmptyUtils.isEmpty(billEntryId)) {
                    entryIdErrorDynamicMap.put(billEntryId, errorDynamic);
                }
            }
            // For failed bills with a source entry, the store is checked for another completion
            // bill of the same entry in this cost account (or none) and app. Such a match means
            // the source was already collected.
            if (!entryIdErrorDynamicMap.isEmpty()) {
                Set<Long> entryIds = entryIdErrorDynamicMap.keySet();
                QFilter entryIdQf = new QFilter("sourcebillentry", "in", entryIds);
                entryIdQf.and("collcostaccount", "in", new Long[]{report.getCostAccount(), 0L});
                QFilter appNumQf = new QFilter("appnum", "=", report.getAppNum());
                DynamicObjectCollection exists = QueryServiceHelper.query("cad_factnedoutputbill", "bookdate,sourcebillentry", new QFilter[]{entryIdQf, appNumQf});
                if (exists != null && !exists.isEmpty()) {
                    for (DynamicObject exist : exists) {
                        long sourceBillEntry = exist.getLong("sourcebillentry");
                        DynamicObject dynamicObject = entryIdErrorDynamicMap.get(sourceBillEntry);
                        String billNo = dynamicObject.getString("billno");
                        // This path instead strips a six-character tail, then splits at the last
                        // dash. Example: "IN001-3-abcde" becomes "IN001-3", then source "IN001"
                        // and sequence "3".
                        if (!CadEmptyUtils.isEmpty(billNo) && billNo.length() > 6) {
                            billNo = billNo.substring(0, billNo.length() - 6);
                            int splitIndex = billNo.lastIndexOf("-");
                            String sourceBillNo = billNo.substring(0, splitIndex);
                            String seq = billNo.substring(splitIndex + 1);
                            String srcBillType = dynamicObject.getString("srcbilltype");
                            Date bizDate = exist.getDate("bookdate");
                            String bizDateStr = "";
                            if (bizDate != null) {
                                bizDateStr = DateUtils.formatDate(bizDate, "yyyy-MM-dd");
                            }
                            getCompletionContext().logErrorMsg(sourceBillNo.concat("@").concat(seq).concat("@").concat(srcBillType), String.format(ResManager.loadKDString("源单已正常归集，记账日期“%s”。", "AbstractCompletionAction_39", "macc-cad-mservice"), bizDateStr));
                        }
                    }
                }
            }
            logger.error("保存失败。" + errorInfo);
            // Marks the context as having validation errors and flags the report, so the job and
            // its report both show the failure.
            getCompletionContext().setValidate(true);
            report.setError(true);
            report.logTip(ResManager.loadKDString("数据保存发现异常。", "AbstractCompletionAction_40", "macc-cad-mservice"), errorInfo);
        }
        return successQty;
    }

    /**
     * 刷新进度条
     *
     * @param opContent   操作内容
     * @param nowComplete 当前执行的步骤
     * @param total       总步骤数
     * @param isAddNum    是否累计进度
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        // Updates the stored progress for the job's progress id and then recomputes the report's
        // percentage. With isAddNum true, nowComplete is added to the stored count; otherwise it
        // replaces it. When no progress record exists for the id, nothing changes.
        CompletionContext completionContext = getCompletionContext();
        String progressId = completionContext.getCompletionArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // A total rejected by the emptiness check leaves the stored total unchanged.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        // 设置单位为步
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractCompletionAction_16", "macc-cad-mservice"));
        paramDto.setDurationTimes(0);
        // 如果为-1表示执行完毕
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        // 保存进度参数
        ProgressHelper.setProgressParam(progressId, paramDto);
        // 设置进度
        setReportPressAndDur(progressId);
    }

    /**
     * Writes the current percentage and, when the report has a collect start time, the elapsed
     * whole seconds into the report row. The update runs in its own new transaction.
     */
    private void setReportPressAndDur(String progressId) {
        int progress = getProgress(progressId);
        Long id = getCompletionContext().getCollectReport().getId();
        String duration = "";
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_colreport", "coldate", qFilter.toArray());
        if (dynamicObject != null) {
            Date coldate = dynamicObject.getDate("coldate");
            if (coldate != null) {
                // Elapsed seconds are truncated, but a positive time under one second counts as 1.
                // Example: 0.4 s is written as 1 and 2.7 s as 2.
                double time = (System.currentTimeMillis() - coldate.getTime()) / 1000.0;
                if (0 < time && time < 1) {
                    time = 1;
                }
                duration = String.valueOf((int) time);
            }
        }
        try (TXHandle handle = TX.requiresNew()) {
            DB.execute(DBRoute.of("cal"), "update t_cad_colreport set fprogress=" + progress + (duration.isEmpty() ? "" : ",fduration=" + duration) + " where fid =" + id);
        }
    }

    /**
     * 计算进度百分比
     *
     * @return
     */
    public int getProgress(String progressId) {
        // Percentage of complete over total, truncated and capped at 100. Example: 3 of 7 gives
        // 42. With no progress id, no record, or a total or complete the emptiness check rejects,
        // the result is 0.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(progressId)) {
            return 0;
        }
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return 0;
        }
        if (!CadEmptyUtils.isEmpty(paramDto.getTotal()) && !CadEmptyUtils.isEmpty(paramDto.getComplete())) {
            int process = (int) ((double) paramDto.getComplete() / (double) paramDto.getTotal() * 100);
            if (process > 100) {
                process = 100;
            }
            return process;
        }
        return 0;
    }

    /**
     * Assigns each bill the product group that currently contains its material. Groups are looked
     * up for the org of the first bill, enabled, audited, of group type 2 and valid now. When a
     * material is in several groups, the last row read decides. Bills whose material has no group
     * are left unchanged.
     */
    protected void setGradeProdGroup(Set<Long> materialSet, List<DynamicObject> factnedBill) {
        Map<Long, Long> mateGroupMap = new HashMap<>(16);
        if (factnedBill.size() > 0) {

            QFilter filter = new QFilter("enable", "=", "1");
            DynamicObject fact = factnedBill.get(0);
            Long orgId = 0L;
            // The org may be held as a loaded object or as a bare id, depending on how the bill
            // was built.
            if (fact.get("org") instanceof DynamicObject) {
                orgId = fact.getLong("org.id");
            } else {
                orgId = fact.getLong("org");
            }
            filter.and("org", "=", orgId);
            filter.and("status", "=", "C");
            filter.and("grouptype", "=", "2");
            filter.and("entryentity.material", "in", materialSet);
            filter.and("effectdate", "<=", TimeServiceHelper.now());
            filter.and("expdate", ">", TimeServiceHelper.now());
            DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query("cad_productintogroup", "id,entryentity.material material", new QFilter[]{filter});
            for (DynamicObject dynamicObject : dynamicObjects) {
                mateGroupMap.put(dynamicObject.getLong("material"), dynamicObject.getLong("id"));
            }
            if (!mateGroupMap.isEmpty()) {
                for (DynamicObject dynamicObject : factnedBill) {
                    long material = dynamicObject.getLong("material");
                    Long groupId = mateGroupMap.get(material);
                    if (groupId != null) {
                        dynamicObject.set("gradeprodgroup", groupId);
                    }
                }
            }
        }
    }

    /**
     * 生成单据
     *
     * @param org1
     * @param costAccountId
     * @param costCenters
     * @param srcAndTargetBillsMap      源单与数据实体对应关系
     * @param collConfigRuleMappingMap
     * @param existBillNos
     * @return
     */
    protected List<DynamicObject> generateMaterialCompletion(Long org1, Long costAccountId, List<Long> costCenters,
                                                             Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                             Map<String, Map<String, DynamicObject>> existCostObjectMap,
                                                             TreeMap<String, String> collConfigRuleMappingMap,
                                                             Map<String, String> configMappingMap,
                                                             Map<String, DynamicObject> idEntryIdCompleteMap,
                                                             Map<Long, String> outSourcePrice,
                                                             Set<String> existBillNos,
                                                             String sourceEntity,
                                                             String appNum) {
        // Turns source/target pairs of one source entity into completion bills. A pair is skipped
        // when it is a duplicate, unchanged, or has no cost record, cost center or cost object.
        // Changed existing bills are queued for deletion, cost objects missing key columns are
        // noted, and the shared context counters and bill list are updated. For sca, bills go
        // straight into the context list after their cost entries are rebuilt; for other apps they
        // are returned and also appended to the context list at the end.
        List<DynamicObject> factnedBill = new ArrayList<>();
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            logger.info("核算组织{}，找不到源单，归集结束", org1);
            return factnedBill;
        }
        // Assist flags for mapped materials, used to build each line's cost-object key when the
        // target has no cost object yet.
        Map<Long, Boolean> materialMap = getMaterialMap(org1, costAccountId, srcAndTargetBillsMap, collConfigRuleMappingMap);
        Map<String, DynamicObject> changeFactMap = new HashMap<>(16);
        // Fills changeFactMap with the existing bills whose source was audited again since they
        // were collected.
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap.keySet().toArray(new DynamicObject[0]), changeFactMap, appNum);
        // Cost records per source entry id; a source line with no record is rejected below.
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getCostRecordMap(costAccountId, srcAndTargetBillsMap.keySet().toArray(new DynamicObject[0]));

        int updNum = 0, addNum = 0;
        // 获取已生成完工单
        List<DynamicObject> factnedBills = getCompletionContext().getFactnedBills();
        // 将待保存的归集单的编号合并
        Set<String> willSaveBillNoSet = factnedBills.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
        // 已匹配到成本对象的物料
        Set<Long> materialSet = new HashSet<>(200);
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        Map<Long, Boolean> outSourceMaterialMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> orgCostaccountMap = Maps.newHashMapWithExpectedSize(10);

        Map<String, DynamicObject> needDelDynMap = new HashMap<>(10);
        Map<Long, Tuple2<String, String>> costobjectKeyColMap = new HashMap<>(10);
        Set<Long> keycolfieldUpdateSet = new HashSet<>(10);

        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject sourceBill = srcAndTargetBills.getKey();
            DynamicObject targetBill = srcAndTargetBills.getValue();
            // The map may hold lines of other source entities; only the entity this call handles
            // is processed.
            if (!sourceEntity.equals(sourceBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的完工产量归集单据。", "AbstractCompletionAction_30", "macc-cad-mservice"), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                continue;
            }
            // 源单id，用于是否存在判断
            String sourceId = sourceBill.getString("id") + "-" + sourceBill.getString("entryId");
            // 是否需要改数据
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            // 已存在且不需要改数据，记录提示信息，进行下一个源单的改变
            if (existsIds.contains(sourceId) && !isNeedChangeData) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AbstractCompletionAction_20", "macc-cad-mservice"), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在完工产量归集单据，且没有数据变化，该单导入结束。", "AbstractCompletionAction_31", "macc-cad-mservice"), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                logger.info("源单{}已引入且没有变更。", sourceBill.getString("billno"));
                // 从已存在的归集单中移除
                idEntryIdCompleteMap.remove(sourceId);
                continue;
            }

            // 本次源单号+后缀，用于判断本次是否已重复引入
            String billNo = targetBill.getString("billno");
            if (willSaveBillNoSet.contains(billNo)) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AbstractCompletionAction_20", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的完工产量归集单，该单导入结束。", "AbstractCompletionAction_32", "macc-cad-mservice"), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                logger.info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！", sourceBill.getString("billno"), sourceBill.getString("entryseq"));
                continue;
            }

            // 历史源单号+后缀，用于判断是否与历史数据重复
            if (!existsIds.contains(sourceId) && existBillNos.contains(sourceBill.getString("billno") + "-" + sourceBill.getString("entryseq"))) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AbstractCompletionAction_20", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的完工产量归集单，该单导入结束。", "AbstractCompletionAction_32", "macc-cad-mservice"), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在相同编号的计划产量归集单，该单引入结束！", sourceBill.getString("billno"), sourceBill.getString("entryseq"));
                continue;
            }

            // 通过并且本次的单号不重复，判断是否已对应入库单生成了核算成本记录
            List<DynamicObject> costSyncInfos = costSyncInfoMap.get(sourceBill.getLong("entryId"));
            if (CollectionUtils.isEmpty(costSyncInfos)) {
                getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有生成成本核算记录。", "AbstractCompletionAction_33", "macc-cad-mservice"), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                logger.info("从生产入库单引入，未获取到核算成本记录。当前生成完工产量归集单结束,源单分录id{}", sourceBill.getLong("entryId"));
                continue;
            }

            // 校验成本中心
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "AbstractCompletionAction_34", "macc-cad-mservice"), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                continue;
            } else if (!costCenters.contains(costCenterId)) {
                continue;
            }

            DynamicObject costObject = null;
            // 先匹配单据中已存在的成本对象
            if (targetBill.containsProperty("costobject")
                    && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity"))
                    && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");
            } else {
                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(sourceBill, collConfigRuleMappingMap, materialMap, false);
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(org1).concat(String.valueOf(costCenterId)));
                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
            }
            if (costObject == null) {
                if ("sca".equals(appNum)) {
                    getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。", "AbstractCompletionAction_35", "macc-cad-mservice"), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                } else {
                    getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。", "AbstractCompletionAction_36", "macc-cad-mservice"), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                }
                continue;
            }

            // A cost object missing its calculation key column or key field is recorded for key
            // generation after the loop, using the first cost record's dimension and no-update
            // fields. Only a missing key field puts it in the update set as well.
            Long keycol = costObject.getLong("calckeycol");
            String keycolfield = costObject.getString("keycolfield");
            if (CadEmptyUtils.isEmpty(keycol) || kd.bos.util.StringUtils.isEmpty(keycolfield)) {
                // 成本对象缺少计算键列时记录待生成
                if (kd.bos.util.StringUtils.isEmpty(keycolfield)) {
                    keycolfieldUpdateSet.add(costObject.getLong("id"));
                }
                costobjectKeyColMap.putIfAbsent(costObject.getLong("id"), new Tuple2<>(costSyncInfos.get(0).getString("caldimension"),
                        costSyncInfos.get(0).getString("noupdatecalfields")));
            }
            // A changed line replaces its old bill: the old one leaves the existing map and is
            // queued for deletion after the loop. Both branches count the line as added.
            if (isNeedChangeData) {
                DynamicObject factned = idEntryIdCompleteMap.remove(sourceId);
                if (factned != null) {
                    needDelDynMap.put(sourceId, factned);
                }
                addNum++;
            } else {
                addNum++;
            }

            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            DynamicObject newEntity = null;
            // A target with no entry gets one, and the first entry always carries the cost object.
            if (CadEmptyUtils.isEmpty(entryentity)) {
                newEntity = entryentity.addNew();
            } else {
                newEntity = entryentity.get(0);
            }
            newEntity.set("costobject", costObject.getLong("id"));
            // 如果有成本对象的话，那么设置委外的相关信息
            outSourceMaterialMap.put(costObject.getLong("material.id"), costObject.getBoolean("isoutsource"));
            // 从成本对象带出版本、辅助属性等
            targetBill.set("version", costObject.getLong("bomversion"));
            targetBill.set("auxpty", costObject.getLong("auxpty"));
            targetBill.set("configuredcode", costObject.getLong("configuredcode"));
            targetBill.set("tracknumber", costObject.getLong("tracknumber"));
            targetBill.set("project", costObject.getLong("projectnumber"));
            targetBill.set("lot", costObject.getString("lot"));
            // 设置引入建立后默认已审核
            targetBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("auditdate", TimeServiceHelper.now());

            materialSet.add(targetBill.getLong("material"));

            // 如果是存货核算直接生成成本记录
            if ("sca".equals(appNum)) {
                // 归集数量为空或为零的分录默认取完工数量
                DynamicObjectCollection entryEntity = targetBill.getDynamicObjectCollection("entryentity");
                BigDecimal completeqty = targetBill.getBigDecimal("completeqty");
                for (DynamicObject entry : entryEntity) {
                    long materialId = costObject.getLong("material");
                    boolean isOutSource = costObject.getBoolean("isoutsource");
                    outSourceMaterialMap.put(materialId, isOutSource);
                    // For sca, entries with a null or zero quantity take the bill's completed
                    // quantity, and entries with a quantity keep it.
                    if (entry.get("qty") != null && entry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) != 0) {
                        continue;
                    }
                    entry.set("qty", completeqty);
                }
                // 根据成本记录重新生成成本分录
                DynamicObjectCollection entryCostEntity = targetBill.getDynamicObjectCollection("entrycost");
                // Cost entries are rebuilt from the cost records each time, so a re-collected bill
                // does not keep stale rows.
                entryCostEntity.clear();
                ImportInitCostHelper.createEntryCost(targetBill, costSyncInfos, outSourcePrice, outSourceMaterialMap, orgCostaccountMap);
                DynamicObjectCollection entrycost = targetBill.getDynamicObjectCollection("entrycost");
                // Without cost entries the sca bill is not queued; it was already counted and any
                // old bill queued for deletion before this check.
                if (CadEmptyUtils.isEmpty(entrycost)) {
                    getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”未找到源单对应的物料成本信息。", "AbstractCompletionAction_37", "macc-cad-mservice"), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                    logger.info("未找到源单对应的物料成本信息，创建entrycost失败，引入失败，源单:{}", sourceBill.getString("billno"));
                    continue;
                }
                factnedBills.add(targetBill);
            } else {
                factnedBill.add(targetBill);
            }
        }
        // 删除改变的源单关联的单据
        if (!needDelDynMap.isEmpty()) {
            deleteFactnedBillForNoSrource(needDelDynMap);
        }
        if ("aca".equals(appNum) && !materialSet.isEmpty()) {
            setGradeProdGroup(materialSet, factnedBill);
        }
        // 更新成本对象的计算键列
        CalcKeycolHelper.costobjectGenKeyCol(org1, costAccountId, appNum, costobjectKeyColMap, keycolfieldUpdateSet);

        // Counters add to what earlier calls recorded in the shared context.
        getCompletionContext().setAddNum(getCompletionContext().getAddNum() + addNum);
        getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + updNum);
        getCompletionContext().getFactnedBills().addAll(factnedBill);
        return factnedBill;
    }

    /**
     * 处理已引入的单据
     *
     * @param idEntryIdCompleteMap
     * @param sourceBill
     * @param changeFactMap
     * @param appNum
     * @return
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap, DynamicObject[] sourceBill,
                                 Map<String, DynamicObject> changeFactMap, String appNum) {
        // Marks an existing bill as changed when its stored source audit date and the source
        // bill's current audit date are both present and differ. If either is missing, the bill
        // counts as unchanged. Source lines are matched by header id, so all entries of one source
        // bill share one date.
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap) || CadEmptyUtils.isEmpty(sourceBill)) {
            return;
        }
        Map<Long, Date> dateMap = new HashMap<>(16);
        for (DynamicObject manu : sourceBill) {
            dateMap.put(manu.getLong("id"), manu.getDate("auditdate"));
        }
        for (Map.Entry<String, DynamicObject> idEntryIdComplete : idEntryIdCompleteMap.entrySet()) {
            String factKey = idEntryIdComplete.getKey();
            DynamicObject fact = idEntryIdComplete.getValue();
            if (fact == null) {
                continue;
            }
            Long srcBillId = fact.getLong("sourcebill");
            // 如果原来的审核日期为空，就不用引入该数据了
            Date nsrcAuditDate = fact.getDate("nsrcauditdate");
            if (nsrcAuditDate != null && dateMap.get(srcBillId) != null && nsrcAuditDate.compareTo(dateMap.get(srcBillId)) != 0) {
                changeFactMap.put(factKey, fact);
            }
        }
    }

    /**
     * 删除归集单
     *
     * @param deleteIds
     */
    protected void deleteFactned(Set<Long> deleteIds) {
        // Deletes completion bills by id through the delete service, with no related bills or
        // change records handled.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_factnedoutputbill"), deleteIds.toArray(new Long[]{}));
    }

    /**
     * 删除业务状态不为B的数据变更记录
     *
     * @param srcBillIds
     */
    protected void delChangeRecord(Set<Long> srcBillIds) {
        // Deletes the change records of the given source bills, except those with business status
        // B.
        QFilter filter = new QFilter("sourcebill", "in", srcBillIds);
        filter.and("bizstatus", "!=", "B");
        DeleteServiceHelper.delete("sca_costchangerecord", new QFilter[]{filter});
    }

    /**
     * 构建资源吸收单
     *
     * @param factned
     * @param entryentity
     * @param costaccount
     */
    protected DynamicObject buildResourceAbsorbBill(DynamicObject factned, DynamicObjectCollection entryentity, Long costaccount,
                                                    Set<OutSourcePrice> outSourcePrices) {
        // 核算政策币别、金额精度
        DynamicObject costAccountDO = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.calpolicy.currency currency,entry.calpolicy.currency.amtprecision amtprecision,entry.currentperiod currentperiod",
                new QFilter("entry.costaccount", "=", costaccount).toArray());
        // Builds an audited resource-absorption bill from a completion bill. It has one entry for
        // each outsourcing price that is valid on the source audit date. It returns null when the
        // cost account has no control entry, and a bill with no entries when no price is valid.
        if (costAccountDO == null) {
            return null;
        }
        DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
        resourceAbsorb.set("billno", factned.getString("billno"));
        resourceAbsorb.set("org", getCompletionContext().getCompletionArgs().getAcctOrgId());
        resourceAbsorb.set("costaccount", costaccount);
        resourceAbsorb.set("costcenter", factned.getLong("costcenter.id"));
        // The period comes from the bill's book date in this cost account.
        resourceAbsorb.set("period", PeriodHelper.getPeriodByDate(factned.getDate("bookdate"), costaccount).getLong("id"));
        resourceAbsorb.set("currency", costAccountDO.getLong("currency"));
        resourceAbsorb.set("sourcetype", "F");
        resourceAbsorb.set("outputbillno", factned.getString("billno"));
        resourceAbsorb.set("businessdate", factned.getDate("bizdate"));
        resourceAbsorb.set("bookdate", factned.getDate("bookdate"));
        resourceAbsorb.set("costobject", getDyLong(entryentity.get(0).get("costobject")));
        resourceAbsorb.set("sourcebill", factned.getLong("id"));
        resourceAbsorb.set("sourcebillentry", 0L);
        resourceAbsorb.set("material", getDyLong(factned.get("material")));
        resourceAbsorb.set("auxpty", getDyLong(factned.get("auxpty")));
        resourceAbsorb.set("creator", RequestContext.get().getCurrUserId());
        resourceAbsorb.set("modifier", RequestContext.get().getCurrUserId());
        resourceAbsorb.set("auditor", RequestContext.get().getCurrUserId());
        resourceAbsorb.set("createtime", TimeServiceHelper.now());
        resourceAbsorb.set("modifytime", TimeServiceHelper.now());
        resourceAbsorb.set("auditdate", TimeServiceHelper.now());
        resourceAbsorb.set("billstatus", "C");
        Date srcAuditDate = factned.getDate("srcauditdate");
        DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");
        for (OutSourcePrice materialPrice : outSourcePrices) {
            // 源单审核日期在价格有效期内
            if (srcAuditDate.getTime() >= materialPrice.getEffectDate().getTime()
                    && srcAuditDate.getTime() < materialPrice.getExpDate().getTime()) {
                BigDecimal qty = factned.getBigDecimal("completeqty");
                BigDecimal unitPrice = materialPrice.getPrice();
                int amtprecision = costAccountDO.getInt("amtprecision");
                // Amount is price times completed quantity, rounded half up to the currency's
                // amount precision. Example: 1.005 × 3 = 3.015, which becomes 3.02 at precision 2.
                BigDecimal amount = unitPrice.multiply(qty).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
                long element = materialPrice.getElement();
                long subElement = materialPrice.getSubElement();
                // The header key column is rewritten for each matching price, so the last valid
                // price decides it.
                resourceAbsorb.set("keycol", materialPrice.getKeycol());
                resourceAbsorb.set("keycolid", materialPrice.getKeycolid());
                DynamicObject raEntry = entryEntity.addNew();
                raEntry.set("element", element);
                raEntry.set("subelement", subElement);
                raEntry.set("qty", qty);
                raEntry.set("unitprice", unitPrice);
                raEntry.set("amount", amount);
                raEntry.set("baseunit", getDyLong(factned.get("baseunit")));
            }
        }
        return resourceAbsorb;
    }

    /**
     * A loaded object gives its id; anything else is cast to Long, so a null stays null.
     */
    private Long getDyLong(Object obj) {
        Long id;
        if (obj instanceof DynamicObject) {
            id = ((DynamicObject) obj).getLong("id");
        } else {
            id = (Long) obj;
        }
        return id;
    }

    /**
     * 获取dynamic中的id
     *
     * @param dyn
     * @return
     */
    protected Long getDynamicId(Object dyn) {
        // Accepts a bare Long or a loaded object and gives 0 for anything else, null included.
        if (dyn instanceof Long) {
            return (Long) dyn;
        }
        if (dyn instanceof DynamicObject) {
            return ((DynamicObject) dyn).getLong("id");
        }
        return 0L;
    }

    /**
     * 获取物料辅助信息，归集配置映射了物料时处理
     *
     * @param acctOrg
     * @param costAccountId
     * @param srcAndTargetBillsMap        源单与转化后单据明细
     * @param collConfigRuleMappingMap
     * @return
     */
    protected Map<Long, Boolean> getMaterialMap(Long acctOrg, Long costAccountId, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                TreeMap<String, String> collConfigRuleMappingMap) {
        // Reads the material id from the source field that the collection config maps to material,
        // but only for targets still lacking a cost object. These ids feed the assist-info lookup.
        // Without a material mapping no id is read and the helper is called with an empty set.
        Set<Long> materialIds = new HashSet<>(10);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBillDyn = srcAndTargetBills.getKey();
            DynamicObject targetBillDyn = srcAndTargetBills.getValue();
            // 单据已有核算对象，或者映射规则为空，或者物料映射为空，不处理
            if ((targetBillDyn.containsProperty("costobject")
                    && !CadEmptyUtils.isEmpty(targetBillDyn.getDynamicObjectCollection("entryentity"))
                    && targetBillDyn.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null)
                    || collConfigRuleMappingMap == null || !collConfigRuleMappingMap.containsKey("material")
                    || CadEmptyUtils.isEmpty(collConfigRuleMappingMap.get("material"))) {
                continue;
            }
            String material1Field = collConfigRuleMappingMap.get("material");
            // 归集配置的物料映射字段对应的物料id
            Long materialId = Long.parseLong(srcBillDyn.get(material1Field).toString());
            materialIds.add(materialId);
        }
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg, costAccountId);
        return materialMap;
    }


}
