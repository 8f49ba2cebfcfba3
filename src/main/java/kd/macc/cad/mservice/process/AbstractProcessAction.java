/*
 * Base for workshop process-structure collection actions: execute runs the subclass's doExecute
 * only while the shared ProcessContext says to continue, so setContext must be called before
 * execute. The protected helpers do the work that actions share. They query existing
 * cad_processstructure bills by organisation, cost account and config, or by order entry ids. They
 * key loaded bills into maps by order entry and process plan, or by source bill and entry, and
 * flag records whose source audit date has changed. They also save bills and push step counts to
 * the progress record named in the context's arguments.
 */
package kd.macc.cad.mservice.process;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 车间工序单抽象执行动作
 */
public abstract class AbstractProcessAction implements IProcessAction {

    /**
     * 执行动作
     */
    protected abstract void doExecute();

    private Log logger = LogFactory.getLog(AbstractProcessAction.class);

    /**
     * Shared with the other actions of a run; it stays null until setContext, so execute throws a
     * NullPointerException if called first.
     */
    private ProcessContext processContext;

    @Override
    public void execute() {
        // An action sharing this context can stop every action that runs after it by clearing this
        // flag.
        if (processContext.isContinueExecute()) {
            doExecute();
        }
    }

    @Override
    public void setContext(ProcessContext processContext) {
        this.processContext = processContext;
    }


    public ProcessContext getProcessContext() {
        return processContext;
    }

    /**
     * Matches app number, cost account and accounting org through the cbentry entry. If
     * allCollconfigIds is non-null, even an empty set, it excludes bills whose collconfig is in it
     * and ignores srcBillType and configId. If it is null, it restricts to srcBillType and, when
     * configId is not empty, to that config. manuOrg narrows the result further only when it is
     * not empty. Returns id and auditdate.
     */
    protected DataSet getExistsProcessBill(Long org, Long costAccount, Long manuOrg, String srcBillType, String appNum, long configId, Set<Long> allCollconfigIds) {
        QFilter filter = new QFilter("appnum", QCP.equals, appNum);//根据appNum过滤
        filter.and(new QFilter("cbentry.costaccount", QCP.equals, costAccount));
        filter.and(new QFilter("cbentry.org", QCP.equals, org));
        if (allCollconfigIds != null) {
            filter.and(new QFilter("collconfig", "not in", allCollconfigIds));//排除指定配置的工序单
        } else {
            filter.and(new QFilter("srcbilltype", QCP.equals, srcBillType));
            if (!CadEmptyUtils.isEmpty(configId)) {
                filter.and(new QFilter("collconfig", QCP.equals, configId));
            }
        }
        if (!CadEmptyUtils.isEmpty(manuOrg)) {
            filter.and(new QFilter("manuorg", QCP.equals, manuOrg));
        }
        logger.info("查询已存在的单据条件：{}", filter);

        return QueryServiceHelper.queryDataSet("fprocessstructure", "cad_processstructure", "id,auditdate", new QFilter[]{filter}, null);
    }

