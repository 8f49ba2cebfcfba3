/*
 * Runs a standard-cost pre-check for a rolling request and returns its outcome as a platform API
 * result. executePrecheck builds the calculation parameter, runs the check calculation, and then
 * reads the check task id that the calculation stored back into that parameter. With that id it
 * reads the task status from the task record. On status "2" it collects error texts through
 * loadCheckErrorsByTaskId; otherwise it maps each stored result row through parseCheckResults and
 * parseResultValue and counts the outcomes. In the failed branch, and whenever result rows exist,
 * updatePrecheckStatus writes a status back for the parameter's key columns through the injected
 * adapter service.
 */
package kd.macc.cad.mservice.ai;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.mservice.ai.dto.PrecheckItemDTO;
import kd.macc.cad.mservice.ai.dto.PrecheckResultDTO;
import kd.macc.cad.mservice.ai.dto.RollingRequest;
import kd.macc.cad.mservice.ai.helper.DepartmentMapper;
import kd.macc.cad.mservice.ai.helper.StandCostCalcParamBuilder;

/**
 * <p>预检服务实现
 *
 * <p>调用 StandCostCalculateService.doCheckCalculate(param)，
 * 从 cad_calccheckresult 解析检查结果，
 * 转换为平台格式 {@link CustomApiResult}
 */
public class PrecheckServiceImpl {

    /** 日志 */
    private static final Log logger = LogFactory.getLog(PrecheckServiceImpl.class);

    /** 检查结果实体名 */
    private static final String ENTITY_CALC_CHECK_RESULT = "cad_calccheckresult";

    /** 检查状态：通过 */
    private static final String CHECK_RESULT_PASS = "0";

    /** 检查状态：警告 */
    private static final String CHECK_RESULT_WARN = "1";

    /** 检查状态：不通过 */
    private static final String CHECK_RESULT_FAIL = "2";

    /** API 适配器服务 */
    private final ApiAdapterServiceImpl apiAdapterService;

    /**
     * 构造预检服务
     *
     * @param apiAdapterService API 适配器服务
     */
    public PrecheckServiceImpl(ApiAdapterServiceImpl apiAdapterService) {
        // The adapter may be null; updatePrecheckStatus then returns without writing anything, so
        // the pre-check still runs and returns results.
        this.apiAdapterService = apiAdapterService;
    }

