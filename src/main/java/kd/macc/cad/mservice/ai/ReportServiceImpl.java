/*
 * Builds two report objects, each wrapped in a CustomApiResult. The diagnostic report streams the
 * check results of one task and groups the rows by check item. Each group becomes an item with an
 * error code, a description, a department, a suggested fix and its distinct error details. The
 * daily report counts material run records in a date range by status and adds a count of failed
 * checks per check item code. It also adds the ten largest cost changes, comparing the new costs
 * of successful materials with costs under the linked accounting cost type. Two static maps, keyed
 * by check item number, supply descriptions and fixes, and both public methods turn any exception
 * into a fail result with code 50002 instead of throwing.
 */
package kd.macc.cad.mservice.ai;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.mservice.ai.dto.CostChangeTopDTO;
import kd.macc.cad.mservice.ai.dto.DailyReportDTO;
import kd.macc.cad.mservice.ai.dto.DiagnosticItemDTO;
import kd.macc.cad.mservice.ai.dto.DiagnosticReportDTO;
import kd.macc.cad.mservice.ai.helper.AiCalcHelper;
import kd.macc.cad.mservice.ai.helper.DepartmentMapper;

/**
 * AI智能卷算报告服务实现
 * <p>
 * 提供诊断报告生成、卷算日报生成。
 */
public class ReportServiceImpl {

    private static final Log logger = LogFactory.getLog(ReportServiceImpl.class);

    // 错误码描述映射
    private static final Map<String, String> ERROR_CODE_DESC;

    // 错误修复建议映射
    private static final Map<String, String> ERROR_CODE_FIX;