    /**
     * @param org 核算组织
     * @param manuOrg       生产组织
     * @param mftOrderEntryIds 不为空时只按生产订单分录id查询
     * @param srcBillType   来源单据类型
     * @param configId      归集配置Id
     * @param allCollconfigIds 传入null只查当前配置下的工序单,否则查指定配置以外的工序单
     * @return id,auditdate
     */
    protected DataSet getExistsProcessBill(Long org, Long costAccount, Long manuOrg,List<Long> mftOrderEntryIds, String srcBillType, String appNum, long configId, Set<Long> allCollconfigIds) {
        // A non-empty entry id list replaces the other conditions but the config: org, cost
        // account, app, bill type and manufacturing org are not applied.
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds)){
            // A null or empty list falls back to the org-based query with the same arguments.
            return getExistsProcessBill(org,costAccount,manuOrg,srcBillType,appNum,configId,allCollconfigIds);
        }
        QFilter filter = new QFilter("mftorderentryid", QCP.in, mftOrderEntryIds);
        if (!CadEmptyUtils.isEmpty(configId)) {
            filter.and(new QFilter("collconfig", QCP.equals, configId));
        }
        logger.info("查询已存在的单据条件：{}", filter);
        return QueryServiceHelper.queryDataSet("fprocessstructure", "cad_processstructure", "id,auditdate", new QFilter[]{filter}, null);
    }

    /**
     * 以生产订单分录id + 工序计划分组已存在的车间工序结构单
     *
     * @param srcFields    额外查询的字段, 如cbentry.costobject,...
     * @param existBillNos 已存在的单据编号
     * @param sourceBillIds  车间工序结构单id集合
     * @return key: 生产订单分录id - 工序计划， value：车间工序结构单
     */
    protected Map<String, DynamicObject> groupEntryIdProcessMap(List<Long> sourceBillIds, Set<String> existBillNos, Set<String> srcFields) {
        // Keys have the form "<mftorderentryid>-<processplan>", e.g. entry 1001 with plan 55 gives
        // "1001-55"; a null or empty id list returns this empty map without querying.
        Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(1024);
        if (CadEmptyUtils.isEmpty(sourceBillIds)) {
            return idEntryIdCompleteMap;
        }

        // 查询列字段
        Set<String> selectFieldSet = new HashSet<>(10);
        if (srcFields != null) {
            selectFieldSet.addAll(srcFields);
        }
        // These base fields are always loaded in addition to any srcFields; the set drops
        // duplicates, so passing billno again adds nothing.
        Set<String> fields = Sets.newHashSet("id","billno","mftorderentryid", "org", "processplan", "srcauditdate", "nsrcauditdate", "auditor", "auditdate", "appnum", "cbentry.costobject");
        selectFieldSet.addAll(fields);
        String selectFields = String.join(",", selectFieldSet);

        DynamicObject[] completionList = BusinessDataServiceHelper.load("cad_processstructure", selectFields, new QFilter[]{new QFilter("id", QCP.in, sourceBillIds)});
        if (CadEmptyUtils.isEmpty(completionList)) {
            return idEntryIdCompleteMap;
        }

        for (DynamicObject complet : completionList) {
            // Every loaded bill number is recorded, including bills skipped below for having no
            // process plan.
            if (existBillNos != null) {
                existBillNos.add(complet.getString("billno"));
            }
            // Without a process plan no key can be formed, so the bill stays out of the map.
            if(CadEmptyUtils.isEmpty(complet.getLong("processplan"))){
                continue;
            }
            // Two bills with the same order entry and process plan collapse to one, and the bill
            // loaded later wins.
            idEntryIdCompleteMap.put(complet.getLong("mftorderentryid") + "-" + complet.get("processplan"), complet);
        }

        return idEntryIdCompleteMap;
    }

    /**
     * 获取按完工类型分组的数据
     * @return 完工类型-单据集合
     */
    @Deprecated
    protected Map<String, List<DynamicObject>> getTypeSourceBillsCompletionMap(List<Long> existsCompletionIds) {

        Map<String, List<DynamicObject>> typeSourceBills = Maps.newHashMapWithExpectedSize(512);

        // Groups cad_factnedoutputbill records by their completetype value.
        if (!CadEmptyUtils.isEmpty(existsCompletionIds)) {
            DynamicObject[] completionList = BusinessDataServiceHelper.load(existsCompletionIds.toArray(), EntityMetadataCache.getDataEntityType("cad_factnedoutputbill"));
            if (CadEmptyUtils.isEmpty(completionList)) {
                // Returns null rather than an empty map when ids were given but nothing loaded,
                // while a null or empty id list returns the empty map below.
                return null;
            }
            for (DynamicObject dynamicObject : completionList) {
                typeSourceBills
                        .computeIfAbsent(dynamicObject.getString("completetype"), key -> new ArrayList<>())
                        .add(dynamicObject);
            }
        }


        return typeSourceBills;
    }

    /**
     * 标准来源单据 + 单据体 合并一组数据
     *
     * @param typeSourceBillsMap 分组数据
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(Map<String, List<DynamicObject>> typeSourceBillsMap, List<String> ranges ) {

        Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(1024);

        if (CadEmptyUtils.isEmpty(typeSourceBillsMap)) {
            return idEntryIdCompleteMap;
        }

        List<DynamicObject> sourceBills = new ArrayList<>(200);

        // Merges the lists for the completion types named in ranges, in ranges order, and skips
        // types absent from the map; ranges must be non-null once the map is non-empty.
        for (String range : ranges) {
            if (typeSourceBillsMap.get(range) == null) {
                continue;
            }
            sourceBills.addAll(typeSourceBillsMap.get(range));
        }

        if (CadEmptyUtils.isEmpty(sourceBills)) {
            return idEntryIdCompleteMap;
        }

        // The key is "<sourcebill>-<sourcebillentry>"; on a duplicate key the merge function keeps
        // the newer value, so a bill from a later range replaces an earlier one for the same
        // source entry.
        idEntryIdCompleteMap = sourceBills.stream().collect(Collectors.toMap(
                dynamicObject -> dynamicObject.getLong("sourcebill") + "-" + dynamicObject.get("sourcebillentry"), dynamicObject -> dynamicObject, (oldData, newData) -> newData)
        );

        return idEntryIdCompleteMap;
    }

    /**
     * 保存
     */
    protected int save(List<DynamicObject> factnedBills) {

        // A null or empty list saves nothing and returns 0.
        if (CollectionUtils.isEmpty(factnedBills)) {
            return 0;
        }

        logger.info("车间工序结构单归集-入库");
        Object[] save = SaveServiceHelper.save(factnedBills.toArray(new DynamicObject[0]));

        // Returns how many objects SaveServiceHelper.save handed back, or 0 when that result is
        // empty.
        if (!CadEmptyUtils.isEmpty(save)) {
            return save.length;
        }
        return 0;
    }

    /**
     * Updates the progress record whose id comes from the context's ProcessArgs, and returns
     * without change when no record exists for that id.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        ProcessContext processContext = getProcessContext();
        String progressId = processContext.getProcessArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null){
            return;
        }
        paramDto.setOpContent(opContent);
        // With isAddNum the count accumulates, e.g. stored 3 plus nowComplete 2 saves 5; otherwise
        // nowComplete replaces it.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // An empty total keeps the stored one.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractProcessAction_0", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);

        // nowComplete为-1时进度置满
        if (nowComplete == -1) {
            // Runs after the total is written, so -1 fills the bar up to the new total when one
            // was passed.
            paramDto.setComplete(paramDto.getTotal());
        }

        ProgressHelper.setProgressParam(progressId, paramDto);
    }

    /**
     * 找出来源单据审核日期已变化的记录
     * @param idEntryIdCompleteMap 已存在的记录
     * @param sourceBill           来源单据
     * @param changeFactMap        审核日期已变化的记录
     * @param appNum               业务标识
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap, DynamicObject[] sourceBill, Map<String,DynamicObject> changeFactMap, String appNum) {
        // If either input is empty, changeFactMap is left untouched.
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap) || CadEmptyUtils.isEmpty(sourceBill)) {
            return;
        }
        Map<Long, Date> dateMap = new HashMap<>(16);
        // Holds the audit date per source bill id; a repeated id keeps the date of the last bill.
        for (DynamicObject manu : sourceBill) {
            dateMap.put(manu.getLong("id"), manu.getDate("auditdate"));
        }

        for (Map.Entry<String, DynamicObject> idEntryIdComplete : idEntryIdCompleteMap.entrySet()) {
            String factKey = idEntryIdComplete.getKey();
            DynamicObject fact = idEntryIdComplete.getValue();

            if(fact ==null) {
                continue;
            }

            Long srcBillId = fact.getLong("sourcebill");
            Date nsrcAuditDate = fact.getDate("nsrcauditdate");
            // A record is flagged only when both its nsrcauditdate and the source bill's current
            // audit date exist and differ, e.g. a stored date earlier than the current one; a
            // missing date on either side never flags.
            if(nsrcAuditDate!=null && dateMap.get(srcBillId)!=null
                    && nsrcAuditDate.compareTo(dateMap.get(srcBillId)) != 0) {
                changeFactMap.put(factKey, fact);
            }
        }

    }
}
