/*
 * Runs standard-cost roll-up calculation for sales-order calculation log records in
 * sca_salorderstdcalclog, and creates cost-update bills from those records afterwards. On the
 * calculation path, the log query feeds executeCalc. executeCalc groups logs by cost type and calc
 * date, splits them into chunks by configured code, and drops rows that fail tracking-number
 * settings or price-dimension checks. It then locks the remaining keycols in Redis and passes each
 * chunk to doBatchCalc, which fetches BOM structure strings, runs StandCostCalculateService and
 * writes statuses back to the logs. On the update path, execUpdate removes duplicate logs, builds
 * cad_costupdatenew bills through generateUpdateBill and createNewBill, saves them in chunks and
 * queues one CostUpdateTask per saved bill. The three batch fields are per-instance state that
 * initStdCalcBatch overwrites, so it has to run before executeCalc and getQFilter read them.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.helper.ProcessCostCalcHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.business.update.CostUpdateTask;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.StdCalculateHelper;
import kd.macc.cad.common.lock.RedisBatchLock;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.cad.mservice.api.StdCostService;

import net.sf.json.JSONObject;

/**
 * Carries no state between requests apart from the three batch fields, which keep whatever
 * initStdCalcBatch last loaded into them.
 */
public class StdCostServiceImpl implements StdCostService {

    private static final Log logger = LogFactory.getLog(StdCostServiceImpl.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class to pick the
     * localized message text.
     */
    private static final String MACC_CAD_MSERVICE = "macc-cad-mservice";

    /**
     * Row limit for the calc-log query and the partition size for calc batches. It defaults to 100
     * and is replaced by the cad_bgparam key stdCalcBatch_billCount.
     */
    private int STDCALCBATCH_BILLCOUNT = 100;
    /**
     * Limit on distinct configured codes per calc chunk. A new chunk starts once the current one
     * holds more than this many, so with the default of 50 a chunk can reach 51 codes.
     */
    private int STDCALCBATCH_CONFIGCODE = 50;
    /**
     * When true, doCalc refreshes the log transmit times, getQFilter requires a non-null
     * transmittime, and executeCalc uses one shared calc date instead of each log's audit time. It
     * is set from cad_bgparam key log_refreshTransmitTime equal to 1.
     */
    private Boolean SALORDERLOG_REFRESHTRANSMITTIME = false;

    /**
     * Scheduled calculation entry. It loads the batch parameters first because the refresh flag
     * and getQFilter depend on them. It then runs executeCalc in automatic mode, which has no
     * progress id and no 50-row cap, and returns the ids of the logs picked up, at most
     * STDCALCBATCH_BILLCOUNT of them.
     */
    @Override
    public List<Long> doCalc(Set<Long> orgs, Set<Long> manuOrgs){
        this.initStdCalcBatch();
        if (SALORDERLOG_REFRESHTRANSMITTIME){
            StdCalculateHelper.updateSalOrderLogTime(null, new ArrayList<>(orgs));
        }
        QFilter filter = this.getQFilter(orgs, manuOrgs);
        return this.executeCalc(filter, Boolean.TRUE, null);
    }

    /**
     * Scheduled update entry. When the local clock reads between 3:00 and 4:00 inclusive, the
     * update filter admits logs tried fewer than 10 times instead of fewer than 5. A parse failure
     * leaves isIn false and keeps the lower cap.
     */
    @Override
    public void doUpdate(Set<Long> orgs, Set<Long> manuOrgs) {
        boolean isIn = false;//当前时间是否处于3:00-4:00区间
        try{
            String strStartTime = "3:00";
            String strEndTime = "4:00";
            // Formatting the current time to HH:mm and parsing it back puts all three values on
            // the same base date, so only hour and minute are compared. For example, 03:30 lies
            // between 3:00 and 4:00.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String now = sdf.format(new Date());
            Date nowTime = sdf.parse(now);
            Date startTime = sdf.parse(strStartTime);
            Date endTime = sdf.parse(strEndTime);
            isIn = isEffectiveDate(nowTime, startTime, endTime);
        }catch (Exception ex){
            logger.error("时间解析失败",ex);
        }
        List<QFilter> filters = this.getQFilterForUpdate(orgs, manuOrgs, isIn);
        this.execUpdate(filters);
    }
    /**
     * 判断时间是否在区间
     */
    protected static boolean isEffectiveDate(Date nowTime, Date startTime, Date endTime) {
        // The endpoints are tested separately because Calendar.after and before are strict.
        // Without this check, exactly 03:00 or 04:00 would return false.
        if (nowTime.getTime() == startTime.getTime()
                || nowTime.getTime() == endTime.getTime()) {
            return true;
        }
        Calendar date = Calendar.getInstance();
        date.setTime(nowTime);

        Calendar begin = Calendar.getInstance();
        begin.setTime(startTime);

        Calendar end = Calendar.getInstance();
        end.setTime(endTime);

        return date.after(begin) && date.before(end);
    }

    /**
     * Manual update for chosen log ids. The filter carries no org, status or try-count conditions.
     * The returned map holds an "error" key only when a bill save reported failure.
     */
    @Override
    public Map<String, String> doUpdateForManu(List<Long> saleOrderLogIds) {
        QFilter filter = new QFilter("id","in",saleOrderLogIds);
        List<QFilter> filters = Lists.newArrayList();
        filters.add(filter);
        return this.execUpdate(filters);
    }

    /**
     * Manual calculation for the selected log ids, with progress published under progressId. In
     * this mode executeCalc throws if more than 50 logs match.
     */
    @Override
    public void doCalcForManu(List<Long> saleOrderLogIds, String progressId) {
        this.initStdCalcBatch();
        QFilter filter = new QFilter("id", "in", saleOrderLogIds);
        this.executeCalc(filter, Boolean.FALSE, progressId);
    }

    /**
     * Each filter is queried on its own, newest audit time first, and the results are
     * concatenated. Sales-order logs whose entry fails the org's tracking setting are marked F,
     * and logs without a target cost type are skipped. The rest are de-duplicated, grouped by
     * source and target cost type, turned into bills, saved, and dispatched as update tasks.
     */
    protected Map<String,String> execUpdate(List<QFilter> filter){
        Map<String,String> resultMsgMap = new HashMap<>(16);
        String select = "id,org,manuorg,costtype,targetcosttype,operationtype,material,configuredcode,tracknumber,project,wbs,salorderentryid,salorderaudittime,status,srcbill";
        DynamicObjectCollection stdCalcLogs = null;
        // The first result becomes the merge base, and later results are appended to it. If the
        // base is still null after the first query, a later result takes its place.
        for (int i = 0; i < filter.size(); i++) {
            DynamicObjectCollection calcLog = QueryServiceHelper.query("sca_salorderstdcalclog", select, new QFilter[]{filter.get(i)},
                "salorderaudittime desc");
            if (i == 0) {
                stdCalcLogs = calcLog;
            } else if(stdCalcLogs == null){
                stdCalcLogs = calcLog;
            }
            else {
                stdCalcLogs.addAll(calcLog);
            }
        }

        logger.info("自动执行标准成本更新，当前执行时间==>{}，获取此次查询范围 ==>{}，本次查询条数==>{}", TimeServiceHelper.now(), filter, stdCalcLogs == null ? 0 : stdCalcLogs.size());
        if (stdCalcLogs == null || stdCalcLogs.isEmpty()) {
            return resultMsgMap;
        }

        QFilter accountFilter = null;
        Map<String, List<DynamicObject>> groups = new HashMap<>(stdCalcLogs.size());

        // Maps each accounting org to the sales-order entry ids that pass that org's enabled
        // tracking-number setting. An org without such a setting has no key, so its sm_salorder
        // logs are rejected below.
        Map<Long, Set<Long>> orgOrderEntryIdMap = this.getOrgOrderEntryIdMap(DynamicObjectHelper.getIdList(stdCalcLogs, "org"), DynamicObjectHelper.getIdList(stdCalcLogs, "salorderentryid"));
        List<Long> notCalcSalOrderLogEntryIds = new ArrayList<>(16);

        Set<String> existsKey = Sets.newHashSet();
        for (DynamicObject stdCalcLog : stdCalcLogs){
            long org = stdCalcLog.getLong("org");
            long salOrderEntryId = stdCalcLog.getLong("salorderentryid");
            Set<Long> orderEntryIds = orgOrderEntryIdMap.get(org);
            // Logs from any other source bill skip the tracking-number rule entirely.
            if ("sm_salorder".equals(stdCalcLog.getString("srcbill")) && (CadEmptyUtils.isEmpty(orderEntryIds) || !orderEntryIds.contains(salOrderEntryId))){
                notCalcSalOrderLogEntryIds.add(salOrderEntryId);
                continue;
            }
            Long tarCostTypeId = stdCalcLog.getLong("targetcosttype");
            if (CadEmptyUtils.isEmpty(tarCostTypeId)){
                logger.info("目标成本类型不能为空。tarCostTypeId={}", stdCalcLog.getString("targetcosttype"));
                continue;
            }
            // Group key example: cost type 11 and target 22 give "11&22". The unique key then
            // appends material, configured code, tracking number, project and wbs.
            String key = String.join("&", stdCalcLog.getString("costtype"), stdCalcLog.getString("targetcosttype"));
            Long material = stdCalcLog.getLong("material");
            Long configuredcode = stdCalcLog.getLong("configuredcode");
            Long tracknumber = stdCalcLog.getLong("tracknumber");
            Long project = stdCalcLog.getLong("project");
            Long wbs = stdCalcLog.getLong("wbs");
            String uniqueKey = String.join("&",key,material.toString(),configuredcode.toString(),tracknumber.toString(),project.toString(),wbs.toString());

            // Set.add returns false for a repeated unique key. Because of the descending
            // audit-time sort, the newest log of each combination is the one grouped and added to
            // the account filter.
            if (existsKey.add(uniqueKey)){
                groups.computeIfAbsent(key, p -> new ArrayList<>()).add(stdCalcLog);

                // Each kept log contributes a clause calorg = org AND costtype = target. The first
                // clause becomes the base and later ones are OR-ed onto it. generateUpdateBill
                // uses the result to look up cost accounts.
                QFilter tempFilter = new QFilter("calorg", "=", stdCalcLog.getLong("org"));
                tempFilter.and("costtype", "=", stdCalcLog.getLong("targetcosttype"));
                if (accountFilter == null){
                    accountFilter = tempFilter;
                    continue;
                }

                accountFilter.or(tempFilter);
            }
        }

        // Sales-order entries rejected by the tracking rule get status F with an explanatory
        // message; the last argument is false here but true in executeCalc.
        if(!CadEmptyUtils.isEmpty(notCalcSalOrderLogEntryIds)){
            StdCalculateHelper.updateLogStatusInfo(notCalcSalOrderLogEntryIds,"F",ResManager.loadKDString("不满足跟踪号卷算规则。", "StdCostServiceImpl_1",MACC_CAD_MSERVICE,new Object[0]),false);
        }

        logger.info(String.format("跟踪号卷算需要更新的集合:%s", existsKey));
        if (CadEmptyUtils.isEmpty(groups)){
            logger.info("没有待更新的单据，本次自动更新结束。");
            return resultMsgMap;
        }

        // generateUpdateBill produces one unsaved bill per kept log.
        List<DynamicObject> updateBills = this.generateUpdateBill(groups, accountFilter);
        List<Object> updateBillIds = new ArrayList<>(10);
        // Bills are saved 1000 per operation, and successful ids are gathered across all chunks.
        // When more than one chunk fails, the "error" entry holds the message of the last failing
        // chunk.
        Lists.partition(updateBills, 1000).forEach(
                list -> {
                    OperationResult operationResult = OperationServiceHelper
                            .executeOperate("save", "cad_costupdatenew", list.toArray(new DynamicObject[0]), OperateOption.create());
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    if (!CadEmptyUtils.isEmpty(successPkIds)){
                        updateBillIds.addAll(successPkIds);
                    }
                    if (!operationResult.isSuccess()) {
                        String  errorInfo = OperationResultHelper.errorMsgHandle(operationResult);
                        resultMsgMap.put("error",errorInfo);
                    }
                }
        );

        // The saved bills are reloaded by id so the task parameters can read the source cost type
        // and the entry tracking numbers and configured codes.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", updateBillIds)
        };
        DynamicObject[] bills = BusinessDataServiceHelper.load("cad_costupdatenew", "id,srccosttype,targetcosttype,entryentity.tracknumber,entryentity.configuredcode", filters);
        int i = 0;
        for (DynamicObject bill : bills){
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(false);
            updateParam.setIsPurMat(false);
            updateParam.setSrcCostTypeId(bill.getLong("srccosttype.id"));
            updateParam.setUpdatBillIds(Lists.newArrayList(bill.getLong("id")));
            logger.info(String.format("更新申请单%s,跟踪号更新=true", bill.getLong("id")));
            // isTrackUpdate becomes true if any entry has a tracking number or configured code. In
            // that case the task runs as a tracking update, otherwise as a configuration update,
            // so exactly one of the two flags is true.
            Boolean isTrackUpdate = false;
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys){
                if (CadEmptyUtils.isEmpty(entry.getLong("tracknumber.id")) && CadEmptyUtils.isEmpty(entry.getLong("configuredcode.id"))){
                    continue;
                }
                isTrackUpdate = true;
            }

            if (Boolean.FALSE.equals(isTrackUpdate)){
                updateParam.setIsConfigUpdate(true);
            }
            else {
                updateParam.setIsConfigUpdate(false);
            }
            updateParam.setIsTrackUpdate(isTrackUpdate);
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            // A bill whose task cannot be submitted is logged, and the loop continues with the
            // next bill.
            try {
                MaccThreadHelper.execute(updateTask, MaccTaskType.CAD_COSTUPDATE);
            } catch (Exception ex) {
                logger.error(ex);
            }
        }

