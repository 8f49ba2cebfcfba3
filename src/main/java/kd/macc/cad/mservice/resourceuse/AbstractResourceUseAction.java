/*
 * Provides shared behaviour for resource-use collection actions: it gates execution, saves the
 * collected resource-use bills and reports their failures, detects changed bills, fills in
 * material data, tracks progress, and builds resource absorption bills. Subclasses supply
 * doExecute, and setContext must be called before execute because nearly every helper reads or
 * writes the shared ResourceUseContext. That context collects error messages, the success count,
 * change snapshots and the validation flag. Absorption bills are only queued in the
 * ResourceAbsorbParam save list, while save() persists resource-use bills and deletes absorption
 * bills tied to failed ones.
 */
package kd.macc.cad.mservice.resourceuse;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description <p> 计入资源消耗量归集行为 抽象类</p>
 */

public abstract class AbstractResourceUseAction implements IResourceUseAction {



    /**
     * 小时单位：10
     */
    private static final String HOUR_UNIT  = "10";
    /**
     * 秒单位：8
     */
    private static final String SECOND_UNIT  = "8";


    private Log logger = LogFactory.getLog(AbstractResourceUseAction.class);

    /**
     * Shared state for the helpers below, set through setContext and read by execute, save,
     * dealExitsData, the progress methods and absorption creation; it stays null until set.
     */
    private ResourceUseContext resourceUseContext;

    /**
     * Subclass hook that holds the actual collection steps; execute calls it only when the context
     * allows continuing.
     */
    protected abstract void doExecute();
    /**
     * 根据参数执行对应的方法。
     *
     */
    @Override
    public void execute() {
        // Needs setContext to have run first; when the context says not to continue, the call does
        // nothing.
        if (this.resourceUseContext.isContinueExecute()) {
            this.doExecute();
        }
    }

    public ResourceUseContext getResourceUseContext() {
        return resourceUseContext;
    }

    /**
     * 设置资源耗用归集参数。
     * @param context
     */
    @Override
    public void setContext(ResourceUseContext context) {
        this.resourceUseContext = context;
    }

    /**
     * 根据源单删除变化记录信息
     * @param billIds
     */
    protected void delChangeRecord(Set<Long> billIds){
        // Together with the status condition below, removes only change records of these source
        // bills that are not yet settled, so settled ones survive a re-collection.
        QFilter filter = new QFilter("sourcebill", "in", billIds);
        filter.and(new QFilter("bizstatus", "!=","B"));//不删除已核算的变化记录
        DeleteServiceHelper.delete("sca_costchangerecord",new QFilter[] { filter });

    }

    /**
     * 查看是否存在已核算的变化记录，有则剔除以便后续过滤不归集
     * @param costAccountId
     * @param billIds
     * @return
     */
    protected List<Long> getChangeRecordBySettled(Long costAccountId, List<Long> billIds){
        // Queries settled (status B) change records for one cost account, then clears the caller's
        // list and refills it with their source bill ids, so the input list is modified and the
        // same instance returned. Example: input [1,2,3] with only 2 settled becomes [2].
        QFilter filter = new QFilter("sourcebill", "in", billIds);
        filter.and(new QFilter("bizstatus", "=","B"));
        filter.and(new QFilter("costaccount", "=",costAccountId));
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("sca_costchangerecord","sourcebill",new QFilter[] { filter });
        billIds.clear();
        sourceBills.forEach(p->billIds.add(p.getLong("sourcebill")));
        return billIds;
    }

    /**
     * 若新生成重复的单据，记录旧需要删除的源单ID和单据号
     * @param existResourceUse
     * @return
     */
    protected Map<Long, Long> entryIdResourceMap(DataSet existResourceUse){
        // Maps source entry id to existing bill id; a null or empty dataset gives an empty map,
        // and when two rows share a source entry id the later row's id overwrites the earlier.
        Map<Long, Long> idEntryIdResourceMap = Maps.newHashMapWithExpectedSize(128);
        if (existResourceUse == null || existResourceUse.isEmpty()) {
            return idEntryIdResourceMap;
        }
        for (Row row : existResourceUse) {
            Long id = row.getLong("id");
            Long srcentryid = row.getLong("srcentryid");
            idEntryIdResourceMap.put(srcentryid, id);
        }
        return idEntryIdResourceMap;
    }