    /**
     * 执行预检计算
     *
     * <p>流程：
     * <ol>
     *   <li>构建 StandCostCalcParam（calcType=2）</li>
     *   <li>调用 StandCostCalculateService.doCheckCalculate(param)</li>
     *   <li>从 param.getCheckTaskId() 获取检查任务ID</li>
     *   <li>从 cad_calccheckresult 解析检查结果</li>
     *   <li>转换为 PrecheckResultDTO</li>
     * </ol>
     *
     * @param request 滚价请求DTO
     * @return 平台 API 统一返回格式
     */
    public CustomApiResult<PrecheckResultDTO> executePrecheck(RollingRequest request) {
        // Used only to compute the elapsed milliseconds in the completion log.
        long startTime = System.currentTimeMillis();
        logger.info("开始执行预检，costTypeId={}，materials={}", request.getCostTypeId(), request.getMaterials());

        Long checkTaskId = 0L;
        try {
            // 1. 参数准备
            Long costTypeId = request.getCostTypeId();
            // Passes 2 as the calculation type. The parameter built here also supplies the key
            // columns used for every status write-back below.
            StandCostCalcParam param = StandCostCalcParamBuilder.build(request, 2);

            // 2. 调用 doCheckCalculate 执行检查
            StandCostCalculateService calcService = new StandCostCalculateService();
            calcService.doCheckCalculate(param);
            // The task id is read from the parameter after doCheckCalculate returns, because the
            // calculation fills it in; reading it earlier would give the ids the queries below
            // filter on the wrong value.
            checkTaskId = param.getCheckTaskId();

            // 3. 先检测任务状态，失败时直接从 checkresult 按 taskId 提取错误描述
            String taskStatus = loadTaskStatus(checkTaskId);
            // Only status "2" takes the early failure path. A null status, which means no task
            // record was found, or any other value falls through to result parsing. Both paths
            // return a success wrapper, so callers must read failCount and checkErrors to see a
            // failed check.
            if ("2".equals(taskStatus)) {
                final Long queryCheckTaskId = checkTaskId;
                List<String> checkErrors = loadCheckErrorsByTaskId(queryCheckTaskId);
                logger.warn("预检失败，costTypeId={}，taskId={}，checkTaskId={}，错误数={}",
                        costTypeId, checkTaskId, queryCheckTaskId, checkErrors.size());

                PrecheckResultDTO failResult = new PrecheckResultDTO();
                failResult.setTaskId(checkTaskId);
                failResult.setCostTypeId(costTypeId);
                // The fail count equals the number of error strings. It is at least 1 because
                // loadCheckErrorsByTaskId adds a fallback message when nothing else is found.
                // Total, pass and warn counts are left unset on this path.
                failResult.setFailCount(checkErrors.size());
                failResult.setCheckErrors(checkErrors);

                // On this path the status is always written as "2", whatever the individual error
                // rows contain.
                updatePrecheckStatus(costTypeId, param.getKeycols(), "2");
                return CustomApiResult.success(failResult);
            }

            // 4. 从 cad_calccheckresult 解析检查结果
            List<PrecheckItemDTO> items = parseCheckResults(costTypeId, checkTaskId);

            // 5. 统计结果
            int passCount = 0, warnCount = 0, failCount = 0;
            for (PrecheckItemDTO item : items) {
                // Tallies each item's result value. For example, values 0, 1, 2, 2 give pass 1,
                // warn 1, fail 2. Any value other than 1 or 2 is counted as a pass.
                switch (item.getResult()) {
                    case 0:
                        passCount++;
                        break;
                    case 1:
                        warnCount++;
                        break;
                    case 2:
                        failCount++;
                        break;
                    default:
                        passCount++;
                        break;
                }
            }

            // 6. 转换结果
            PrecheckResultDTO result = new PrecheckResultDTO();
            result.setTaskId(checkTaskId);
            result.setCostTypeId(costTypeId);
            result.setTotalItems(items.size());
            result.setPassCount(passCount);
            result.setWarnCount(warnCount);
            result.setFailCount(failCount);
            result.setItems(items);

            // 7. 回写预检状态（根据检查结果判定状态）
            if (!items.isEmpty()) {
                // Warnings alone do not fail the check. Pass 3, warn 2, fail 0 writes "1", while a
                // single failed item writes "2".
                String checkStatus = failCount > 0 ? "2" : "1";
                updatePrecheckStatus(costTypeId, param.getKeycols(), checkStatus);
            } else {
                // With no result rows, nothing is written back, and the caller receives a success
                // result with zero totals.
                logger.warn("预检结果为空，跳过预检状态更新，costTypeId={}，checkTaskId={}", costTypeId, checkTaskId);
            }

            long elapsed = System.currentTimeMillis() - startTime;
            logger.info("预检完成，costTypeId={}，taskId={}，通过={}，警告={}，不通过={}，耗时={}ms",
                    costTypeId, checkTaskId, passCount, warnCount, failCount, elapsed);

            return CustomApiResult.success(result);
        } catch (KDBizException e) {
            logger.warn("预检业务异常，costTypeId={}，原因={}", request.getCostTypeId(), e.getMessage());
            // A business exception becomes a failure with code 40002. Its message is inserted into
            // the localized template.
            return CustomApiResult.fail("40002",
                    String.format(
                            ResManager.loadKDString("预检业务异常：%s", "PrecheckServiceImpl_0", "macc-cad-mservice"),
                            e.getMessage()));
        } catch (Exception e) {
            logger.error("预检系统异常，costTypeId={}", request.getCostTypeId(), e);
            // Any other exception becomes code 50002. If the exception has no message,
            // String.format prints "null" in the text.
            return CustomApiResult.fail("50002",
                    String.format(
                            ResManager.loadKDString("预检系统异常：%s", "PrecheckServiceImpl_1", "macc-cad-mservice"),
                            e.getMessage()));
        }
    }

    /**
     * 解析检查结果
     *
     * <p>从 cad_calccheckresult 查询检查结果，
     * 映射为 {@link PrecheckItemDTO}
     *
     * @param costTypeId 成本类型ID
     * @param taskId 检查任务ID
     * @return 检查项列表
     */
    public List<PrecheckItemDTO> parseCheckResults(Long costTypeId, Long taskId) {
        // Filters on both the task id and the cost type, unlike loadCheckErrorsByTaskId, which
        // filters on the task and the fail code only.
        List<PrecheckItemDTO> items = new ArrayList<PrecheckItemDTO>(16);
        QFilter taskFilter = new QFilter("calctaskrecord", "=", taskId);
        QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);

