/*
 * Creates planned-output collection bills for cross-period change or split logs by cloning an
 * existing bill of the same order entry and then overwriting its quantities and source fields from
 * each log. doExecute reads the map from order entry to logs out of the shared PlannedContext. It
 * reloads audited bills for those entries, drops logs that already have a bill, and keeps bills
 * with no log id as copy sources. createDiffDatePlanBill builds one clone per remaining log and
 * skips any clone whose bill number is already taken in this batch. New bills are appended to the
 * context's bill list and add count rather than saved here.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 处理跨期的变更/拆分单据，生成计划产量归集单
 * <p>
 *     1.获取跨期的变更/拆分数据
 *     2.循环生成日志id/订单分录id+日志id
 *     3.根据变更/拆分单+日志id与已存在的计划归集单比较
 *     4.复制构建生成计划归集单
 *     5.保存数据到缓存，统一保存
 */
public class CreatePlanDataDiffDateByLogAction extends AbstractPlannedAction {

    private static final Log logger = LogFactory.getLog(CreatePlanDataDiffDateByLogAction.class);

    /**
     * 订单id+订单分录id+日志id  对应生产子表的一行数据，用异常夸期单据进行排重
     */
    private Map<String, DynamicObject> idEntryIdCompleteMap;

    /**
     * Keeps the caller's map itself, not a copy, so entries removed in doExecute are also gone for
     * the caller.
     */
    public CreatePlanDataDiffDateByLogAction(Map<String, DynamicObject> idEntryIdCompleteMap) {
        this.idEntryIdCompleteMap = idEntryIdCompleteMap;
    }

    @Override
    protected void doExecute() {
        getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("处理跨期的变更/拆分单据", "CreatePlanDataDiffDateByLogAction_0", "macc-cad-mservice"));
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        Map<String, Set<MftOrderLog>> createPlanDataDiffDateByLogMap = getPlannedContext().getCreatePlanDataDiffDateByLogMap();
        // An empty or missing map means no cross-period logs were collected, so only a check note
        // and a log line are written.
        if (CadEmptyUtils.isEmpty(createPlanDataDiffDateByLogMap)) {
            getPlannedContext().getCollectReport().logCheckDesc(ResManager.loadKDString("不存在日志需要跨期生成计划产量归集单。", "CreatePlanDataDiffDateByLogAction_1", "macc-cad-mservice"));
            logger.info("不存在日志需要跨期生成 计划产量归集单");
            return;
        }
        Long accountOrgId = plannedArgs.getAccountOrgId();
        List<Long> costCenterIds = plannedArgs.getCostCenterIds();
        String appNum = plannedArgs.getAppNum();
        // 用于reload处理变更拆分变产量归集单
        HashSet<Long> idSet = new HashSet<>(createPlanDataDiffDateByLogMap.size());
        // 用于reload处理变更拆分变产量归集单
        HashSet<Long> entryIdtSet = new HashSet<>(createPlanDataDiffDateByLogMap.size());
        // 记录需要引入变更拆分单的日志id，为确保满足数量要求，和本次新增计划产量归集单
        HashSet<Long> formLogIdtSet = new HashSet<>(createPlanDataDiffDateByLogMap.size());
        // Keys look like "orderId-entryId", so "1001-2002" splits into 1001 and 2002. Log ids from
        // every entry's set are pooled in formLogIdtSet whatever the key format.
        for (Map.Entry<String, Set<MftOrderLog>> entry : createPlanDataDiffDateByLogMap.entrySet()) {
            String idAndEntryIdKey = entry.getKey();
            String[] splitStr = idAndEntryIdKey.split("-");
            if (splitStr.length == 2) {
                idSet.add(Long.parseLong(splitStr[0]));
                entryIdtSet.add(Long.parseLong(splitStr[1]));
            } else {
                // 正常逻辑不会发生
                logger.error("key值格式不正确 {}", idAndEntryIdKey);
            }
            Set<Long> collect = entry.getValue().stream()
                    .map(o -> o.getLogId()).collect(Collectors.toSet());
            formLogIdtSet.addAll(collect);
        }

        // reload计划产量归集单，查询之前是否已经生成计划产量归集单,此处为获取创建计划产量归集单的依据
        QFilter accountOrgQf = GroupCostHelper.getGroupOrgCostaccountQFilter(accountOrgId, plannedArgs.getCostAccountId(), "cad_plannedoutputbill");
        QFilter costCenterQf = new QFilter("costcenter", "in", costCenterIds);
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        QFilter sourceBillQf = new QFilter("sourcebill", "in", idSet);
        QFilter sourceEntryIdtQf = new QFilter("sourcebillentry", "in", entryIdtSet);
        // 计算日志是否生成时，需要保证对应计划产量归集单存在
        QFilter[] qFilters = new QFilter[]{sourceBillQf, sourceEntryIdtQf, accountOrgQf, costCenterQf, appnumQf, billStatusQf};
        // Only the fields needed for the duplicate check are read here; the full bills are loaded
        // later for cloning.
        DynamicObject[] existDiffDatePlanData = BusinessDataServiceHelper.load("cad_plannedoutputbill", "id,fromlogid,sourcebill,sourcebillentry", qFilters);