    /**
     *已存在的耗用量归集单处理
     * @param idEntryIdCompleteMap 已存在的耗用量归集单缓存
     * @param srcAndTargetBillsMap 源单与目标单的映射关系
     * @param changeResourceMap 变动的单据
     * @param selectFields 选择字段
     * @param appNum 应用ID
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap,
        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,Map<String, DynamicObject> changeResourceMap,
        Set<String> selectFields, String appNum){
        // Nothing is compared when either the cached existing bills or the new bills are empty,
        // and changeResourceMap is left untouched.
        if(CadEmptyUtils.isEmpty(idEntryIdCompleteMap) || CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return;
        }

        // 判定业务数据是否变化
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTartgetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject newBill = srcAndTartgetBill.getValue();
            // Key is the bill number, a dash, then the source bill id, e.g. R001 and 9001 give
            // R001-9001; the cache of existing bills must use this same format or no match is
            // found and the bill is skipped.
            String key = newBill.getString("billno").concat("-").concat(newBill.getString("srcbillid"));
            DynamicObject oldBill = idEntryIdCompleteMap.get(key);
            if (oldBill == null) {
                continue;
            }
            // Both bills are flattened to strings over the same selected fields, so only those
            // fields decide whether a change is recorded.
            String oldBillStr = CommonCollConfigService.getBillInfoBySelectFields(oldBill, selectFields);
            String newBillStr = CommonCollConfigService.getBillInfoBySelectFields(newBill, selectFields);

            if (!oldBillStr.equals(newBillStr)) {
                // Changed bills go back to the caller, and the context keeps the old and new
                // snapshots joined by '#' under the same key.
                changeResourceMap.put(key, newBill);
                this.getResourceUseContext().getCostChangeContentMap().put(key, oldBillStr + "#" + newBillStr);
            }
        }

    }

    /**
     * 计入资源消耗量归集单表体资源单据体中,维护物料、辅助属性
     * @param resourceBill
     * @param costObject
     */
    protected void updateMaterialInfo(DynamicObject resourceBill,DynamicObject costObject){
        if(costObject == null){
            return;
        }
        //归集对象上物料信息
        long material = 0L;
        // Material and auxiliary property may be held as a loaded object or as a raw id, so each
        // is read both ways; a null costObject leaves the bill unchanged.
        if(costObject.get("material") instanceof DynamicObject){
            material = costObject.getLong("material.id");
        }else {
            material = costObject.getLong("material");
        }
        long auxpty = 0L;
        if(costObject.get("auxpty") instanceof DynamicObject){
            auxpty = costObject.getLong("auxpty.id");
        }else {
            auxpty = costObject.getLong("auxpty");
        }
        DynamicObjectCollection entryentity = resourceBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            long entryMaterial =0L;
            if(entry.get("material") instanceof DynamicObject){
                entryMaterial = entry.getLong("material.id");
            }else {
                entryMaterial = entry.getLong("material");
            }
            long entryAuxpty =0L;
            if(entry.get("auxpty") instanceof DynamicObject){
                entryAuxpty = entry.getLong("auxpty.id");
            }else {
                entryAuxpty = entry.getLong("auxpty");
            }
            // Only entries whose material or auxiliary property is empty get the cost object's
            // values; entries that already carry their own keep them.
            if(CadEmptyUtils.isEmpty(entryMaterial)){//为空则取归集对象上的物料
                entry.set("material",material);
            }
            if(CadEmptyUtils.isEmpty(entryAuxpty)){
                entry.set("auxpty",auxpty);
            }

        }
    }

    /**
     * 保存资源消耗归集单，记录异常日志
     * @param sourceBills
     * @param report
     * @return
     * @throws KDBizException
     */
    protected int save(List<DynamicObject> sourceBills, CollectReport report) {
        if (CollectionUtils.isEmpty(sourceBills)) {
            return 0;
        }
        // Target entity depends on the report's app number: pct writes to its own entity, and
        // every other value writes to the sca one.
        String entity = "sca_resourceuse";
        if("pct".equals(report.getAppNum())){
            entity="pct_resourceuse";
        }
        List<String> billNos = sourceBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("资源耗用量归集-引入的归集单编号：{}", JSON.toJSONString(billNos));
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", report.getAppNum());
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", entity,sourceBills.toArray(new DynamicObject[0]), operateOption);
        // Success count is the number of saved primary keys, zero when none are returned, and it
        // is stored in the context even when the save partly fails.
        int successQty = operateResult.getSuccessPkIds()==null?0:operateResult.getSuccessPkIds().size();
        this.getResourceUseContext().setSuccessNum(successQty);
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            ValidateResultCollection validateResult = operateResult.getValidateResult();
            // Error indexes point into sourceBills, whose order matches the array passed to the
            // save operation.
            HashSet<Integer> errorDataIndexs = validateResult.getErrorDataIndexs();
            Map<Long, DynamicObject> idErrorDynamicMap = new HashMap<>(16);
            Set<Long> resourceUseIds = new HashSet<>(16);
            for (Integer errorDataIndex : errorDataIndexs) {
                DynamicObject errorDynamic = sourceBills.get(errorDataIndex);
                String billno = errorDynamic.getString("billno");
                Object srcBillTypeObj = errorDynamic.get("srcbilltype");
                String srcbilltype="";
                // Source bill type may be a loaded object, read through its number, or a plain
                // value used in its string form.
                if(srcBillTypeObj instanceof DynamicObject){
                    srcbilltype = ((DynamicObject)srcBillTypeObj).getString("number");
                }else{
                    srcbilltype = srcBillTypeObj.toString();
                }

                if(!StringUtils.isEmpty(billno)){
                    // Text after the last dash is the sequence, and one more trailing dash segment
                    // is dropped from the rest. Example: A-B-3 gives source number A and sequence
                    // 3, so the error key is A@3@type; X-5 gives X and 5. Numbers without a dash
                    // log nothing.
                    int i = billno.lastIndexOf("-");
                    if(i!=-1){
                        String srcBillNo = billno.substring(0, i);
                        if(srcBillNo.lastIndexOf("-")!=-1)
                            srcBillNo = srcBillNo.substring(0,srcBillNo.lastIndexOf("-"));
                        String seq = billno.substring(i+1);
                        this.getResourceUseContext().logErrorMsg(srcBillNo.concat("@").concat(seq).concat("@").concat(srcbilltype),ResManager.loadKDString("生成资源耗用量归集单失败。", "AbstractResourceUseAction_2", "macc-cad-mservice", new Object[0]));
                    }
                }

                // Failed bills are tracked by source bill id for the duplicate lookup and by their
                // own id for absorption cleanup; zero ids are skipped.
                long billId = errorDynamic.getLong("srcbillid");
                if (!CadEmptyUtils.isEmpty(billId)) {
                    idErrorDynamicMap.put(billId, errorDynamic);
                }
                long id = errorDynamic.getLong("id");
                if (!CadEmptyUtils.isEmpty(id)) {
                    resourceUseIds.add(id);
                }
            }
            // 删除新建的资源吸收单，因为这里资源耗用量归集单没保存成功
            if (!resourceUseIds.isEmpty()) {
                // Deletes absorption bills whose source bill is one of the failed resource-use
                // bills.
                DeleteServiceHelper.delete("sca_resourceabsorb", new QFilter[]{new QFilter("sourcebill", "in", resourceUseIds)});
            }
            // 查询已存在的归集单，提示对应源单已正常归集
            if (!idErrorDynamicMap.isEmpty()) {
                Set<Long> ids = idErrorDynamicMap.keySet();
                // Looks for bills in the same entity and app number that already reference the
                // failed source bills, which shows the source was collected before.
                QFilter entryIdQf = new QFilter("srcbillid", "in", ids);
                QFilter appNumQf = new QFilter("appnum", "=", report.getAppNum());
                DynamicObjectCollection exists = QueryServiceHelper.query(entity, "bookdate,srcbillid", new QFilter[]{entryIdQf, appNumQf});
                Set<String> keySet = new HashSet<>(16);
                if (exists != null && !exists.isEmpty()) {
                    for (DynamicObject exist : exists) {
                        long sourceBillEntry = exist.getLong("srcbillid");
                        DynamicObject dynamicObject = idErrorDynamicMap.get(sourceBillEntry);
                        String billNo = dynamicObject.getString("billno");
                        if (CadEmptyUtils.isEmpty(billNo)) {
                            continue;
                        }
                        int splitIndex = billNo.lastIndexOf("-");
                        String sourceBillNo = billNo.substring(0, splitIndex);
                        Object srcBillTypeObj = dynamicObject.get("srcbilltype");
                        String srcBillType="";
                        if(srcBillTypeObj instanceof DynamicObject){
                            srcBillType = ((DynamicObject)srcBillTypeObj).getString("number");
                        }else{
                            srcBillType = srcBillTypeObj.toString();
                        }

                        Date bizDate = exist.getDate("bookdate");
                        String bizDateStr="";
                        if(bizDate!=null){
                            bizDateStr=DateUtils.formatDate(bizDate,"yyyy-MM-dd");
                        }

                        // Key uses sequence 0 and is deduplicated, so each source number and type
                        // gets at most one 'already collected' message; the booking date is
                        // formatted yyyy-MM-dd, or left empty when missing.
                        String key = sourceBillNo.concat("@").concat("0").concat("@").concat(srcBillType);
                        if (keySet.contains(key)) {
                            continue;
                        }
                        keySet.add(key);
                        this.getResourceUseContext().logErrorMsg(key,String.format(ResManager.loadKDString("源单已正常归集，记账日期“%s”。", "AbstractResourceUseAction_0", "macc-cad-mservice", new Object[0]),bizDateStr));
                    }
                }
            }
            // 记录异常信息
            logger.error("保存失败。" + errorInfo);
            // Marks the context as validated and the report as failed with the combined error
            // text. Only when the arguments' app number is sca is the failure raised as an
            // exception; other apps return the partial success count.
            this.getResourceUseContext().setValidate(true);
            report.setError(true);
            report.logTip(ResManager.loadKDString("数据保存发现异常。", "AbstractResourceUseAction_1", "macc-cad-mservice", new Object[0]), errorInfo);
            if("sca".equals(this.getResourceUseContext().getResourceUseArgs().getAppNum()))
                throw new KDBizException(errorInfo);
        }
        return successQty;
    }


    /**
     * 刷新进度
     * @param opContent 进度描述
     * @param nowComplete 当前进度
     * @param total 总进度
     * @param isAddNum 累加当前进度
     */
    protected  void refreshProgress(String opContent,int nowComplete,int total,Boolean isAddNum){
        ResourceUseContext resourceUseContext = this.getResourceUseContext();
        // Progress is kept by id through ProgressHelper; an unknown id ends the call without
        // touching the report.
        String progressId = resourceUseContext.getResourceUseArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if(paramDto==null)
            return;
        paramDto.setOpContent(opContent);
        // Either adds nowComplete to the stored count or replaces it, e.g. stored 3 with
        // nowComplete 2 gives 5 when adding and 2 otherwise. A zero total keeps the stored total.
        if(isAddNum){
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete+nowComplete);
        }else
            paramDto.setComplete(nowComplete);
        if(!CadEmptyUtils.isEmpty(total))
            paramDto.setTotal(total);
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractResourceUseAction_3", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        // nowComplete of -1 forces the completed count to equal the total, marking the progress
        // finished.
        if(nowComplete==-1)
            paramDto.setComplete(paramDto.getTotal());
        ProgressHelper.setProgressParam(progressId,paramDto);
        //计算进度,生成耗用量归集单时更新耗用量归集单表头进度
        setReportPressAndDur(progressId);
    }


    /**
     * 设置归集单的进度和用时
     */
    private void setReportPressAndDur(String progressId){
        // Percentage comes from getProgress, and the duration is measured from the report's
        // collection date re-read from the database.
        int progress =getProgress(progressId);

        //归集单id
        Long id = this.getResourceUseContext().getCollectReport().getId();
        String duration = "";
        QFilter qFilter = new QFilter("id","=",id);
        //重新查询耗时
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_colreport","coldate",qFilter.toArray());
        if(dynamicObject!=null){
            Date coldate = dynamicObject.getDate("coldate");
            if(coldate!=null){
                // Elapsed seconds since the collection date: values between 0 and 1 become 1 and
                // others are truncated, e.g. 0.3s gives 1 and 125.8s gives 125. Without a date,
                // the duration column is not updated.
                double time = (System.currentTimeMillis()-coldate.getTime())/1000.0;
                if(0<time && time<1){
                    time=1;
                }
                duration = String.valueOf((int)time);
            }
        }

        // Runs in a new transaction, so the progress update commits independently of the caller's
        // transaction.
        try (TXHandle handle = TX.requiresNew()) {
            DB.execute(DBRoute.of("cal"),"update t_cad_colreport set fprogress="+progress+(duration.isEmpty() ? "" : ",fduration="+duration) + " where fid ="+id);
        }
    }


    /**
     *  根据参数返回进度值。
     * @param progressId
     * @return
     */
    public int getProgress(String progressId) {
        if (StringUtils.isEmpty(progressId)) {
            return 0;
        }
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if(paramDto==null)
            return 0;
        // Percentage is truncated toward zero, e.g. 3 of 8 steps gives 37; a zero or empty total
        // or completed count gives 0.
        if (!CadEmptyUtils.isEmpty(paramDto.getTotal()) && !CadEmptyUtils.isEmpty(paramDto.getComplete())) {
            return (int)((double)paramDto.getComplete() / (double)paramDto.getTotal() * 100.0D);
        } else {
            return 0;
        }
    }

    /**
     * 生成资源耗用量归集单审核后，对应的吸收单生成
     * @param context
     * @param srcBill
     * @param targetBill
     * @param resourceSbsParam
     * @param otherProfitCenterGenAbsorb 是否拆分对方利润中心
     * @return
     */
    protected boolean createResourceAbsorbBill(ResourceUseContext context,
                                               DynamicObject srcBill, DynamicObject targetBill,
                                               ResourceAbsorbParam resourceSbsParam,Boolean otherProfitCenterGenAbsorb) {

        boolean flag = true;
        // Handles each cost account in the parameter; a bill qualifies only when it is booked on
        // or after that account's current period start.
        for (Long costAccount : resourceSbsParam.getCostAccountSet()) {
            Long period = resourceSbsParam.getCostAccountPeriodMap().get(costAccount);
            Date periodStart = resourceSbsParam.getPeriodTimeMap().get(period);
            Date bookDate = targetBill.getDate("bookdate");
            //记账日期是否在当前成本账簿的期间开始日期前
            if (periodStart != null && bookDate.compareTo(periodStart) >= 0) {
                DynamicObjectCollection res = targetBill.getDynamicObjectCollection("entryentity");
                if (!res.isEmpty()) {
                    // Only the first resource entry of the target bill is used for absorption.
                    DynamicObject resEntry = res.get(0);
                    // First call builds the absorption bill for the own profit center taken from
                    // the parameter.
                    createResourceAbsorbBillInfo(context,srcBill, targetBill, resourceSbsParam,false,resEntry, costAccount, bookDate,resourceSbsParam.getProfitCenter());

                    if(otherProfitCenterGenAbsorb){//勾选按对方利润中心拆分后，分录维护了对方利润中心
                        Long profitCenter = resourceSbsParam.getProfitCenter();//本方利润中心
                        Long otherProfitCenter = 0L;
                        if(resEntry.get("otherprofitcenter") instanceof DynamicObject){
                            otherProfitCenter = resEntry.getLong("otherprofitcenter.id");
                        }else {
                            otherProfitCenter = resEntry.getLong("otherprofitcenter");
                        }
                        // A second bill, flagged as other profit center, is built only when the
                        // entry names a non-empty other profit center that differs from the own
                        // one.
                        if(!CadEmptyUtils.isEmpty(otherProfitCenter) && !profitCenter.equals(otherProfitCenter)){
                             createResourceAbsorbBillInfo(context,srcBill, targetBill, resourceSbsParam, true,resEntry, costAccount, bookDate,otherProfitCenter);
                        }

                    }

                }
            }else {
                if(srcBill!=null)
                    logger.info("单据==>{}记账日期在当前期间开始日期之前，不生成费用吸收成本单", srcBill.getString("billno"));
            }

        }
        return flag;
    }

    /**
     * 根据资源耗用量归集单生成资源吸收单
     * @param srcBill
     * @param targetBill
     * @param resourceSbsParam
     * @param profitCenterGenAbsorb 是否按对方利润中心拆分
     * @param resEntry
     * @param costAccount
     */
    private boolean createResourceAbsorbBillInfo(ResourceUseContext context,DynamicObject srcBill, DynamicObject targetBill, ResourceAbsorbParam resourceSbsParam,boolean profitCenterGenAbsorb, DynamicObject resEntry, Long costAccount, Date bookDate,Long otherProfitCenter) {
        DynamicObject resourceObj = null;
        if(!profitCenterGenAbsorb){
            // Price entry is looked up by bill number, with the suffix _WX for the other profit
            // center case; without one, an error is logged against the source bill and no bill is
            // made.
            resourceObj = resourceSbsParam.getResourceMap().get(targetBill.getString("billno"));
        }else{
            resourceObj = resourceSbsParam.getResourceMap().get(targetBill.getString("billno")+"_WX");
        }
        if (resourceObj == null) {

            try{
            if(srcBill!=null){
                if(!profitCenterGenAbsorb){
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”对应的资源未维护自制/外协资源标准价目表，按0费率计算吸收费用。", "AbstractResourceUseAction_4", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("subentryseq")));
                }else{
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”对应的资源未维护外协资源标准价目表，按0费率计算对方利润中心的吸收费用。", "AbstractResourceUseAction_5", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("subentryseq")));
                }
            }
            }catch(Exception e){
                // Failures while writing that message, such as a missing sub-entry sequence, are
                // only logged, so processing continues.
                logger.info("未配置子分录，写报告报错："+e);
            }
            return false;
        }
        String calcBasis = resourceObj.getString("calcbasis");
        BigDecimal unitPrice = resourceObj.getBigDecimal("amount");
        String resourceUnit = resourceObj.getString("resourceunit.id");
        BigDecimal qty;
        // With calc basis 001 the price comes from the resource's qty field and the quantity from
        // actual work hours; 002 uses actual use, and any other value uses the actual batch count.
        if ("001".equals(calcBasis)) {
            unitPrice = resourceObj.getBigDecimal("qty");
            String workHour = "";
            if(resEntry.get("workhour") instanceof DynamicObject){
                workHour = resEntry.getString("workhour.id");
            }else {
                workHour = resEntry.getString("workhour");
            }

            BigDecimal factHour = resEntry.getBigDecimal("facthour");

            if(factHour.compareTo(BigDecimal.ZERO)!=0){
                //将实际工时单位，转换为归集耗时单位
                //获取工时单位
                BigDecimal hourQty;
                // Work hours are first normalised to minutes, then converted to the resource's
                // time unit. Example: 1.5 in hours becomes 90 minutes, which is 5400 for a
                // resource measured in seconds or 1.5 again for one in hours; other units pass
                // through as minutes.
                switch(workHour){
                    case HOUR_UNIT://工时单位等于小时时，需要转换成分钟
                        hourQty = factHour.multiply(new BigDecimal(60));
                        break;
                    case SECOND_UNIT://工时单位等于秒时，需要转换成分钟
                        hourQty = factHour.divide(new BigDecimal(60),10,RoundingMode.HALF_UP);
                        break;
                    default:
                        hourQty = factHour;
                        break;
                }

                //将归集耗时单位，转换为自制/外协资源耗时单位
                if(HOUR_UNIT.equals(resourceUnit)){//耗时单位等于小时时，需要由分钟转换成小时
                    hourQty = hourQty.divide(new BigDecimal(60),10,RoundingMode.HALF_UP);
                }
                if(SECOND_UNIT.equals(resourceUnit)){//耗时单位等于秒时，需要由分钟转换成秒
                    hourQty = hourQty.multiply(new BigDecimal(60));
                }
                qty = hourQty;
            }else {
                // Zero hours skip conversion, and the zero check below then stops bill creation.
                qty = factHour;
            }

        } else if ("002".equals(calcBasis)) {
            qty = resEntry.getBigDecimal("factuse");
        } else {
            qty = resEntry.getBigDecimal("factbatch");
        }

        // A zero quantity produces no absorption bill.
        if(BigDecimal.ZERO.compareTo(qty)==0){
            logger.info("资源耗用量归集单==>{}对应的实际工时为0", targetBill.getString("billno"));
            return false;
        }

        // The account's currency is used later to read price and amount precisions from the
        // currency map, so that currency must be present there.
        Long currey = resourceSbsParam.getCostActCurrMap().get(costAccount);

        qty = qty.setScale(10, RoundingMode.HALF_UP);


        //生成吸收单
        int seq = resEntry.getInt("seq")+1;
        DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
        resourceAbsorb.set("billno", targetBill.getString("billno")+"-"+seq+(profitCenterGenAbsorb?"wx":"")); //修改序号
        resourceAbsorb.set("period", resourceSbsParam.getPeriodByDate(bookDate, costAccount).getLong("id"));
        resourceAbsorb.set("org", resourceSbsParam.getAccountOrg());
        resourceAbsorb.set("costaccount", costAccount);
        resourceAbsorb.set("costcenter", targetBill.getLong("costcenter.id"));
        //勾选按对方利润中心拆分时，标记为是对方利润中心，并记录对方利润中心
        resourceAbsorb.set("profitcenter", otherProfitCenter);
        resourceAbsorb.set("isotherprofitcenter", profitCenterGenAbsorb);

        resourceAbsorb.set("sourcetype", "R"); //来源类型为资源耗用量归集
        Object resource = targetBill.get("resource");
        long resourceId;
        // Resource may be a loaded object or a plain Long id.
        if(resource instanceof DynamicObject){
            resourceId = ((DynamicObject)resource).getLong("id");
        }else {
            resourceId = (Long)resource;
        }
        resourceAbsorb.set("resource", resourceId);
        resourceAbsorb.set("bizdate", targetBill.get("bizdate")); //业务日期取资源耗用量归集单的业务日期
        resourceAbsorb.set("bookdate", bookDate); //记账日期取资源耗用量归集单的记账日期
        resourceAbsorb.set("resourceusebillno", targetBill.get("billno")); //关联资源耗用量归集单
        resourceAbsorb.set("resourceuserow", seq); //资源耗用量归集单中对应子分录行号
        resourceAbsorb.set("costobject", resourceSbsParam.getCostObject());//成本对象取自对象
        resourceAbsorb.set("opra", resEntry.get("opra")); //作业编码
        resourceAbsorb.set("currency", currey);
        resourceAbsorb.set("material", resEntry.get("material"));
        resourceAbsorb.set("auxpty", resEntry.get("auxpty"));
        resourceAbsorb.set("billstatus", "C");
        resourceAbsorb.set("sourcebill", targetBill.getLong("id")); //记录资源耗用量归集单的内码
        resourceAbsorb.set("sourcebillentry", resEntry.getLong("id")); //吸收单的来源单据分录id追溯为资源耗用量归集资源明细的id
        resourceAbsorb.set("calcbasis", calcBasis);
        //工艺路线、工序、工序编码
        resourceAbsorb.set("route",targetBill.get("route"));
        resourceAbsorb.set("processseq",targetBill.get("processseq"));
        resourceAbsorb.set("operationno",targetBill.get("operationno"));

        if(resEntry.containsProperty("description")){
            resourceAbsorb.set("description", resEntry.getString("description"));
        }

        // Creator, modifier and auditor are all the current user, and one timestamp fills all
        // three dates.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        resourceAbsorb.set("creator", currUserId);
        resourceAbsorb.set("modifier", currUserId);
        resourceAbsorb.set("auditor", currUserId);
        resourceAbsorb.set("createtime", date);
        resourceAbsorb.set("modifytime", date);
        resourceAbsorb.set("auditdate", date);


        //生产订单分录取资源耗用量归集单上的生产订单分录
        resourceAbsorb.set("processentryid",targetBill.get("processentryid"));

        // The main row uses the resource's element. The price is rounded to the currency's price
        // precision, and the amount is qty times price rounded to amount precision, e.g. qty 2 and
        // price 12.345 with precision 2 give 24.69.
        DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");
        DynamicObject dynamicObject = entryEntity.addNew();
        dynamicObject.set("element", resourceObj.get("element"));
        dynamicObject.set("subelement", resourceObj.get("subelement"));
        dynamicObject.set("baseunit", resourceObj.get("resourceunit"));
        dynamicObject.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
        dynamicObject.set("unitprice", unitPrice.setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("priceprecision"), RoundingMode.HALF_UP));
        dynamicObject.set("amount", qty.multiply(unitPrice).setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("amtprecision"), RoundingMode.HALF_UP));
        // Each attached entry on the resource adds a row with the same quantity; its price is
        // attaqty, or attaamt when the resource's element equals ElementConstant.OUTWORK_ID.
        DynamicObjectCollection objs = resourceObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : objs) {
            DynamicObject subEntry = entryEntity.addNew();
            subEntry.set("element", obj.get("attaelement"));
            subEntry.set("subelement", obj.get("attasubelement"));
            subEntry.set("baseunit", resourceObj.get("resourceunit"));
            subEntry.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
            BigDecimal price = obj.getBigDecimal("attaqty");
            if(resourceObj.getLong("element.id")==ElementConstant.OUTWORK_ID){
                price = obj.getBigDecimal("attaamt");
            }
            subEntry.set("unitprice", price.setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("priceprecision"), RoundingMode.HALF_UP));
            subEntry.set("amount", qty.multiply(price).setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("amtprecision"), RoundingMode.HALF_UP));
        }

        // The bill is only queued in the parameter's save list, and persisting it is left to the
        // caller.
        resourceSbsParam.getSaveList().add(resourceAbsorb);

        return true;
    }


    /**
     * 根据是否有来源单判断对象类型，并匹配对象信息。
     *
     * @param acctOrg
     * @param srcAndTargetBillsMap
     * @return
     */
    protected Map<Long, Boolean> getMaterialMap(Long acctOrg, Long costAccountId, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,TreeMap<String,String> collConfigRuleMappingMap,Map<Long, Long> manuToMaterialMap) {
        // 记录所有的物料
        Set<Long> materialIds = new HashSet<>(10);
        DynamicObject srcBillDyn;
        DynamicObject targetBillDyn;
        for(Map.Entry<DynamicObject,DynamicObject> srcAndTargetBills:srcAndTargetBillsMap.entrySet()){
            srcBillDyn=srcAndTargetBills.getKey();
            targetBillDyn=srcAndTargetBills.getValue();

            Long materialId = 0L;
            // Material ids are gathered only for targets without a cost object (no costobject
            // property, no entries, or none on the first entry), and only when the mapping names a
            // non-empty material field.
            if ((!targetBillDyn.containsProperty("costobject")
                    || CadEmptyUtils.isEmpty(targetBillDyn.getDynamicObjectCollection("entryentity"))
                    || (targetBillDyn.getDynamicObjectCollection("entryentity").get(0)).getDynamicObject("costobject") == null)
                    && collConfigRuleMappingMap!=null && collConfigRuleMappingMap.containsKey("material")
                    && !CadEmptyUtils.isEmpty(collConfigRuleMappingMap.get("material"))) {
                String material1Field = collConfigRuleMappingMap.get("material");
                //物料映射到生产订单分录时，通过生产订单分录取物料
                if("sumentry.manufactureentryid".equals(collConfigRuleMappingMap.get("material")) ){
                    materialId = manuToMaterialMap==null ? Long.valueOf(0L) : manuToMaterialMap.get(srcBillDyn.get(material1Field));
                }else {
                    materialId = Long.parseLong(srcBillDyn.get(material1Field).toString());
                }
                materialIds.add(materialId);
            }
        }
        // 获取物料的辅助属性信息
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg, costAccountId);
        return materialMap;
    }
}