    static {
        // Covers 13 codes: 01 to 06, 08 to 10 and 16 to 19. The strings are loaded once, when the
        // class initializes. For a code not listed here, buildDiagnosticItem falls back to the
        // checkResultDesc text of the row.
        Map<String, String> descMap = new HashMap<>(16);
        descMap.put("CALC-STDCALC-01",
                ResManager.loadKDString("成本类型关联了未生效的成本更新单", "ReportServiceImpl_0", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-02",
                ResManager.loadKDString("BOM结构存在循环", "ReportServiceImpl_1", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-03",
                ResManager.loadKDString("按取价规则未找到有效的物料标准价目表", "ReportServiceImpl_2", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-04",
                ResManager.loadKDString("工艺路线资源未维护或未设置自制资源标准费率价目表", "ReportServiceImpl_3", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-05",
                ResManager.loadKDString("产品委外未设置产品委外标准价目表", "ReportServiceImpl_4", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-06",
                ResManager.loadKDString("联副产品的主产品标准成本小于等于0", "ReportServiceImpl_5", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-08",
                ResManager.loadKDString("勾选了跳层标识的组件，未维护BOM", "ReportServiceImpl_6", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-09",
                ResManager.loadKDString("卷算档案超过存储套数", "ReportServiceImpl_7", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-10",
                ResManager.loadKDString("副产品未找到对应的物料标准价目表", "ReportServiceImpl_8", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-16",
                ResManager.loadKDString("未发现符合条件的BOM", "ReportServiceImpl_9", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-17",
                ResManager.loadKDString("外协资源标准费率价目表缺失", "ReportServiceImpl_10", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-18",
                ResManager.loadKDString("主产品未维护产品组或联副产品不全", "ReportServiceImpl_11", "macc-cad-mservice"));
        descMap.put("CALC-STDCALC-19",
                ResManager.loadKDString("按工艺路线规则未找到有效的工艺路线", "ReportServiceImpl_12", "macc-cad-mservice"));
        // The wrapper keeps this shared static lookup read-only for every caller after
        // initialization.
        ERROR_CODE_DESC = Collections.unmodifiableMap(descMap);

        // Has the same 13 keys as the description map. Any other code gets the generic "contact
        // the system administrator" text in buildDiagnosticItem.
        Map<String, String> fixMap = new HashMap<>(16);
        fixMap.put("CALC-STDCALC-01",
                ResManager.loadKDString("请财务部门确认并生效或删除未生效的成本更新申请单", "ReportServiceImpl_13", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-02",
                ResManager.loadKDString("请制造部门检查BOM结构，消除循环引用", "ReportServiceImpl_14", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-03",
                ResManager.loadKDString("请财务部门维护物料标准价目表，确保取价规则匹配", "ReportServiceImpl_15", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-04",
                ResManager.loadKDString("请制造部门维护工艺路线资源费率价目表", "ReportServiceImpl_16", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-05",
                ResManager.loadKDString("请财务部门维护产品委外标准价目表", "ReportServiceImpl_17", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-06",
                ResManager.loadKDString("请制造部门检查联副产品主产品标准成本，确保大于0", "ReportServiceImpl_18", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-08",
                ResManager.loadKDString("请制造部门为勾选跳层标识的组件维护BOM", "ReportServiceImpl_19", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-09",
                ResManager.loadKDString("请系统管理员清理历史卷算档案或增加存储套数配置", "ReportServiceImpl_20", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-10",
                ResManager.loadKDString("请财务部门维护副产品对应的物料标准价目表", "ReportServiceImpl_21", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-16",
                ResManager.loadKDString("请制造部门检查BOM是否已审核生效，或确认成本类型核算范围配置", "ReportServiceImpl_22", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-17",
                ResManager.loadKDString("请制造部门维护外协资源标准费率价目表", "ReportServiceImpl_23", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-18",
                ResManager.loadKDString("请制造部门维护主产品产品组，并确保联副产品配置完整", "ReportServiceImpl_24", "macc-cad-mservice"));
        fixMap.put("CALC-STDCALC-19",
                ResManager.loadKDString("请制造部门维护工艺路线，确保符合取价规则", "ReportServiceImpl_25", "macc-cad-mservice"));
        ERROR_CODE_FIX = Collections.unmodifiableMap(fixMap);
    }

    /**
     * 根据任务ID生成诊断报告
     * <p>
     * 汇总任务的所有错误信息，生成错误代码、描述、涉及部门、修复建议。
     * </p>
     *
     * @param taskId 任务ID
     * @return 诊断报告
     */
    public CustomApiResult<DiagnosticReportDTO> generateDiagnosticReport(Long taskId) {
        logger.info("生成诊断报告，taskId={}", taskId);

        try {
            // 任务ID集合（用于 queryCheckResults 查询）
            Set<Long> taskIds = new HashSet<>(2);
            // queryCheckResults takes a set of task ids, so the single id is wrapped in a small
            // set.
            taskIds.add(taskId);

            // 构建诊断报告DTO
            DiagnosticReportDTO report = new DiagnosticReportDTO();
            report.setTaskId(taskId);
            // The report time is the server's current time when the report is built, not a time
            // taken from the task.
            report.setReportTime(new Date());

            // 使用 LinkedHashMap 按检查项ID分组，保持插入顺序
            Map<Long, List<DiagnosticRowData>> groupedByItem = new LinkedHashMap<>();
            // The cost type is read only from the first streamed row, on the assumption that it is
            // the same for all rows of one task. When there are no rows, costTypeId is never set
            // on the report.
            boolean first = true;

            // 流式查询检查结果
            try (DataSet ds = AiCalcHelper.queryCheckResults(taskIds)) {
                // The try-with-resources block closes the DataSet even when reading a row throws,
                // and that exception then reaches the outer catch.
                while (ds.hasNext()) {
                    Row row = ds.next();

                    // 从第一条记录获取成本类型ID
                    if (first) {
                        report.setCostTypeId(row.getLong("costtype"));
                        first = false;
                    }

                    // 提取检查项 ID
                    Long checkItemId = row.getLong("checkitem");

                    // 构建行数据（使用非实体列：checkitemnumber, checkresultdesc, errordesc）
                    DiagnosticRowData rowData = new DiagnosticRowData();
                    rowData.checkItemNumber = row.getString("checkitemnumber");
                    rowData.checkResultDesc = row.getString("checkresultdesc");
                    rowData.errorDesc = row.getString("errordesc");

                    // 分组存储
                    if (!groupedByItem.containsKey(checkItemId)) {
                        // A new group is created only when a row is about to be added to it, so
                        // every group holds at least one row. The LinkedHashMap keeps check items
                        // in the order they first appear in the query.
                        groupedByItem.put(checkItemId, new ArrayList<>());
                    }
                    groupedByItem.get(checkItemId).add(rowData);
                }
            }

            // An empty result is still a success: the items list is empty and only a warning text
            // marks it.
            if (groupedByItem.isEmpty()) {
                report.setItems(Collections.emptyList());
                report.setWarnMessage(ResManager.loadKDString("无检查记录", "ReportServiceImpl_26", "macc-cad-mservice"));
                logger.info("诊断报告：无检查记录，taskId={}", taskId);
                return CustomApiResult.success(report);
            }

            // 构建诊断项列表
            List<DiagnosticItemDTO> items = new ArrayList<>(groupedByItem.size());

            // 处理每个检查项的错误信息
            for (Map.Entry<Long, List<DiagnosticRowData>> entry : groupedByItem.entrySet()) {
                // buildDiagnosticItem reads rows.get(0), which relies on each group being
                // non-empty as ensured above.
                DiagnosticItemDTO item = buildDiagnosticItem(entry.getValue());
                items.add(item);
            }
            report.setItems(items);

            logger.info("诊断报告生成完成，taskId={}，诊断项数={}", taskId, items.size());
            return CustomApiResult.success(report);

        } catch (Exception e) {
            logger.error("生成诊断报告异常，taskId={}", taskId, e);
            // The message is the localized template formatted with the exception message. If that
            // message is null, String.format writes the text "null".
            return CustomApiResult.fail("50002",
                    String.format(ResManager.loadKDString("生成诊断报告异常：%s", "ReportServiceImpl_27", "macc-cad-mservice"), e.getMessage()));
        }
    }

    /**
     * 生成卷算日报
     * <p>
     * 汇总指定日期范围内的卷算统计信息。
     * </p>
     *
     * @param costTypeId 成本类型ID
     * @param startDate  开始日期
     * @param endDate    结束日期
     * @return 卷算日报
     */
    public CustomApiResult<DailyReportDTO> generateDailyReport(Long costTypeId, Date startDate, Date endDate) {
        logger.info("生成卷算日报，costTypeId={}，startDate={}，endDate={}", costTypeId, startDate, endDate);

        try {
            // Start and end are normalized through DateUtils. They then act as inclusive bounds
            // (>= and <=) in the run-date filter below, and again in the error-distribution and
            // cost queries.
            Date start = DateUtils.getDayStartTime(startDate);
            Date end = DateUtils.getDayEndTime(endDate);

            // Limits the material run records to the given cost type and to run dates within the
            // normalized range.
            QFilter dateFilter = new QFilter("rundate", ">=", start)
                    .and("rundate", "<=", end)
                    .and("costtype", "=", costTypeId);

            // 流式查询：统计卷算状态，并收集成功物料的 keycol（用于后续查询新成本）
            int totalMaterials = 0;
            int successCount = 0;
            int failCount = 0;
            List<String> successKeycols = new ArrayList<>();

            try (DataSet matDs = QueryServiceHelper.queryDataSet("generateDailyReport#matRecords",
                    "cad_aiautocalcmatrange", "id,status,rundate,costtype,keycol", new QFilter[]{dateFilter}, null)) {
                while (matDs.hasNext()) {
                    Row row = matDs.next();
                    // Every record counts toward the total, whatever its status.
                    totalMaterials++;
                    String status = row.getString("status");
                    // Status "2" counts as success and "3" as failure, and any other status counts
                    // only toward the total. For example, statuses 2, 3 and 1 give total 3,
                    // success 1 and fail 1.
                    if ("2".equals(status)) {
                        successCount++;
                        String keycol = row.getString("keycol");
                        // A successful record with a blank keycol still counts as a success but
                        // cannot appear in the cost-change list. A keycol repeated on several rows
                        // is added once per row.
                        if (keycol != null && !keycol.isEmpty()) {
                            successKeycols.add(keycol);
                        }
                    } else if ("3".equals(status)) {
                        failCount++;
                    }
                }
            }

            // 构建卷算日报DTO
            DailyReportDTO report = new DailyReportDTO();
            report.setReportDate(new Date());

            // With no records, the report is returned early: the total is zero, the list and map
            // are empty, a warning is set, and success and fail counts are never assigned.
            if (totalMaterials == 0) {
                report.setTotalMaterials(0);
                report.setCostChangeTop10(Collections.emptyList());
                report.setErrorDistribution(Collections.emptyMap());
                report.setWarnMessage(ResManager.loadKDString("无卷算记录", "ReportServiceImpl_28", "macc-cad-mservice"));
                logger.info("日报：无卷算记录，costTypeId={}，startDate={}，endDate={}", costTypeId, startDate, endDate);
                return CustomApiResult.success(report);
            }

            report.setTotalMaterials(totalMaterials);
            report.setSuccessCount(successCount);
            // 耗时暂不统计
            report.setFailCount(failCount);
            // The average elapsed time is always reported as 0.
            report.setAvgElapsedMs(0L);

            // 错误分布按日期过滤（而非全量任务结果）
            Map<String, Integer> errorDist = buildErrorDistribution(start, end);
            report.setErrorDistribution(errorDist);

            // 成本变化 Top10：复用已查询的 successKeycols，避免重复查询
            List<CostChangeTopDTO> top10 = queryCostChangeTop10(costTypeId, start, end, successKeycols);
            report.setCostChangeTop10(top10);

            logger.info("日报生成完成，总物料={}，成功={}，失败={}", totalMaterials, successCount, failCount);
            return CustomApiResult.success(report);

        } catch (Exception e) {
            logger.error("生成卷算日报异常，costTypeId={}，startDate={}，endDate={}", costTypeId, startDate, endDate, e);
            // Same failure shape as the diagnostic report: code 50002 with the exception message
            // filled into a localized template.
            return CustomApiResult.fail("50002",
                    String.format(ResManager.loadKDString("生成日报异常：%s", "ReportServiceImpl_29", "macc-cad-mservice"), e.getMessage()));
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 构建诊断项
     *
     * @param rows 同一检查项的所有错误行
     * @return 诊断项DTO
     */
    private DiagnosticItemDTO buildDiagnosticItem(List<DiagnosticRowData> rows) {
        // All rows passed in belong to one check item, so the code and the fallback description
        // are taken from the first row only.
        DiagnosticItemDTO item = new DiagnosticItemDTO();

        // 取第一行的检查项信息
        String errorCode = rows.get(0).checkItemNumber;
        // The static map wins over the row text. The row's checkResultDesc is used only when the
        // code has no entry, and it may itself be null.
        String desc = ERROR_CODE_DESC.getOrDefault(errorCode, rows.get(0).checkResultDesc);
        item.setErrorCode(errorCode);
        item.setErrorDescription(desc);

        // 设置涉及部门
        item.setDepartment(DepartmentMapper.toDepartment(errorCode));

        // 设置修复建议
        item.setSuggestedFix(ERROR_CODE_FIX.getOrDefault(errorCode,
                ResManager.loadKDString("请联系系统管理员", "ReportServiceImpl_30", "macc-cad-mservice")));

        // 收集所有错误详情（去重）
        List<String> errorDetails = new ArrayList<>();
        // Keeps each non-empty errorDesc once, in first-seen order. For example, "A", "", "A", "B"
        // gives ["A", "B"]; the contains check scans the list built so far.
        for (DiagnosticRowData row : rows) {
            String errDesc = row.errorDesc;
            if (errDesc != null && !errDesc.isEmpty() && !errorDetails.contains(errDesc)) {
                errorDetails.add(errDesc);
            }
        }
        item.setErrorDetails(errorDetails);

        return item;
    }

    /**
     * 诊断报告行数据（内部使用）
     */
    private static class DiagnosticRowData {
        /**
         * Holds the three string columns copied from one check-result row while the rows are being
         * grouped.
         */
        String checkItemNumber;
        String checkResultDesc;
        String errorDesc;
    }

    /**
     * 构建错误分布（按日期过滤）
     * <p>
     * 统计指定日期范围内失败检查项的分布情况。
     * </p>
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return key=检查项编码，value=失败次数
     */
    private Map<String, Integer> buildErrorDistribution(Date startDate, Date endDate) {
        // Maps a check item number to how many failed results were created in the range. For
        // example, numbers X, X, Y give {X=2, Y=1}, and a null number would become a null key.
        Map<String, Integer> dist = new HashMap<>();

        // 按创建日期过滤检查结果
        QFilter dateFilter = new QFilter("createtime", ">=", startDate)
                .and("createtime", "<=", endDate);

        // 查询该日期范围内失败的 checkitem.number
        QFilter failFilter = new QFilter("checkresult",
                "=", "2");
        // Checkresult "2" is taken as a failure, and creation times are inclusive at both ends. A
        // null collection simply leaves the map empty.
        DynamicObjectCollection failItems = QueryServiceHelper.query(
                "cad_calccheckresult",
                "checkitem,checkitem.number",
                new QFilter[]{dateFilter, failFilter});

        if (failItems != null) {
            for (DynamicObject row : failItems) {
                String errorCode = row.getString("checkitem.number");
                dist.put(errorCode, dist.getOrDefault(errorCode, 0) + 1);
            }
        }

        return dist;
    }

    /**
     * 查询成本变化 Top10
     * <p>
     * 查询卷算成功物料（successKeycols）的新标准成本，与核算成本类型
     * 最大失效日期记录的标准成本比较，找出变化金额最大的前10个物料。
     * </p>
     *
     * @param costTypeId     成本类型ID
     * @param startDate      开始日期
     * @param endDate        结束日期
     * @param successKeycols 卷算成功的物料键（从 generateDailyReport 中已查询的结果复用）
     * @return 成本变化 Top10 列表
     */
    private List<CostChangeTopDTO> queryCostChangeTop10(Long costTypeId, Date startDate, Date endDate,
                                                         List<String> successKeycols) {
        // Each early return below hands back this same empty list.
        List<CostChangeTopDTO> result = new ArrayList<>(16);

        // With no successful materials there is nothing to compare, so the accounting cost type is
        // never looked up.
        if (successKeycols == null || successKeycols.isEmpty()) {
            return result;
        }

        // 1. 获取核算成本类型ID
        Long accountingCostTypeId = resolveAccountingCostTypeId(costTypeId);
        if (accountingCostTypeId == null) {
            logger.warn("未找到核算成本类型，costTypeId={}", costTypeId);
            return result;
        }

        // 2. 查询新成本：按卷算成功的 keycol 查询 cad_matcostinfo
        // 过滤有效期与 startDate~endDate 重叠的记录
        QFilter simFilter = new QFilter("costtype", "=", costTypeId)
                .and("effectdate", "<=", endDate)
                .and("expdate", ">=", startDate)
                .and("keycol", "in", successKeycols.toArray(new String[0]));

        // 按 keycol 汇总成本明细的 standardcost
        // Object[] {matnumber, matname, auxpty, newCost}
        Map<String, Object[]> newCostMap = new HashMap<>();
        // The query reads cost-detail entry rows, so one keycol can appear once per entry. Summing
        // them gives that material's total standard cost.
        try (DataSet newDs = QueryServiceHelper.queryDataSet("queryCostChangeTop10#new",
                "cad_matcostinfo",
                "keycol,material.number matnumber,material.name matname,auxpty,entryentity.standardcost standardcost",
                new QFilter[]{simFilter}, null)) {
            while (newDs != null && newDs.hasNext()) {
                Row row = newDs.next();
                String keycol = row.getString("keycol");
                if (keycol == null || keycol.isEmpty()) {
                    continue;
                }
                BigDecimal cost = row.getBigDecimal("standardcost");
                if (cost == null) {
                    cost = BigDecimal.ZERO;
                }
                // 如果同一 keycol 有多条记录，汇总成本
                Object[] existing = newCostMap.get(keycol);
                if (existing != null) {
                    // Only the cost in the stored array is updated in place. Material number, name
                    // and auxpty stay as read from the first row seen for the keycol.
                    existing[3] = ((BigDecimal) existing[3]).add(cost);
                } else {
                    newCostMap.put(keycol, new Object[]{
                            row.getString("matnumber"),
                            row.getString("matname"),
                            row.getLong("auxpty"),
                            cost
                    });
                }
            }
        }

        if (newCostMap.isEmpty()) {
            return result;
        }

        // 3. 查询旧成本：从核算成本类型的最大失效日期中查询
        // 计算最大失效日期（2999-12-31 23:59:59）
        Calendar cal = Calendar.getInstance();
        cal.set(2999, Calendar.DECEMBER, 31, 23, 59, 59);
        // Milliseconds are cleared so that the equality filter on expdate matches a stored value
        // of exactly 2999-12-31 23:59:59 in the default time zone.
        cal.set(Calendar.MILLISECOND, 0);
        Date maxExpDate = cal.getTime();

        // 查询核算成本类型下，这些物料失效日期=maxExpDate 的成本
        QFilter accFilter = new QFilter("costtype", "=", accountingCostTypeId)
                .and("expdate", "=", maxExpDate)
                .and("keycol", "in", newCostMap.keySet().toArray(new String[0]));

        // 旧成本按 keycol 汇总成本明细行的标准成本
        Map<String, BigDecimal> oldCostMap = new HashMap<>();
        try (DataSet oldDs = QueryServiceHelper.queryDataSet("queryCostChangeTop10#old",
                "cad_matcostinfo",
                "keycol,entryentity.standardcost standardcost",
                new QFilter[]{accFilter}, null)) {
            while (oldDs != null && oldDs.hasNext()) {
                Row row = oldDs.next();
                String keycol = row.getString("keycol");
                if (keycol == null || keycol.isEmpty()) {
                    continue;
                }
                BigDecimal cost = row.getBigDecimal("standardcost");
                if (cost == null) {
                    cost = BigDecimal.ZERO;
                }
                // Entry rows are summed per keycol in the same way as the new costs, so both
                // totals are comparable.
                oldCostMap.merge(keycol, cost, BigDecimal::add);
            }
        }

        // 4. 收集所有辅助属性ID（去重），逐个查询名称
        Set<Long> auxptyIds = new HashSet<>();
        for (Object[] info : newCostMap.values()) {
            Long auxptyId = (Long) info[2];
            // Null and non-positive ids are left out, and the set removes duplicates, so each id
            // is looked up only once.
            if (auxptyId != null && auxptyId > 0) {
                auxptyIds.add(auxptyId);
            }
        }
        Map<Long, String> auxptyNameMap = new HashMap<>();
        for (Long auxptyId : auxptyIds) {
            String name = AiCalcHelper.queryAuxPtyName(auxptyId);
            // Empty or null names are not stored, so those materials end up with a null auxiliary
            // property name.
            if (name != null && !name.isEmpty()) {
                auxptyNameMap.put(auxptyId, name);
            }
        }

        // 5. 计算变化幅度，排序取 Top10
        for (Map.Entry<String, Object[]> entry : newCostMap.entrySet()) {
            String keycol = entry.getKey();
            Object[] newInfo = entry.getValue();
            BigDecimal newCost = (BigDecimal) newInfo[3];
            Long auxptyId = (Long) newInfo[2];
            BigDecimal oldCost = oldCostMap.get(keycol);

            // Materials with no old cost or a zero old cost are skipped. This also prevents a
            // division by zero when the percentage is computed below.
            if (oldCost == null || oldCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            BigDecimal changeAmount = newCost.subtract(oldCost);
            // 跳过无变化的物料
            if (changeAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // The quotient is rounded half up to 4 decimals before being scaled to a percent. For
            // example, old 80 and new 100 give 20/80 = 0.2500, shown as 25.0000.
            BigDecimal changePercent = changeAmount.divide(oldCost, 4, RoundingMode.HALF_UP)
                    .multiply(new BigDecimal("100"));

            CostChangeTopDTO dto = new CostChangeTopDTO();
            dto.setKeycol(keycol);
            dto.setMaterialNumber((String) newInfo[0]);
            dto.setMaterialName((String) newInfo[1]);
            // 辅助属性名称按ID填充
            dto.setAuxPtyName(auxptyId != null && auxptyId > 0 ? auxptyNameMap.get(auxptyId) : null);
            dto.setOldCost(oldCost);
            dto.setNewCost(newCost);
            dto.setChangeAmount(changeAmount);
            dto.setChangePercent(changePercent);
            result.add(dto);
        }

        // 按变化绝对金额降序排序，取前10
        Collections.sort(result, new Comparator<CostChangeTopDTO>() {
            @Override
            public int compare(CostChangeTopDTO a, CostChangeTopDTO b) {
                // Compares absolute values in descending order, so a change of -30 ranks above
                // +20. Equal amounts keep the HashMap iteration order because the sort is stable.
                return b.getChangeAmount().abs().compareTo(a.getChangeAmount().abs());
            }
        });

        // When there are more than 10 entries, the returned list is a subList view backed by
        // result.
        return result.size() > 10 ? result.subList(0, 10) : result;
    }

    /**
     * 解析核算成本类型ID
     * <p>
     * 查询成本类型分录中属性为 costtypeattr=0 的关联成本类型。
     * </p>
     *
     * @param costTypeId 成本类型ID
     * @return 核算成本类型ID，未找到返回null
     */
    private Long resolveAccountingCostTypeId(Long costTypeId) {
        // Reads entry rows of the given cost type whose attribute is "0". No order is given, so if
        // several entries match, which one comes first is up to the query.
        try (DataSet ds = QueryServiceHelper.queryDataSet("resolveAccountingCostTypeId",
                "cad_costtype",
                "costtypeentry.costtype costtype",
                new QFilter[]{
                        new QFilter("id", "=", costTypeId),
                        new QFilter("costtypeentry.costtypeattr", "=", "0")
                }, null)) {
            if (ds != null && ds.hasNext()) {
                long tc = ds.next().getLong("costtype");
                // A stored value of 0 or less is treated as not found and returned as null.
                return tc > 0 ? tc : null;
            }
        }
        return null;
    }
}