        // id重复利用
        idSet.clear();
        // idSet is reused to hold copy-source bill ids. A bill whose fromlogid is still pending
        // means that log is already done, so the log leaves the pending set and its
        // orderId-entryId-logId row leaves idEntryIdCompleteMap. A bill with an empty fromlogid is
        // an ordinary bill and becomes a copy source. Bills made from other logs are ignored.
        for (DynamicObject existDiffDatePlanDatum : existDiffDatePlanData) {
            Long sourcebill = existDiffDatePlanDatum.getLong("sourcebill");
            Long sourcebillentry = existDiffDatePlanDatum.getLong("sourcebillentry");
            Long fromlogid = existDiffDatePlanDatum.getLong("fromlogid");
            String key = sourcebill + "-" + sourcebillentry + "-" + fromlogid;
            // 日志已经生成了对应的计划产量归集单
            if (formLogIdtSet.remove(fromlogid)) {
                logger.info("单据 fromlogid {} 已经生成 id{} 的计划产量归集数据", fromlogid, existDiffDatePlanDatum.getLong("id"));
                // 生产子表移除
                idEntryIdCompleteMap.remove(key);
            } else if (CadEmptyUtils.isEmpty(fromlogid)) {
                // 非日志生成的计划产量归集单，作为复制来源
                idSet.add(existDiffDatePlanDatum.getLong("id"));
            }
        }

        // 不足以生产跨期单据
        if (idSet.size() < 1 || formLogIdtSet.size() < 1) {
            // Cloning needs at least one copy source and at least one unhandled log; without both,
            // nothing can be built.
            getPlannedContext().getCollectReport().logCheckDesc(ResManager.loadKDString("跨期变更/拆分单源单未生成计划产量归集单。", "CreatePlanDataDiffDateByLogAction_2", "macc-cad-mservice"));
            return;
        }