        // Loads full objects so that each result's entry collection is available to collect the
        // detail texts.
        DynamicObject[] checkResults = BusinessDataServiceHelper.load(
                ENTITY_CALC_CHECK_RESULT,
                "id,checkitem,checkresult,checkresultdesc,entryentity.errordesc,entryentity.suggest",
                new QFilter[]{taskFilter, costTypeFilter});

        // No matching rows returns an empty list, which executePrecheck treats as "skip
        // write-back".
        if (checkResults == null || checkResults.length == 0) {
            logger.info("未查询到检查结果，costTypeId={}，taskId={}", costTypeId, taskId);
            return items;
        }

        for (DynamicObject cr : checkResults) {
            DynamicObject checkItem = cr.getDynamicObject("checkitem");
            // The check item's number serves both as the item's error code and as the key for the
            // department lookup.
            String errorCode = checkItem.getString("number");
            String checkItemName = checkItem.getString("name");
            String checkResultCode = cr.getString("checkresult");
            String checkResultDesc = cr.getString("checkresultdesc");

            // 科室映射
            String department = DepartmentMapper.toDepartment(errorCode);

            // 解析结果值：通过 = 0, 警告 = 1, 不通过 = 2
            int resultValue = parseResultValue(checkResultCode);

            // 收集详情列表：收集每个检查项的 checkresultdesc 和 entryentity.errordesc
            List<String> details = new ArrayList<String>();
            // Passing items keep an empty, non-null details list. For warned or failed items, the
            // summary description comes first, followed by each non-blank entry error description
            // in entry order.
            if (resultValue != 0) {
                if (checkResultDesc != null && !checkResultDesc.isEmpty()) {
                    details.add(checkResultDesc);
                }
                DynamicObjectCollection entryEntities = cr.getDynamicObjectCollection("entryentity");
                if (entryEntities != null) {
                    for (DynamicObject entry : entryEntities) {
                        String errDesc = entry.getString("errordesc");
                        if (errDesc != null && !errDesc.isEmpty()) {
                            details.add(errDesc);
                        }
                    }
                }
            }

            PrecheckItemDTO item = new PrecheckItemDTO();
            item.setErrorCode(errorCode);
            item.setCheckItemName(checkItemName);
            item.setResult(resultValue);
            item.setDepartment(department);
            item.setDetails(details);
            items.add(item);
        }