        return resultMsgMap;
    }

    /**
     * Builds one cad_costupdatenew bill per grouped log. It loads tracking-number settings for
     * every org involved and resolves cost accounts per org and cost type from currently active
     * cal_bd_costtypeorg rows. It reloads each group's logs as full objects, then fills header and
     * entry fields. The running counter i goes into the fallback bill number.
     */
    protected List<DynamicObject> generateUpdateBill(Map<String, List<DynamicObject>> groups, QFilter accountFilter){
        List<DynamicObject> updateBills = new ArrayList<>(groups.size());

        if(CadEmptyUtils.isEmpty(groups)){
            return updateBills;
        }

        Set<Long> orgIds = new HashSet<>(16);
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()){
            List<DynamicObject> values = group.getValue();
            for (DynamicObject value : values){
                orgIds.add(value.getLong("org"));
            }
        }

        QFilter[] filters = new QFilter[]{
                new QFilter("org", "in", orgIds)
        };
        // Settings are loaded once for all orgs. createNewBill scans them per bill to find
        // attached organisations.
        DynamicObject[] truckNumberSettings = BusinessDataServiceHelper.load("cad_tracknumber_setting", "org,costaccount,entryentityupdate.matgrp,entryentityupdate.attachorg", filters);

        Date date = TimeServiceHelper.now();
        Map<String, Long> orgCostAccounts = new HashMap<>(16);
        // Only rows with bizstatus 1 and effectdate <= now < invaliddate count as active for the
        // cost-account lookup.
        if (accountFilter != null){
            filters = new QFilter[]{
                    accountFilter
                    , new QFilter("bizstatus", "=", "1")
                    , new QFilter("effectdate", "<=", date)
                    , new QFilter("invaliddate", ">", date)
            };
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costtype,costaccount", filters);

            for (DynamicObject dynamicObject : dynamicObjects){
                // Key example: calorg 100 and cost type 200 give "100@200". That key maps to the
                // row's cost account, and createNewBill builds the same form from the log.
                orgCostAccounts.put(dynamicObject.getString("calorg") + '@' + dynamicObject.getString("costtype"), dynamicObject.getLong("costaccount"));
            }
        }

        int i = 1;
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()){
            List<DynamicObject> values = group.getValue();
            if (CadEmptyUtils.isEmpty(values)){
                continue;
            }
            List<Long> ids = new ArrayList<>(10);
            values.forEach(p -> ids.add(p.getLong("id")));

            String select = "id,org,manuorg,costtype,targetcosttype,operationtype,material,configuredcode,tracknumber,project,wbs,salorderentryid,salorderaudittime,status,srcbill";
            // Full objects are loaded here because createNewBill reads nested references such as
            // org.id and targetcosttype.id, and the entry copies referenced objects rather than
            // ids.
            DynamicObject[] calcLogs = BusinessDataServiceHelper.load("sca_salorderstdcalclog", select, new QFilter[]{
                    new QFilter("id", "in", ids)
            });

            if (CadEmptyUtils.isEmpty(calcLogs)){
                continue;
            }

            for (DynamicObject value : calcLogs){
                // A one-element set, so matInMatGrp checks whether this log's material belongs to
                // a setting row's material group.
                Set<Long> matIds = new HashSet<>(1);
                matIds.add(value.getLong("material.id"));
                DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
                this.createNewBill(updateBill, value, i++, matIds, truckNumberSettings, orgCostAccounts);

                DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
                Boolean isTrackUpdate = false;
                DynamicObject entry = entrys.addNew();
                entry.set("material", value.get("material"));
                entry.set("configuredcode", value.get("configuredcode"));
                entry.set("tracknumber", value.get("tracknumber"));
                entry.set("project", value.get("project"));
                entry.set("wbs", value.get("wbs"));
                entry.set("salcalclogid", value.getLong("id"));
                if (!CadEmptyUtils.isEmpty(value.getLong("tracknumber.id"))){
                    isTrackUpdate = true;
                }
                // This overwrites the true that createNewBill set, so the saved flag ends up true
                // exactly when the log carries a tracking number.
                updateBill.set("iscalccurlevel", isTrackUpdate);

                updateBills.add(updateBill);
            }
        }

        return updateBills;
    }

    protected void createNewBill(DynamicObject updateBill, DynamicObject targetData, int i, Set<Long> matIds, DynamicObject[] truckNumberSettings, Map<String, Long> orgCostAccounts){
        // If the code rule yields no number, the fallback joins "CBGX-", the current milliseconds
        // and the counter. For example, 5000 ms with i = 3 gives "CBGX-50003".
        String billNo = this.getCodeRuleNumber("cad_costupdatenew");
        if (StringUtils.isEmpty(billNo)) {
            billNo = "CBGX-" + String.valueOf(System.currentTimeMillis()) + i;
        }
        updateBill.set("billno", billNo);
        updateBill.set("srccosttype", targetData.get("costtype"));
        updateBill.set("targetcosttype", targetData.get("targetcosttype"));
        DynamicObjectCollection attachtargetcosttype = updateBill.getDynamicObjectCollection("attachtargetcosttype");

        // The cost account for org and target cost type defaults to 0 when none is active. Org
        // plus account then forms the key matched against each tracking setting's org and cost
        // account. For example, org 100 with account 300 gives "100@300".
        String key = targetData.getString("org.id") + '@' + targetData.getLong("targetcosttype.id");
        Long costAccountId = CadEmptyUtils.isEmpty(orgCostAccounts.get(key)) ? 0L : orgCostAccounts.get(key);
        String orgAccountKey = targetData.getString("org.id") + '@' + costAccountId;
        List<Long> attachOrgIds = new ArrayList<>(16);
        // For every matching setting, each update row whose material group contains the log's
        // material adds its attached org ids. Ids can repeat when several rows match.
        for (DynamicObject truckNumberSetting : truckNumberSettings){
            if(orgAccountKey.equals(truckNumberSetting.getString("org.id") + '@' + truckNumberSetting.getString("costaccount.id"))){
                DynamicObjectCollection entrys = truckNumberSetting.getDynamicObjectCollection("entryentityupdate");
                for (DynamicObject entry : entrys){
                    if (this.matInMatGrp(entry.getLong("matgrp.id"), matIds)){
                        DynamicObjectCollection attachorgs = entry.getDynamicObjectCollection("attachorg");
                        for (DynamicObject attachorg : attachorgs){
                            attachOrgIds.add(attachorg.getDynamicObject("fbasedataid").getLong("id"));
                        }
                    }
                }
            }
        }

        if (!CadEmptyUtils.isEmpty(attachOrgIds)){
            Long orgId = targetData.getLong("org.id");
            boolean enableFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            QFilter filter = new QFilter("costaccount", "=", costAccountId);
            // With multi-factory enabled, the attached ids are matched against storageorgunit;
            // otherwise they are matched against calorg. Both cases use the same cost account and
            // the same active-date window.
            if (enableFactory) {
                filter.and("storageorgunit", "in", attachOrgIds);
            } else {
                filter.and("calorg", "in", attachOrgIds);
            }
            filter.and("bizstatus", "=", "1");
            filter.and("effectdate", "<=", new Date());
            filter.and("invaliddate", ">", new Date());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype", new QFilter[]{filter});

            List<Long> attachCostTypeIds = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dynamicObjects){
                attachCostTypeIds.add(dynamicObject.getLong("costtype"));
            }

            // Each cost type found for the attached orgs becomes one row of the
            // attachtargetcosttype multi-select.
            if(!CadEmptyUtils.isEmpty(attachCostTypeIds)){
                Map<Object, DynamicObject> costTypes = BusinessDataServiceHelper.loadFromCache(attachCostTypeIds.toArray(), "cad_costtype");
                for (DynamicObject costType : costTypes.values()){
                    DynamicObject entry = attachtargetcosttype.addNew();
                    entry.set("fbasedataid", costType);
                }
            }
        }

        // The material group standard is loaded from cache by a fixed id.
        updateBill.set("matgrpstd", BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, MetadataServiceHelper.getDataEntityType("bd_materialgroupstandard")));

        updateBill.set("isspecifymaterial", true);
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        // Status values and audit fields are set directly here. The save in execUpdate therefore
        // stores the bill with billstatus C, updatestatus N and the current user as creator,
        // modifier and auditor.
        updateBill.set("billstatus", "C");
        updateBill.set("updatestatus", "N");

        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date date = TimeServiceHelper.now();

        updateBill.set("creator", userId);
        updateBill.set("createtime", date);
        updateBill.set("modifier", userId);
        updateBill.set("modifytime", date);
        updateBill.set("auditor", userId);
        updateBill.set("auditdate", date);
        // The period comes from the cost account of the target cost type at the current date. The
        // id is read straight from the returned period object.
        updateBill.set("period", PeriodHelper.getPeriodByDate(new Date(), CostUpdateHelper.getCostAccountByCostType(targetData.getLong("targetcosttype.id"))).getLong("id"));
    }

    protected boolean matInMatGrp(Long matGrpId, Set<Long> matIds){
        // Returns true only when every material in matIds has a detail row in the group, by
        // comparing the loaded row count with the set size. For example, one material found for a
        // one-element set gives 1 == 1, which is true. An empty set returns false without a query.
        if (CadEmptyUtils.isEmpty(matIds)){
            return false;
        }

        QFilter[] filters = new QFilter[]{
                new QFilter("group", "=", matGrpId)
                , new QFilter("material", "in", matIds)
        };
        Map<Object, DynamicObject> results = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail", "material", filters);
        return matIds.size() == results.size();
    }

    protected String getCodeRuleNumber(String entityId) {
        // A blank object of the entity type is passed to the code rule service, so only rules that
        // ignore field values can yield a number.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // When the service factory returns null, the implementation class is created by name
        // instead.
        if (codeRuleService == null) {
            codeRuleService = (ICodeRuleService) TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        DynamicObject obj = new DynamicObject(dataEntityType);

        return codeRuleService.getNumber(entityId, obj, null);
    }


    /**
     * 执行卷算。
     *
     * @param filter 查询条件
     * @param isAutoCalc 是否自动执行
     */
    protected List<Long> executeCalc(QFilter filter, Boolean isAutoCalc, String progressId) {

        // Progress step 1 of 5. StdCalculateHelper.updateDataStatus runs before the log query, the
        // step the progress text describes as handling records stuck in the running state.
        this.refreshProgress(ResManager.loadKDString("处理状态为运行中的异常数据。", "StdCostServiceImpl_2", MACC_CAD_MSERVICE, new Object[0]), 1, 5, false, progressId);
        StdCalculateHelper.updateDataStatus();
        this.refreshProgress(ResManager.loadKDString("获取销售订单", "StdCostServiceImpl_3", MACC_CAD_MSERVICE, new Object[0]), 2, 5, false, progressId);
        // The query is capped at STDCALCBATCH_BILLCOUNT rows. The partition below uses the same
        // size, so it yields a single list for any one run.
        DynamicObjectCollection stdCalcLogs = QueryServiceHelper.query("sca_salorderstdcalclog",
                "id,org,manuorg,costtype,costtype.currency.priceprecision priceprecision,salorderno,salorderseq,salorderentryid," +
                        "operationtype,material,auxpty,configuredcode,tracknumber,project,wbs,salorderaudittime,status,srcbill",
                new QFilter[]{filter}, null, STDCALCBATCH_BILLCOUNT);
        logger.info("标准成本卷算重新执行,当前执行时间==>{},获取此次查询范围 ==>{},本次查询条数==>{}", new Date(), filter, stdCalcLogs.size());

        List<Long> salOrderIds = DynamicObjectHelper.getIdList(stdCalcLogs, "id");
        if(CadEmptyUtils.isEmpty(salOrderIds)){
            return salOrderIds;
        }

        // Manual runs with more than 50 logs close the progress display and throw before any log
        // is calculated. Automatic runs are not capped here.
        if (!isAutoCalc && (salOrderIds.size() > 50)) {
            this.refreshProgress(ResManager.loadKDString("卷算结束", "StdCostServiceImpl_4", MACC_CAD_MSERVICE, new Object[0]), -1, 0, false, progressId);
            throw new KDBizException(ResManager.loadKDString("请最多选择50条。", "StdCostServiceImpl_11", MACC_CAD_MSERVICE, new Object[0]));
        }

        Map<Long, Set<Long>> orgOrderEntryIdMap = this.getOrgOrderEntryIdMap(DynamicObjectHelper.getIdList(stdCalcLogs, "org"), DynamicObjectHelper.getIdList(stdCalcLogs, "salorderentryid"));
        List<Long> notCalcSalOrderLogEntryIds = new ArrayList<>(16);

        // Held in a one-element array so the lambda below can increment it.
        int[] batch = new int[]{1};

        // One timestamp for the whole run. With the refresh flag on, every log of a cost type
        // falls into a single calc-date group.
        Date sysCalcDate = new Date();

        logger.info("stdcalcparam->log_refreshTransmitTime->SALORDERLOG_REFRESHTRANSMITTIME：{}", SALORDERLOG_REFRESHTRANSMITTIME);
        Lists.partition(stdCalcLogs, STDCALCBATCH_BILLCOUNT).forEach(list -> {

            this.refreshProgress(String.format(ResManager.loadKDString("第{}批销售订单卷算", "StdCostServiceImpl_6", MACC_CAD_MSERVICE, new Object[0]), batch[0]), 3, 5, false, progressId);
            // Logs are indexed by cost type and then calc date. The first manufacturing org and
            // price precision seen for a cost type apply to all of its logs. For example, logs
            // with manuorg 3 then 4 under cost type 7 are all calculated with org 3.
            Map<Long, Map<Date, List<DynamicObject>>> costTypeSalOrderInfoMap = new HashMap<>(16);
            Map<Long, Long> costTypeManuOrgMap = new HashMap<>(16);
            Map<Long, Integer> costTypePrecisionMap = new HashMap<>(16);
            for (DynamicObject stdCalcLog : list){
                long costType = stdCalcLog.getLong("costtype");
                long manuOrg = stdCalcLog.getLong("manuorg");
                Date salOrderAuditTime = this.SALORDERLOG_REFRESHTRANSMITTIME ? sysCalcDate : stdCalcLog.getDate("salorderaudittime");
                Map<Date, List<DynamicObject>> salOrderInfoMap = costTypeSalOrderInfoMap.computeIfAbsent(stdCalcLog.getLong("costtype"), p -> new HashMap<>());
                salOrderInfoMap.computeIfAbsent(salOrderAuditTime, p -> new ArrayList<>()).add(stdCalcLog);

                if(costTypePrecisionMap.get(costType) == null){
                    costTypePrecisionMap.put(costType, stdCalcLog.getInt("priceprecision"));
                }

                if (!costTypeManuOrgMap.containsKey(costType)){
                    costTypeManuOrgMap.put(costType, manuOrg);
                }
            }

            this.refreshProgress(ResManager.loadKDString("卷算预处理", "StdCostServiceImpl_7", MACC_CAD_MSERVICE, new Object[0]), 3, 5, false, progressId);
            Map<Long, String> costTypeInfoMap = this.getCostTypeInfo(costTypeSalOrderInfoMap.keySet());
            for (Map.Entry<Long, Map<Date, List<DynamicObject>>> costTypeSalOrderInfo : costTypeSalOrderInfoMap.entrySet()){
                Long costType = costTypeSalOrderInfo.getKey();//成本类型
                Map<Date, List<DynamicObject>> salOrderInfoMap = costTypeSalOrderInfo.getValue();
                for (Map.Entry<Date, List<DynamicObject>> salOrderInfo : salOrderInfoMap.entrySet()){
                    Date calcDate = salOrderInfo.getKey();

                    List<DynamicObject> salOrders = salOrderInfo.getValue();
                    if (CadEmptyUtils.isEmpty(salOrders)){
                        continue;
                    }
                    // Configured codes are split into chunks. A new map starts when the current
                    // one already holds more than STDCALCBATCH_CONFIGCODE distinct codes, which
                    // bounds the scope of each calculation call.
                    List<Map<Long, List<DynamicObject>>> resultMapList = new ArrayList<>(10);

                    Map<Long, List<DynamicObject>> resultMap = null;
                    for (DynamicObject salOrder : salOrders){
                        if(resultMap == null || resultMap.size() > STDCALCBATCH_CONFIGCODE){
                            resultMap = new HashMap<>(16);
                            resultMapList.add(resultMap);
                        }
                        long configuredCode = salOrder.getLong("configuredcode");
                        resultMap.computeIfAbsent(configuredCode, p -> new ArrayList<>()).add(salOrder);
                    }

                    // With isAddNum true, refreshProgress raises both complete and total by one,
                    // so each call adds one finished step without a fixed total.
                    this.refreshProgress(String.format(ResManager.loadKDString("成本类型“%s”正在进行卷算。", "StdCostServiceImpl_8"
                            , MACC_CAD_MSERVICE, new Object[0]), costTypeInfoMap.get(costType)), 1, 0, true, progressId);
                    int count = 1;
                    for (Map<Long, List<DynamicObject>> result : resultMapList){
                        logger.info("成本类型：{}，第 {} 批次计算开始。", costType, count);
                        this.refreshProgress(String.format(ResManager.loadKDString("第%s批次正在进行卷算。", "StdCostServiceImpl_9", MACC_CAD_MSERVICE, new Object[0]), count), 1, 0, true, progressId);

                        // Per-chunk collections. Tracking numbers and log entry ids are keyed by
                        // the calc keycol, and one scope string is kept per accepted log.
                        Map<String, Set<Long>> matConfigCodeTrackNumMap = new HashMap<>(16);
                        List<Long> materialIds = new ArrayList<>(100);
                        List<Long> salOrderLogEntryIds = new ArrayList<>(100);
                        Map<String, List<Long>> keycolSalOrderIdMap = new HashMap<>(16);
                        List<String> wizardMatScopInfos = new ArrayList<>(10);
                        Long manuOrg = costTypeManuOrgMap.get(costType);
                        for (List<DynamicObject> resDyo : result.values()){
                            resDyo.forEach(salOrder1 -> {
                                Long org = salOrder1.getLong("org");// 核算组织
                                long salOrderEntryId = salOrder1.getLong("salorderentryid");// 销售订单号的销售订单行号
                                long material = salOrder1.getLong("material");// 物料
                                Set<Long> orderEntryIds = orgOrderEntryIdMap.get(org);
                                // An entry passes when its org's rule admits it, or when the log
                                // is not from sm_salorder. Rejected entries go into the run-wide
                                // list that is marked 05 after all batches.
                                if (!CadEmptyUtils.isEmpty(orderEntryIds) && orderEntryIds.contains(salOrderEntryId)
                                    || !"sm_salorder".equals(salOrder1.getString("srcbill"))){
                                    materialIds.add(material);// 物料
                                    salOrderLogEntryIds.add(salOrderEntryId);// 销售订单号的销售订单行号
                                }
                                else{
                                    notCalcSalOrderLogEntryIds.add(salOrderEntryId);// 销售订单号的销售订单行号
                                }
                            });
                        }

                        // Material attributes come from manufacturing info created by the
                        // manufacturing org. Materials without it get a single space in the scope
                        // string.
                        Map<Long, String> matProInfoMap = this.getMatProInfoMap(manuOrg, materialIds);

                        // Price dimensions are looked up per material for this cost type. They
                        // decide which key fields count and whether the log is accepted.
                        Map<Long, DynamicObject> costDimensionMap = MatDimensionHelper.getDimensionByMatIds(costType, new HashSet<>(materialIds));

                        Map<String, Object> coEntryKeycolMap = new HashMap<>(16);
                        List<Long> noPriceDimensions = new ArrayList<>(10);
                        List<Long> priceDimensionNoConfigs = new ArrayList<>(10);
                        for (List<DynamicObject> resDyo : result.values()){
                            resDyo.forEach(salOrder1 -> {
                                long salOrderEntryId = salOrder1.getLong("salorderentryid");
                                // Entries rejected by the tracking rule in the first pass get no
                                // scope string.
                                if (notCalcSalOrderLogEntryIds.contains(salOrderEntryId)){
                                    return;
                                }
                                long material = salOrder1.getLong("material");
                                DynamicObject dynamicObject = costDimensionMap.get(material);
                                // A material without a price dimension is rejected with status 04
                                // below. One occurrence of it is removed from the material list.
                                if (dynamicObject == null){
                                    noPriceDimensions.add(salOrderEntryId);
                                    materialIds.remove(material);
                                    return;
                                }

                                Set<String> dimensionsFields = CalcKeyHelper.getDimensions(dynamicObject.getString("dimension"));
                                // The price dimension must include configured code; otherwise the
                                // log is rejected with status 04, the same as a missing dimension.
                                if (!dimensionsFields.contains("configuredcode")){
                                    priceDimensionNoConfigs.add(salOrderEntryId);
                                    materialIds.remove(material);
                                    return;
                                }
                                // Each key field stays 0 unless the price dimension lists it, so
                                // materials priced on fewer dimensions share keys across differing
                                // values.
                                long auxpty = 0; //辅助属性
                                if (dimensionsFields.contains("assist")){
                                    auxpty = salOrder1.getLong("auxpty");//辅助属性
                                }
                                long configuredcode = 0;
                                if (dimensionsFields.contains("configuredcode")) {
                                    configuredcode = salOrder1.getLong("configuredcode");//配置号
                                }

                                long trackNumber = 0;
                                if (dimensionsFields.contains("tracknumber")) {
                                    trackNumber = salOrder1.getLong("tracknumber");//跟踪号
                                }

                                long project = 0;
                                if (dimensionsFields.contains("project")) {
                                    project = salOrder1.getLong("project");//项目
                                }

                                long wbs = 0;
                                if (dimensionsFields.contains("wbs")) {
                                    wbs = salOrder1.getLong("wbs");//WBS
                                }

                                String materialAttr = matProInfoMap.get(material) == null ? " " : matProInfoMap.get(material);

                                // The same map is reused. The calc key is built first without the
                                // tracking number, which is then added for the tracking keycol.
                                // The first key groups tracking numbers and locks, and the second
                                // is carried in the scope string.
                                coEntryKeycolMap.clear();
                                coEntryKeycolMap.put("material", material);//物料号
                                coEntryKeycolMap.put("configuredcode", configuredcode);//配置号
                                coEntryKeycolMap.put("project", project);//项目
                                coEntryKeycolMap.put("wbs", wbs);//WBS
                                Keycol calcKey = CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(), true);//keycol

                                coEntryKeycolMap.put("tracknumber", trackNumber);//跟踪号
                                Keycol calcKeyForTrack = CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(), true);//keycol

                                // Its keys are the Redis lock keys. Each key's set lists the
                                // tracking numbers to calculate under that keycol.
                                matConfigCodeTrackNumMap.computeIfAbsent(calcKey.getKeycol(), t -> new HashSet<>()).add(trackNumber);

                                keycolSalOrderIdMap.computeIfAbsent(calcKey.getKeycol(), p -> new ArrayList<>()).add(salOrderEntryId);

                                //material@auxpty@configuredcode@trackNumber@ @0@materialAttr@trackKeycol@calcKeycol@trackKeycolId@salOrderEntryId@wbs
                                String matScopInfo = material + "@" + auxpty + "@" + configuredcode + "@" + trackNumber + "@" +
                                    " " + "@" + 0 + "@" + materialAttr + "@" + calcKeyForTrack.getKeycol() + "@" + calcKey.getKeycol()+ "@" + calcKeyForTrack.getId() + "@" + salOrderEntryId + "@" + wbs;
                                // Field positions read elsewhere after splitting on "@": 0
                                // material, 1 auxpty, 2 configured code, 8 calc keycol, 10
                                // sales-order entry id, 11 wbs. Field 4 is a space and field 6
                                // defaults to a space, so no field is empty and split keeps every
                                // position.
                                wizardMatScopInfos.add(matScopInfo);
                            });
                        }

                        // Rejected entries are written with status 04 and a message, and are
                        // removed from this chunk's entry list. Their scope strings were never
                        // added.
                        if (!CadEmptyUtils.isEmpty(noPriceDimensions)) {
                            StdCalculateHelper.updateSalOrderLogs(noPriceDimensions, null,
                                "04", true, ResManager.loadKDString("未设置物料取价维度。", "StdCostServiceImpl_15", MACC_CAD_MSERVICE, new Object[0]), 0L);
                            salOrderLogEntryIds.removeAll(noPriceDimensions);
                        }

                        if (!CadEmptyUtils.isEmpty(priceDimensionNoConfigs)) {
                            StdCalculateHelper.updateSalOrderLogs(priceDimensionNoConfigs, null,
                                "04", true, ResManager.loadKDString("物料取价维度必须包含“配置号”。", "StdCostServiceImpl_16", MACC_CAD_MSERVICE, new Object[0]), 0L);
                            salOrderLogEntryIds.removeAll(priceDimensionNoConfigs);
                        }

                        // A chunk with nothing left to calculate is skipped, and count is not
                        // advanced. Logged batch numbers therefore count only chunks that reach
                        // doBatchCalc.
                        if (CadEmptyUtils.isEmpty(materialIds) || CadEmptyUtils.isEmpty(salOrderLogEntryIds)){
                            continue;
                        }

                        // One lock per calc keycol under this cost type. Keys already held by
                        // another run are dropped along with their log entries, which keep their
                        // current status for a later run.
                        RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc", costType, matConfigCodeTrackNumMap.keySet(), "sca");
                        redisBatchLock.lock();
                        Set<String> lockFailedKeys = redisBatchLock.getLockFailedKeys();
                        if (!CadEmptyUtils.isEmpty(lockFailedKeys)){
                            logger.info("成本类型：{}，物料keycol：{}，已在进行销售订单成本卷算，请稍后执行。", costType, lockFailedKeys);
                        }
                        for (String lockFailedKey : lockFailedKeys){
                            matConfigCodeTrackNumMap.remove(lockFailedKey);
                            List<Long> salOrderIdsList = keycolSalOrderIdMap.get(lockFailedKey);
                            if (!CadEmptyUtils.isEmpty(salOrderIdsList)){
                                salOrderLogEntryIds.removeAll(salOrderIdsList);
                            }
                        }

                        if (CadEmptyUtils.isEmpty(salOrderLogEntryIds)){
                            logger.info("成本类型：{}，本批次没有需要计算的销售订单行，计算结束。", costType);
                            continue;
                        }

                        // Scope strings whose entry id (field 10) was dropped by the lock step are
                        // removed, so the calculation scope matches the remaining entries.
                        this.removeHasCalcMatInfo(wizardMatScopInfos, salOrderLogEntryIds);
                        if (CadEmptyUtils.isEmpty(matConfigCodeTrackNumMap)){
                            logger.info("成本类型：{}，本批次没有需要计算的物料和配置号，计算结束。", costType);
                            continue;
                        }

                        // doBatchCalc releases the locks still listed in matConfigCodeTrackNumMap
                        // in its finally block.
                        this.doBatchCalc(costType, manuOrg, materialIds, costTypePrecisionMap.get(costType), calcDate, matConfigCodeTrackNumMap, salOrderLogEntryIds, wizardMatScopInfos, redisBatchLock);
                        logger.info("成本类型：{}，第 {} 批次计算结束。", costType, count);

                        count++;
                    }

                }
            }
            batch[0]++;
        });


        // Runs once after all batches. Every entry rejected by the tracking rule is marked 05,
        // with the last argument true here, unlike F/false in execUpdate.
        if(!CadEmptyUtils.isEmpty(notCalcSalOrderLogEntryIds)){
            StdCalculateHelper.updateLogStatusInfo(notCalcSalOrderLogEntryIds,"05",ResManager.loadKDString("不满足跟踪号卷算规则。", "StdCostServiceImpl_1",MACC_CAD_MSERVICE,new Object[0]),true);
        }

        // Passing -1 makes refreshProgress set complete equal to total, which ends the progress
        // display.
        this.refreshProgress(ResManager.loadKDString("卷算后处理", "StdCostServiceImpl_10", MACC_CAD_MSERVICE, new Object[0]), -1, 0, false, progressId);
        return salOrderIds;
    }

    protected void removeHasCalcMatInfo(List<String> wizardMatScopInfos, List<Long> salOrderLogEntryIds){
        // Keeps a scope string only when its field 10 entry id is still in salOrderLogEntryIds.
        // Each check scans the list.
        Iterator<String> iterator = wizardMatScopInfos.iterator();
        while (iterator.hasNext()){
            String matInfo = iterator.next();
            String[] split = matInfo.split("@");
            if (!salOrderLogEntryIds.contains(Long.parseLong(split[10]))){
                iterator.remove();
            }
        }
    }

    protected Map<Long, Set<Long>> getOrgOrderEntryIdMap(List<Long> orgIds, List<Long> orderEntryIds){
        Map<Long, Set<Long>> orgOrderEntryIdMap = new HashMap<>(16);

        // Only settings that are both enabled and flagged as tracking apply. An org with several
        // such settings gets the union of their matches.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        orgFilter.and(new QFilter("enable", "=", true));
        orgFilter.and(new QFilter("istrack", "=", true));
        DynamicObjectCollection trackSettings = QueryServiceHelper.query("cad_tracknumber_setting", "org,filter_tag", new QFilter[]{orgFilter});

        for (DynamicObject trackSetting : trackSettings){
            QFilter ruleFilter = null;
            // 核算组织
            Long org = trackSetting.getLong("org");
            // filter_tag holds a serialized FilterCondition over sm_salorder fields. When it has
            // filter rows, it becomes a QFilter that restricts which entries count.
            String filterStr = trackSetting.getString("filter_tag");
            //反序列化字符串为filterCondition
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                //获取实体元数据
                MainEntityType mainType = EntityMetadataCache.getDataEntityType("sm_salorder");
                //创建FilterBuilder并构建filter
                FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                filterBuilder.buildFilter();
                //获取到构建好的filter，将Filter应用到指定查询中
                ruleFilter = filterBuilder.getQFilter();
            }

            // Every setting is tested against the full entry-id list. The map records, per org,
            // which of those entries satisfy that org's rule.
            orgOrderEntryIdMap.computeIfAbsent(org, p -> new HashSet<>()).addAll(this.getOrderEntryIdMap(orderEntryIds, ruleFilter));
        }

        return orgOrderEntryIdMap;
    }

    private List<Long> getOrderEntryIdMap(List<Long> orderEntryIds, QFilter ruleFilter){
        // Returns the sm_salorder entry ids among orderEntryIds that also meet ruleFilter, read
        // through the entryid alias.
        QFilter entryIdFilter = new QFilter("billentry.id", "in", orderEntryIds);
        DynamicObjectCollection salOrders = QueryServiceHelper.query("sm_salorder", "billentry.id entryid", new QFilter[]{entryIdFilter, ruleFilter});
        return DynamicObjectHelper.getIdList(salOrders, "entryid");
    }

    private Map<Long, Long> getOrderEntryIdBomMap(List<Long> orderEntryIds){
        // Maps each sales-order entry id to its BOM id. The route-based calculation uses it to
        // give each material a BOM.
        Map<Long, Long> orderEntryIdBomMap = new HashMap<>(16);
        QFilter entryIdFilter = new QFilter("billentry.id", "in", orderEntryIds);
        DynamicObjectCollection salOrders = QueryServiceHelper.query("sm_salorder", "billentry.id entryid,billentry.bom bomid", new QFilter[]{entryIdFilter});
        for (DynamicObject salOrder : salOrders){
            orderEntryIdBomMap.put(salOrder.getLong("entryid"), salOrder.getLong("bomid"));
        }
        return orderEntryIdBomMap;
    }
    //获取物料属性信息
    protected Map<Long, String> getMatProInfoMap(Long productOrg, List<Long> ids) {
        // Reads manufacturing info created by productOrg for the given master ids, with status C
        // and enable 1. If a master id has several rows, the last one read wins.
        QFilter orgFilter = new QFilter("createorg", "=", productOrg);
        QFilter matInfoFilter = new QFilter("masterid", "in", ids);

        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet("getMatProduceInfo",
            "bd_materialmftinfo", "masterid,materialattr",
            new QFilter[]{orgFilter, matInfoFilter, statusFilter, enableFilter}, null);

        Map<Long, String> matProInfoMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();

            Long masterId = row.getLong("masterid");
            String materialAttr = row.getString("materialattr");
            String matprop = "";
            // Four materialattr codes map to the letters A to D, and any other value, including
            // null, maps to B.
            if ("10030".equals(materialAttr)) {
                matprop = "A";
            } else if ("10040".equals(materialAttr)) {
                matprop = "B";
            } else if ("10050".equals(materialAttr)) {
                matprop = "C";
            } else if ("10020".equals(materialAttr)) {
                matprop = "D";
            } else {
                matprop = "B";// 默认
            }

            matProInfoMap.put(masterId, matprop);
        }
        dataSet.close();
        return matProInfoMap;
    }

    protected Map<Long, String> getCostTypeInfo(Set<Long> ids){
        Map<Long, String> costTypeIdNameMap = new HashMap<>(16);
        // Maps cost type ids to names for progress messages. The first row per id is kept.
        DynamicObjectCollection costTypes = QueryServiceHelper.query("cad_costtype", "id,name", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject costType : costTypes){
            long id = costType.getLong("id");
            if (costTypeIdNameMap.containsKey(id)){
                continue;
            }
            costTypeIdNameMap.put(id, costType.getString("name"));
        }
        return costTypeIdNameMap;
    }

    /**
     * 执行标卷算。
     *
     * @param costTypeId 成本类型。
     * @param manuOrg 生产组织。
     * @param materials 物料ID。
     * @param precision 精度。
     * @param calcDate 成本日期。
     * @param salOrderLogEntryIds 销售定制单ID。
     */
    private void doBatchCalc(Long costTypeId, Long manuOrg, List<Long> materials, int precision, Date calcDate,
        Map<String, Set<Long>> matConfigCodeTrackNumMap, List<Long> salOrderLogEntryIds, List<String> wizardMatScopInfos, RedisBatchLock redisBatchLock){

        try{
            // All entries are set to status 01 before work starts. Any exception later rewrites
            // them to 03 with the exception message. The finally block unlocks keys even after the
            // early returns below.
            StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, null, "01", true, null, 0L);

            Boolean isStdCalcByRoute = Boolean.FALSE;
            Boolean isRelatMatByGroup = Boolean.FALSE;
            Boolean isItemBySubElement = Boolean.FALSE;
            // Each flag is OR-ed across the parameter entries, and the loop stops once all three
            // are true. For example, entries {route false, group true, sub false} and {route true,
            // group false, sub false} give route true, group true, sub false.
            Map<Long, Map<String, Boolean>> stdCalcParamMap = ProcessCostHelper.getStdCalcParamMap(costTypeId, "sca");
            for (Map.Entry<Long, Map<String, Boolean>> mapEntry : stdCalcParamMap.entrySet()){
                Map<String, Boolean> value = mapEntry.getValue();

                if(!isStdCalcByRoute){
                    isStdCalcByRoute = value.get("stdcalcbyroute");
                }

                if (!isRelatMatByGroup){
                    isRelatMatByGroup = value.get("relatmatbygroup");
                }

                if (!isItemBySubElement){
                    isItemBySubElement = value.get("itembysubelement");
                }

                if(isStdCalcByRoute && isRelatMatByGroup && isItemBySubElement){
                    break;
                }
            }

            List<String> configBomInfoJsStrList = new ArrayList<>(10);
            // Route-based path: each scope string becomes a Material with the BOM of its
            // sales-order entry. A fixed expand-config id is used here, and the same id is set on
            // param below.
            if(isStdCalcByRoute){
                Map<Long, Long> orderEntryIdBomMap = this.getOrderEntryIdBomMap(salOrderLogEntryIds);
                List<Material> materialList = this.getMaterials(wizardMatScopInfos, orderEntryIdBomMap);
                configBomInfoJsStrList = ProcessCostCalcHelper.getConfigBomInfoJsStrByRoute(manuOrg, materialList, calcDate, 1637711947497568256L, Sets.newHashSetWithExpectedSize(16));
                // Without BOM structure the calculation cannot run, so every entry is set to 03
                // and the method returns. The finally block still unlocks.
                if (CadEmptyUtils.isEmpty(configBomInfoJsStrList)){
                    StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, null, "03", true, ResManager.loadKDString("制造工序物料接口未返回BOM结构信息。", "StdCostServiceImpl_14", MACC_CAD_MSERVICE, new Object[0]), 0L);
                    return;
                }
            }
            else{
                // Configured codes are grouped by wbs from fields 2 and 11, with one BOM query per
                // wbs. For example, (config 9, wbs 0), (config 10, wbs 0) and (config 9, wbs 4)
                // give wbs 0 → {9, 10} and wbs 4 → {9}.
                Map<Long, Set<Long>> wbsConfigCodeIdMap = new HashMap<>(16);
                for (String wizardMatScopInfo : wizardMatScopInfos){
                    String[] split = wizardMatScopInfo.split("@");
                    String configCodeId = split[2];
                    String wbsId = split[11];
                    if (!CadEmptyUtils.isEmpty(configCodeId)){
                        wbsConfigCodeIdMap.computeIfAbsent(Long.parseLong(wbsId), p -> new HashSet<>()).add(Long.parseLong(configCodeId));
                    }
                }

                for (Map.Entry<Long, Set<Long>> entry : wbsConfigCodeIdMap.entrySet()){
                    Long wbs = entry.getKey();
                    Set<Long> configCodeIds = entry.getValue();
                    List<String> configBomInfoJsStrSubList = StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg, wbs, new ArrayList<>(configCodeIds), calcDate, false, Sets.newHashSetWithExpectedSize(16));
                    if (!CadEmptyUtils.isEmpty(configBomInfoJsStrSubList)){
                        configBomInfoJsStrList.addAll(configBomInfoJsStrSubList);
                    }
                }
                if (CadEmptyUtils.isEmpty(configBomInfoJsStrList)) {
                    StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, null, "03", true, ResManager.loadKDString("制造产品选配接口未返回BOM结构信息。", "StdCostServiceImpl_0", MACC_CAD_MSERVICE, new Object[0]), 0L);
                    return;
                }
            }

            // The calculation covers only the current level, runs as a tracking calculation, and
            // starts from a fixed price rule scheme. A scheme configured on the cost type replaces
            // it below.
            StandCostCalcParam param = new StandCostCalcParam();
            param.setCalcDate(calcDate);
            param.setCostTypeId(String.valueOf(costTypeId));
            param.setPriceprecision(precision);
            param.setMatids(materials);

            // All BOM strings are filed under the single manufacturing org chosen for this cost
            // type.
            Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = new HashMap<>(16);
            manuOrgConfigBomInfoJsStrList.put(manuOrg, configBomInfoJsStrList);
            param.setManuOrgConfigBomInfoJsStrList(manuOrgConfigBomInfoJsStrList);
            param.setScopetype(1);
            param.setCalcCurLevel(true);// 仅卷算本层物料标志
            param.setAppNum("sca");
            param.setTrackCalc(true);
            param.setCheckType(1);
            param.setPriceRuleScheme(1561685000242660352L);
            param.setWizardMatScopInfos(wizardMatScopInfos);
            // The products to check are the calc keycols from field 8 of each scope string.
            param.setCheckSuccessProducts(getCalcKelcols(wizardMatScopInfos));//待计算物料KEYCOL。

            param.setStdCalcByRoute(isStdCalcByRoute);
            param.setRelatMatByGroup(isRelatMatByGroup);
            param.setItemBySubElement(isItemBySubElement);
            if(isStdCalcByRoute){
                param.setExpandconfig(1637711947497568256L);
            }
            // 覆盖成本类型默认取价方案。
            Long priceSchemeId = StdCalculateHelper.getPriceSchemeId(costTypeId);
            if (!CadEmptyUtils.isEmpty(priceSchemeId)){
                param.setPriceRuleScheme(priceSchemeId);
            }

            param.setMatConfigCodeTrackNumMap(matConfigCodeTrackNumMap);

            StandCostCalculateService standCostCalculateService = new StandCostCalculateService();
            standCostCalculateService.calculateForStruct(param);

            // The task id read back from param after the calculation selects the result rows.
            // Their keys are passed with an empty status, a report message and the task id to
            // update the logs.
            List<String> existResultKcs = this.getExistResultKcs(param.getTaskId());
            StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, existResultKcs, "", true, ResManager.loadKDString("联查跟踪号成本自动卷算报告", "StdCostServiceImpl_12", MACC_CAD_MSERVICE, new Object[0]), param.getTaskId());
        }
        catch (Exception e){
            logger.error("成本类型：{}，销售订单成本卷算失败。错误信息：{}", costTypeId, e);
            StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, null, "03", true, e.getMessage(), 0L);
        }
        finally {
            // Releases the keys still in the map. Keys that failed to lock were removed from it in
            // executeCalc.
            redisBatchLock.unlock(matConfigCodeTrackNumMap.keySet());
        }
    }

    private List<String> getCalcKelcols(List<String> wizardMatScopInfos){
        // Returns field 8, the calc keycol, of each scope string, in list order.
        List<String> calcKeycols = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(wizardMatScopInfos)){
            return calcKeycols;
        }

        for (String wizardMatScopInfo : wizardMatScopInfos){
            String[] split = wizardMatScopInfo.split("@");
            calcKeycols.add(split[8]);
        }
        return calcKeycols;
    }

    private List<Material> getMaterials(List<String> wizardMatScopInfos, Map<Long, Long> orderEntryIdBomMap){
        List<Material> materials = new ArrayList<>(10);
        if(CadEmptyUtils.isEmpty(wizardMatScopInfos)){
            return materials;
        }

        // Empty fields become 0. The BOM comes from the entry-id map and is 0 when the entry has
        // none.
        for (String wizardMatScopInfo : wizardMatScopInfos){
            String[] split = wizardMatScopInfo.split("@");
            Long materialId =  CadEmptyUtils.isEmpty(split[0]) ? 0L : Long.parseLong(split[0]);
            Long auxptyId = CadEmptyUtils.isEmpty(split[1]) ? 0L : Long.parseLong(split[1]);
            Long configCodeId = CadEmptyUtils.isEmpty(split[2]) ? 0L : Long.parseLong(split[2]);
            Long orderEntryId = CadEmptyUtils.isEmpty(split[10]) ? 0L : Long.parseLong(split[10]);
            Long wbsId = CadEmptyUtils.isEmpty(split[11]) ? 0L : Long.parseLong(split[11]);
            Material material = new Material();
            material.setMaterialId(materialId);
            material.setMaterialAuxPropId(auxptyId);
            material.setConfiguredcode(configCodeId);
            material.setWbs(wbsId);
            material.setBomId(orderEntryIdBomMap.get(orderEntryId) == null ? 0L: orderEntryIdBomMap.get(orderEntryId));
            materials.add(material);
        }
        return materials;
    }

    /**
     * 根据卷算任务记录的状态和结果返回日志状态。
     */
    private String getCalcLogStatus(long taskId){
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObjectCollection records = QueryServiceHelper.query("cad_calctaskrecord", "status,nextpagepara", new QFilter[]{filter});
        // Task status 1 gives 01 and status 2 gives 03. Otherwise a nextpagepara JSON with an
        // empty successCount gives 03, and any other record falls through to the next one. No
        // record, or no decisive record, gives 02.
        for (DynamicObject record : records){
            String status = record.getString("status");
            if ("1".equals(status)){
                return "01";
            }
            if ("2".equals(status)){
                return "03";
            }

            String nextPagePara = record.getString("nextpagepara");
            if (!CadEmptyUtils.isEmpty(nextPagePara)){
                JSONObject jsonObject = JSONObject.fromObject(nextPagePara);
                String successCount = jsonObject.getString("successCount");
                if (CadEmptyUtils.isEmpty(successCount)){
                    return "03";
                }
            }
        }
        return "02";
    }

    private List<String> getExistResultKcs(Long taskId){
        // Results with at least one entry row count. Keys have the form
        // material@auxproperty@configuredcode@tracknumber, for example "5@0@9@12".
        QFilter filter = new QFilter("task", "=", taskId);
        filter.and(new QFilter("entryentity.id", ">", 0L));
        DynamicObjectCollection results = QueryServiceHelper.query("cad_trackstdcalcresult", "id,material,auxproperty,configuredcode,tracknumber", new QFilter[]{filter});
        List<String> existResultMats = new ArrayList<>(10);
        for (DynamicObject result : results){
            String material = result.getString("material");
            String auxproperty = result.getString("auxproperty");
            String configuredcode = result.getString("configuredcode");
            String tracknumber = result.getString("tracknumber");
            String key = material + "@" + auxproperty + "@" + configuredcode + "@" + tracknumber;
            // The entry filter can return one row per entry, so repeated keys are dropped and each
            // key appears once.
            if (existResultMats.contains(key)){
                continue;
            }
            existResultMats.add(key);
        }
        return existResultMats;
    }

    /**
     * 获取查询条件
     * @param orgs 当前核算组织范围
     * @param manuOrgs 生产组织范围
     */
    public QFilter getQFilter(Set<Long> orgs, Set<Long> manuOrgs) {
        // The range starts from the bounds TimeUtils.getTime returns for "month" at LocalTime.MIN
        // and MAX.
        Date minMonth = TimeUtils.getTime("month",LocalTime.MIN);
        Date maxMonth = TimeUtils.getTime("month",LocalTime.MAX);
        QFilter filter = new QFilter("syncdate",">=",minMonth);
        filter.and("syncdate","<=",maxMonth);

        // If the background parameter getTrackCalcLogByTransTime is "1", the filter is rebuilt on
        // transmittime instead of syncdate. This happens before the other conditions are added,
        // which would otherwise be lost.
        String getTrackCalcLogByTransTime = CadBgParamUtils.getCadBgParamForString("getTrackCalcLogByTransTime", "0");
        if ("1".equals(getTrackCalcLogByTransTime)){
            filter = new QFilter("transmittime",">=",minMonth);
            filter.and("transmittime","<=",maxMonth);
        }

        // Statuses 00, 03 and 04 are selected. This class writes 03 on calculation failure and 04
        // on price-dimension rejection, so those logs are picked up again while trytimes stays
        // below 3.
        filter.and("status", "in",new String[]{"00","03","04"});
        filter.and("trytimes", "<", 3);
        filter.and("org", "in", orgs);
        // Logs are required to have a transmit time whenever the refresh flag is on.
        if (SALORDERLOG_REFRESHTRANSMITTIME){
            filter.and("transmittime", "is not null", null);
        }
        if (!CadEmptyUtils.isEmpty(manuOrgs)){
            filter.and("manuorg", "in", manuOrgs);
        }
        return filter;
    }

    /**
     * 获取查询条件
     * @param orgs 当前核算组织范围
     * @param manuOrgs 生产组织范围
     */
    public List<QFilter> getQFilterForUpdate(Set<Long> orgs, Set<Long> manuOrgs,boolean isNoTimes) {
        List<QFilter> result = Lists.newArrayList();
        Date minMonth = TimeUtils.getTime("month",LocalTime.MIN);
        Date maxMonth = TimeUtils.getTime("month",LocalTime.MAX);
        QFilter filter = new QFilter("syncdate",">=",minMonth);
        filter.and("syncdate","<=",maxMonth);

        // The same syncdate/transmittime switch as in getQFilter, applied before the org and
        // try-count conditions.
        String getTrackCalcLogByTransTime = CadBgParamUtils.getCadBgParamForString("getTrackCalcLogByTransTime", "0");
        if ("1".equals(getTrackCalcLogByTransTime)){
            filter = new QFilter("transmittime",">=",minMonth);
            filter.and("transmittime","<=",maxMonth);
        }

        filter.and("org", "in", orgs);
        if (!CadEmptyUtils.isEmpty(manuOrgs)){
            filter.and("manuorg", "in", manuOrgs);
        }
        // Inside the 3:00–4:00 window the try cap rises from 5 to 10.
        if (!isNoTimes){
            filter.and("trytimes", "<", 5);
        }
        else {
            filter.and("trytimes", "<", 10);
        }
        // Each branch works on a copy, so the condition added to one does not leak into the other.
        // The first selects calculation logs with status 02 and operation type 1, and the second
        // selects update logs with updatestatu F and operation type 2.
        QFilter qf1 = filter.copy();
        QFilter calcQF = new QFilter("status","=","02");
        calcQF.and("operationtype","=","1");//跟踪号卷算
        qf1.and(calcQF);
        result.add(qf1);

        QFilter qf2 = filter.copy();
        QFilter updateQF = new QFilter("updatestatu","=","F");
        updateQF.and("operationtype","=","2");//跟踪号更新
        qf2.and(updateQF);
        result.add(qf2);

        logger.info(String.format("跟踪号卷算自动更新条件1:%s",qf1));
        logger.info(String.format("跟踪号卷算自动更新条件2:%s",qf2));
        return result;
    }

    public void initStdCalcBatch(){
        QFilter filter = new QFilter("key", "in", new String[]{"stdCalcBatch_billCount","stdCalcBatch_configCode", "log_refreshTransmitTime"});
        try{
            // Missing keys leave the current field values. A parse failure is logged, and keys
            // handled before it keep their new values.
            Map<Object, DynamicObject> params = BusinessDataServiceHelper.loadFromCache("cad_bgparam", "key,value", new QFilter[]{filter});
            for (Map.Entry<Object, DynamicObject> entry : params.entrySet()){
                DynamicObject obj = entry.getValue();
                String key = obj.getString("key");
                String value = obj.getString("value");
                if ("stdCalcBatch_billCount".equals(key)){
                    this.STDCALCBATCH_BILLCOUNT = Integer.parseInt(value);
                }
                if ("stdCalcBatch_configCode".equals(key)){
                    this.STDCALCBATCH_CONFIGCODE = Integer.parseInt(value);
                }
                if ("log_refreshTransmitTime".equals(key)){
                    // Only an integer value of 1 turns the flag on. A non-numeric value throws and
                    // is caught below.
                    this.SALORDERLOG_REFRESHTRANSMITTIME = Integer.parseInt(value) == 1 ? Boolean.TRUE : Boolean.FALSE;
                }
            }
        }
        catch (Exception e){
            logger.error("获取批次失败。", e);
        }
    }

    /**
     * 标准成本卷算进度提示
     * @param opContent 操作内容。
     * @param nowComplete 当前进度。
     * @param total 总数。
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum, String progressId) {
        // Without a progress record for the id, as in automatic runs, the method does nothing.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }

        paramDto.setOpContent(opContent);
        // In additive mode, complete and total both grow by nowComplete. For example, 3 of 5 with
        // nowComplete 1 becomes 4 of 6, and a total that CadEmptyUtils treats as empty keeps it
        // that way.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
            paramDto.setTotal(paramDto.getTotal() + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }

        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }

        paramDto.setUnit(ResManager.loadKDString("步", "StdCostServiceImpl_13", MACC_CAD_MSERVICE, new Object[0]));
        paramDto.setDurationTimes(0);
        // -1 marks the end, so complete is set equal to the final total.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }
}