        // 用于保存跨期生成数据
        List<DynamicObject> saveDiffDatePlanDataByLog = new ArrayList<>(idSet.size() * 2);
        // 已生成（跨期）的计划产量归集单单据编号，用于重名排重
        List<DynamicObject> planOutPutBills = getPlannedContext().getPlanOutPutBills();
        // Starts with the bill numbers already in the context list. Numbers generated in the loop
        // below are added to it.
        Set<String> willSavePlanBillNoSet = planOutPutBills.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());

        // Loads the complete copy-source bills by id so every field can be cloned.
        DynamicObject[] existDiffDatePlanDataNoByLogs = BusinessDataServiceHelper.load(idSet.toArray(new Long[idSet.size()]),
                EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"));

        for (DynamicObject existDiffDatePlanDataNoByLog : existDiffDatePlanDataNoByLogs) {
            Long sourcebill = existDiffDatePlanDataNoByLog.getLong("sourcebill");
            Long sourcebillentry = existDiffDatePlanDataNoByLog.getLong("sourcebillentry");
            String key = sourcebill + "-" + sourcebillentry;
            // Map keys are orderId-entryId, so the lookup rebuilds that two-part form from the
            // loaded bill.
            Set<MftOrderLog> mftOrderLogs = createPlanDataDiffDateByLogMap.get(key);
            if (CadEmptyUtils.isEmpty(mftOrderLogs)) {
                // 正常逻辑逻辑，上面reload完成排重，set是不会为空的
                logger.error("未找到对应的日志生成数据 {}", key);
                continue;
            }
            for (MftOrderLog mftOrderLog : mftOrderLogs) {
                // A log is skipped once it is no longer in formLogIdtSet, either because it
                // matched an existing bill or because an earlier source bill already cloned it.
                if (!formLogIdtSet.contains(mftOrderLog.getLogId())) {
                    continue;
                }
                DynamicObject plan = createDiffDatePlanBill(existDiffDatePlanDataNoByLog, mftOrderLog, willSavePlanBillNoSet);
                if (plan != null) {
                    saveDiffDatePlanDataByLog.add(plan);
                    // Recording the new number and removing the log id means each log yields at
                    // most one bill per run, and any later clone with the same number is refused.
                    willSavePlanBillNoSet.add(plan.getString("billno"));
                    formLogIdtSet.remove(mftOrderLog.getLogId());
                }
            }
        }

        // Every clone may have been refused for a duplicate number, and then nothing is added to
        // the context.
        if (saveDiffDatePlanDataByLog.size() < 1) {
            getPlannedContext().getCollectReport().logCheckDesc(ResManager.loadKDString("跨期变更/拆分单共生成0条计划产量归集单。", "CreatePlanDataDiffDateByLogAction_3", "macc-cad-mservice"));
            logger.info("本次日志未生成跨期 计划产量归集单");
            return;
        }

        getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("跨期变更/拆分单共生成%s条计划产量归集单。", "CreatePlanDataDiffDateByLogAction_4", "macc-cad-mservice"), saveDiffDatePlanDataByLog.size()));
        // The bills are only queued in the shared list and counted in addNum; saving happens
        // outside this action.
        getPlannedContext().getPlanOutPutBills().addAll(saveDiffDatePlanDataByLog);
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + saveDiffDatePlanDataByLog.size());
    }

    /**
     * 生成计划产量归集单跨期单据
     *
     * @param willSavePlanBillNoSet        已生成（跨期）的计划产量归集单单据编号，用于重名排重，跳过此次生成
     */
    private DynamicObject createDiffDatePlanBill(DynamicObject existDiffDatePlanDataNoByLog, MftOrderLog mftOrderLog, Set<String> willSavePlanBillNoSet) {
        // Every field of the source bill is carried over, and only the fields set below differ.
        DynamicObject logPlanBillData = (DynamicObject) OrmUtils.clone(existDiffDatePlanDataNoByLog, existDiffDatePlanDataNoByLog.getDataEntityType(), true, true);

        String billNo = existDiffDatePlanDataNoByLog.getString("billno");
        // The new number is the source number, a dash, and the log's bill number: "P001" with log
        // "C9" gives "P001-C9". It is cut to 255 characters before the duplicate check.
        billNo = billNo.concat("-").concat(String.valueOf(mftOrderLog.getBillNo()));
        if (billNo.length() > 255) {
            // 超过255裁剪
            billNo = billNo.substring(0, 255);
        }
        // 同一批次已存在相同单据编号
        if (willSavePlanBillNoSet.contains(billNo)) {
            // 已经生成了跨期单据，跳过
            logger.info("跨期差异单单据编号{}已存在同批次其他成本中心计划产量归集差异单据，该单引入结束！", billNo);
            // A null return makes the caller skip this log, which then stays in the pending set.
            return null;
        }
        // 修改部分字段数据
        logPlanBillData.set("billno", billNo);
        // The business date and the quantity come from the log's change time and change quantity.
        logPlanBillData.set("bizdate", mftOrderLog.getBizTime());
        logPlanBillData.set("qty", mftOrderLog.getChangeQty());
        // 变更数量减去totalinqty后得到wip数量
        BigDecimal totalinQty = logPlanBillData.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : logPlanBillData.getBigDecimal("totalinqty");
        // wipqty is the change quantity minus the copied totalinqty, floored at zero, and a null
        // totalinqty counts as zero. A change of 100 with totalinqty 30 gives 70; with totalinqty
        // 120 it gives -20, so 0.
        totalinQty = mftOrderLog.getChangeQty().subtract(totalinQty);
        // 负值取0
        totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;

        logPlanBillData.set("wipqty", totalinQty);
        logPlanBillData.set("fromlogid", mftOrderLog.getLogId());
        logPlanBillData.set("source", mftOrderLog.getSource());
        // A bill with no cost account takes the one from the run arguments.
        if (logPlanBillData.get("costaccount") == null) {
            logPlanBillData.set("costaccount_id", getPlannedContext().getPlannedArgs().getCostAccountId());
        }
        String billtype = "";
        // Source codes "6" to "10" each map to one log bill type. Any other source leaves both
        // srcbilltype fields as an empty string.
        if ("6".equals(mftOrderLog.getSource())) {
            billtype = "pom_xmftorderlog";
        } else if ("7".equals(mftOrderLog.getSource())) {
            billtype = "pom_mftorder_splitlog";
        } else if ("8".equals(mftOrderLog.getSource())) {
            billtype = "om_xmftorderlog";
        } else if ("9".equals(mftOrderLog.getSource())) {
            billtype = "om_mftorder_splitog";
        } else if ("10".equals(mftOrderLog.getSource())) {
            billtype = "prop_xmftorderlog";
        }
        logPlanBillData.set("srcbilltype", billtype);
        logPlanBillData.set("srcbilltype_id", billtype);
        return logPlanBillData;
    }

}