        return items;
    }

    /**
     * 解析检查结果值
     *
     * @param checkResultCode 检查结果编码（"0"=通过,"1"=警告,"2"=不通过）
     * @return 结果值
     */
    private int parseResultValue(String checkResultCode) {
        // A null code and any unrecognised code both map to 0, so an unknown value such as "3" is
        // reported as a pass.
        if (checkResultCode == null) {
            return 0;
        }
        switch (checkResultCode) {
            case CHECK_RESULT_PASS: return 0;
            case CHECK_RESULT_WARN: return 1;
            case CHECK_RESULT_FAIL: return 2;
            default: return 0;
        }
    }

    /**
     * 解析检查项名称
     *
     * @param errorCode 错误码
     * @return 检查项名称
     */
    private String resolveCheckItemName(String errorCode) {
        if (errorCode == null) {
            return ResManager.loadKDString("未知检查项", "PrecheckServiceImpl_2", "macc-cad-mservice");
        }
        switch (errorCode) {
            case "CALC-STDCALC-01": return "成本类型关联了未生效的成本更新单";
            case "CALC-STDCALC-02": return "BOM结构存在循环";
            case "CALC-STDCALC-03": return "按取价规则未找到有效的物料标准价目表";
            case "CALC-STDCALC-04": return "工艺路线资源未维护或未设置自制资源标准费率价目表";
            case "CALC-STDCALC-05": return "产品委外未设置产品委外标准价目表";
            case "CALC-STDCALC-06": return "联副产品的主产品标准成本小于等于0";
            case "CALC-STDCALC-08": return "勾选了跳层标识的组件，未维护BOM";
            case "CALC-STDCALC-09": return "卷算档案超过存储套数";
            case "CALC-STDCALC-10": return "副产品未找到对应的物料标准价目表";
            case "CALC-STDCALC-16": return "未发现符合条件的BOM";
            case "CALC-STDCALC-17": return "外协资源标准费率价目表缺失";
            case "CALC-STDCALC-18": return "主产品未维护产品组或联副产品不全";
            case "CALC-STDCALC-19": return "按工艺路线规则未找到有效的工艺路线";
            default: return String.format(
                    ResManager.loadKDString("未知检查项（%s）", "PrecheckServiceImpl_3", "macc-cad-mservice"), errorCode);
        }
    }

    /**
     * 回写预检状态
     *
     * <p>预检完成后调用 ApiAdapterService.batchUpdateCheckStatus 批量更新预检状态
     *
     * @param costTypeId 成本类型 ID
     * @param keycols 物料唯一键列表（从 StandCostCalcParam 获得）
     * @param checkStatus 预检状态符号值（"1"=通过, "2"=不通过）
     */
    private void updatePrecheckStatus(Long costTypeId, List<String> keycols, String checkStatus) {
        // Write-back is skipped silently when there is no adapter, no cost type, or no key
        // columns.
        if (apiAdapterService == null || costTypeId == null || keycols == null || keycols.isEmpty()) {
            return;
        }
        // Copying into a HashSet drops duplicate keys. For example, keys A, A, B are sent as the
        // two keys A and B.
        apiAdapterService.batchUpdateCheckStatus(costTypeId, new HashSet<String>(keycols), checkStatus);
    }

    /**
     * 加载检查任务状态
     *
     * @param taskId 检查任务ID
     * @return 任务状态（"2"=失败），未找到时为 null
     */
    private String loadTaskStatus(Long taskId) {
        // The task record is looked up by primary key, so at most its first row is used.
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObjectCollection records = QueryServiceHelper.query(
                "cad_calctaskrecord", "status", new QFilter[]{filter});
        if (records != null && !records.isEmpty()) {
            return records.get(0).getString("status");
        }
        // A null result sends executePrecheck down the normal parsing path instead of the failure
        // path.
        return null;
    }

    /**
     * 按 taskId 查询检查结果，提取失败项描述
     *
     * <p>用于 executePrecheck 中预检任务失败时获取检查错误描述
     *
     * @param checkTaskId 检查任务ID
     * @return 检查结果中的错误描述列表
     */
    private List<String> loadCheckErrorsByTaskId(Long checkTaskId) {
        List<String> errors = new ArrayList<String>();
        // Only rows for this task with the fail code are selected. The cost type is not part of
        // this filter.
        QFilter filter = new QFilter("calctaskrecord", "=", checkTaskId)
                .and("checkresult", "=", CHECK_RESULT_FAIL);
        DynamicObjectCollection checkResults = QueryServiceHelper.query(
                "cad_calccheckresult",
                "checkitem,checkresultdesc,entryentity.errordesc as errordesc",
                new QFilter[]{filter});
        // When no failed rows exist, a single localized message carrying the task id is returned,
        // so the list is never empty.
        if (checkResults == null || checkResults.isEmpty()) {
            errors.add(String.format(
                    ResManager.loadKDString("预检任务执行失败，checkTaskId=%d", "PrecheckServiceImpl_4", "macc-cad-mservice"),
                    checkTaskId));
            return errors;
        }
        // For each returned row, the entry error description is added before the row's summary
        // description, and blank values are skipped.
        for (DynamicObject cr : checkResults) {
            String errDesc = cr.getString("errordesc");
            if (errDesc != null && !errDesc.isEmpty()) {
                errors.add(errDesc);
            }
            String desc = cr.getString("checkresultdesc");
            if (desc != null && !desc.isEmpty()) {
                errors.add(desc);
            }
        }
        // If every description was blank, the same task-id fallback is used, keeping the fail
        // count reported by executePrecheck at one or more.
        if (errors.isEmpty()) {
            errors.add(
                    String.format(
                            ResManager.loadKDString("预检任务执行失败，checkTaskId=%d", "PrecheckServiceImpl_4",
                                    "macc-cad-mservice"),
                            checkTaskId));
        }
        return errors;
    }
}
