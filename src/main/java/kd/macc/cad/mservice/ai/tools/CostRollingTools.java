/*
 * Exposes a set of tool methods that an AI agent calls to find materials awaiting cost roll-up,
 * run the roll-up, create and query cost update bills, build reports, push failure notices, export
 * Excel files and look up IDs. Each tool turns loosely typed string and number arguments into
 * request objects or parsed values. It then delegates to AiCalcServiceImpl, AiCalcHelper,
 * ExcelExportServiceImpl or CostTypeRangeHelper. Service results pass through toResultString,
 * which yields either a localized failure line or the JSON of the data. A static progress callback
 * is shared by every instance, and executeRolling reads it once to report batch progress. Large
 * result lists are cut to configurable limits before they are serialized.
 */
package kd.macc.cad.mservice.ai.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.mservice.ai.AiCalcServiceImpl;
import kd.macc.cad.mservice.ai.ExcelExportServiceImpl;
import kd.macc.cad.mservice.ai.dto.BomCostTreeDTO;
import kd.macc.cad.mservice.ai.dto.CostDriverAnalysisDTO;
import kd.macc.cad.mservice.ai.dto.CostFluctuationDTO;
import kd.macc.cad.mservice.ai.dto.CostTrendDTO;
import kd.macc.cad.mservice.ai.dto.CostTypeDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillBatchResultDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillRequest;
import kd.macc.cad.mservice.ai.dto.CostUpdateMaterialDTO;
import kd.macc.cad.mservice.ai.dto.DailyReportDTO;
import kd.macc.cad.mservice.ai.dto.DiagnosticReportDTO;
import kd.macc.cad.mservice.ai.dto.MaterialIdentifyRequest;
import kd.macc.cad.mservice.ai.dto.MaterialItemDTO;
import kd.macc.cad.mservice.ai.dto.MaterialListDTO;
import kd.macc.cad.mservice.ai.dto.MaterialListQueryRequest;
import kd.macc.cad.mservice.ai.dto.RollingRequest;
import kd.macc.cad.mservice.ai.dto.RollingResultDTO;
import kd.macc.cad.mservice.ai.dto.TaskProgressDTO;
import kd.macc.cad.mservice.ai.helper.AiCalcHelper;
import kd.macc.cad.mservice.ai.helper.CostTypeRangeHelper;

public class CostRollingTools {

    /**
     * Only notifyFailErrors uses it, to record the exception before returning its failure message.
     */
    private static final Log logger = LogFactory.getLog(CostRollingTools.class);

    /**
     * Static and volatile, so one callback is visible to every instance and thread. It must be set
     * before executeRolling starts, because that method copies it once into a local. The messages
     * it receives are strings prefixed with [INFO], [PROGRESS] or [BATCH].
     */
    private static volatile java.util.function.Consumer<String> progressCallback;

    /**
     * Replaces the callback for all instances at once, because the field is static.
     */
    public static void setProgressCallback(java.util.function.Consumer<String> callback) {
        progressCallback = callback;
    }

    /**
     * Runs of executeRolling that start after this call send no progress messages. A run already
     * in progress keeps the callback it copied at its start.
     */
    public static void clearProgressCallback() {
        progressCallback = null;
    }

    public static java.util.function.Consumer<String> getProgressCallback() {
        return progressCallback;
    }

    /**
     * Each instance gets its own service object, and every service-backed tool below delegates to
     * it.
     */
    private final AiCalcServiceImpl aiCalcService = new AiCalcServiceImpl();

    /**
     * Fallback for the AiMaxItemsForAI parameter, which caps the cost and fail item lists in a
     * merged multi-batch rolling result.
     */
    private static final int DEFAULT_MAX_ITEMS_FOR_AI = 50;

    /**
     * Fallback for the AiMaxMaterialsForAI parameter, which caps material lists returned by
     * identifyMaterials and queryMaterialList.
     */
    private static final int DEFAULT_MAX_MATERIALS_FOR_AI = 50;

    /**
     * Fallback for AiExecuteRollingMaxDays, also applied when the configured value is zero or
     * negative.
     */
    private static final int DEFAULT_EXECUTE_ROLLING_MAX_DAYS = 31;

    /**
     * Caps costItems and failItems on their own, each at the configured limit. The first entries
     * are copied into a new ArrayList so the DTO no longer holds a view of the larger list, and an
     * omitted flag tells the consumer items were dropped. Example with a limit of 50: 120 cost
     * items become the first 50 with costItemsOmitted true, while 30 fail items are left as they
     * are.
     */
    private void truncateCostItems(RollingResultDTO dto) {
        if (dto == null) {
            return;
        }

        int maxItems = CadBgParamUtils.getCadParamForInt("AiMaxItemsForAI", DEFAULT_MAX_ITEMS_FOR_AI);

        if (dto.getCostItems() != null && dto.getCostItems().size() > maxItems) {
            dto.setCostItems(new ArrayList<>(dto.getCostItems().subList(0, maxItems)));
            dto.setCostItemsOmitted(true);
        }

        if (dto.getFailItems() != null && dto.getFailItems().size() > maxItems) {
            dto.setFailItems(new ArrayList<>(dto.getFailItems().subList(0, maxItems)));
            dto.setFailItemsOmitted(true);
        }
    }

    /**
     * Cuts the material list to the configured maximum and sets the truncated flag. A null DTO or
     * null list is left alone, which covers service results that carry no data.
     */
    private void truncateMaterialList(MaterialListDTO dto) {
        if (dto == null || dto.getMaterials() == null) {
            return;
        }

        int maxMaterials = CadBgParamUtils.getCadParamForInt("AiMaxMaterialsForAI", DEFAULT_MAX_MATERIALS_FOR_AI);

        if (dto.getMaterials().size() > maxMaterials) {
            dto.setMaterials(new ArrayList<>(dto.getMaterials().subList(0, maxMaterials)));
            dto.setTruncated(true);
        }
    }

    /**
     * Clamps both day counts to at most 90 before building the request and trims the returned list
     * for the agent.
     */
    @Tool(description = "识别待卷算物料，刷新AI卷算物料清单")
    public String identifyMaterials(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "BOM变更天数，默认从queryRollingSetting获取，用户指定时优先使用用户值，最大不超过90") Integer bomDays,
            @ToolParam(description = "未定标物料天数，默认从queryRollingSetting获取，用户指定时优先使用用户值，最大不超过90") Integer mftDays) {

        MaterialIdentifyRequest request = new MaterialIdentifyRequest();
        request.setCostTypeId(costTypeId);
        // Only positive values are clamped: bomDays 120 becomes 90 and 45 stays 45. Null, zero or
        // negative values are passed on exactly as given.
        request.setBomDays(bomDays != null && bomDays > 0 ? Integer.valueOf(Math.min(bomDays, 90)) : bomDays);
        request.setMftDays(mftDays != null && mftDays > 0 ? Integer.valueOf(Math.min(mftDays, 90)) : mftDays);
        // The result object itself is used without a null check. Its data may be null, which
        // truncateMaterialList tolerates.
        CustomApiResult<MaterialListDTO> result = aiCalcService.identifyMaterials(request);

        truncateMaterialList(result.getData());

        return toResultString(result);
    }

    /**
     * Status and failDays are passed through untouched. Unlike executeRolling, status is not
     * trimmed or upper-cased here.
     */
    @Tool(description = "查询AI卷算物料清单，支持按状态过滤(PENDING/SUCCESS/FAIL)")
    public String queryMaterialList(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "状态过滤：PENDING/SUCCESS/FAIL，空查全部", required = false) String status,
            @ToolParam(description = "失败物料回溯天数，不传status时生效，用于限定追加查询失败物料的时间范围，从queryRollingSetting的bomDays获取", required = false) Integer failDays) {

        MaterialListQueryRequest request = new MaterialListQueryRequest();
        request.setCostTypeId(costTypeId);
        request.setStatus(status);
        request.setFailDays(failDays);

        CustomApiResult<MaterialListDTO> result = aiCalcService.queryMaterialList(request);

        truncateMaterialList(result.getData());

        return toResultString(result);
    }

    /**
     * Validates an optional date window, then chooses the materials: either the explicit JSON list
     * or a service query by status, date window or day count. It rolls the materials up in one
     * call or in batches of the configured size. Batch results are merged into one
     * RollingResultDTO. Validation failures return a message string before any service call or
     * progress message.
     */
    @Tool(description = "执行标准成本卷算。三种模式：(1)默认：不传任何参数，自动卷算待卷算+近30天失败物料（按BOM审核时间过滤）；(2)按状态：传 status=PENDING/FAIL/SUCCESS；status=SUCCESS（重卷已成功）必须配合 startDateStr/endDateStr 限定日期窗（跨度≤31天）；(3)按日期范围：传 startDateStr/endDateStr，按BOM审核时间(bomauditdate)过滤，跨度≤31天，可独立使用或与 status 配合；(4)指定物料：传 materialsJson")
    public String executeRolling(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "物料列表JSON，格式：[{\"materialId\":123,\"materialAuxPropId\":0}]。批量卷算时不传此参数", required = false) String materialsJson,
            @ToolParam(description = "按状态查询物料执行卷算，可选值：PENDING/FAIL/SUCCESS。SUCCESS 表示重卷已成功物料，必须配合 startDateStr/endDateStr 限定日期窗", required = false) String status,
            @ToolParam(description = "按BOM审核时间(bomauditdate)范围查询物料的天数，只查最近N天内的物料。不传时默认从queryRollingSetting获取（默认30天）", required = false) Integer days,
            @ToolParam(description = "起始日期 yyyy-MM-dd，按BOM审核时间(bomauditdate)过滤。与 endDateStr 配对使用，跨度≤31天", required = false) String startDateStr,
            @ToolParam(description = "结束日期 yyyy-MM-dd，按BOM审核时间(bomauditdate)过滤。与 startDateStr 配对使用", required = false) String endDateStr) {

        // Reads the allowed span of the date window. A non-positive configured value falls back to
        // 31 days.
        int maxDays = CadBgParamUtils.getCadParamForInt(
                "AiExecuteRollingMaxDays",
                DEFAULT_EXECUTE_ROLLING_MAX_DAYS);
        if (maxDays <= 0) {
            maxDays = DEFAULT_EXECUTE_ROLLING_MAX_DAYS;
        }

        Date startDate = null;
        Date endDate = null;
        boolean hasDateRange = false;
        // The window counts only when at least one bound is non-blank. Both bounds must then be
        // present, parse as yyyy-MM-dd, and have start no later than end; otherwise a failure
        // message is returned.
        if ((startDateStr != null && !startDateStr.trim().isEmpty())
                || (endDateStr != null && !endDateStr.trim().isEmpty())) {
            if (startDateStr == null || startDateStr.trim().isEmpty()
                    || endDateStr == null || endDateStr.trim().isEmpty()) {
                return ResManager.loadKDString("操作失败，错误码：40001，原因：startDateStr 与 endDateStr 必须配对传入",
                        "CostRollingTools_127", "macc-cad-mservice");
            }
            startDate = parseDate(startDateStr);
            endDate = parseDate(endDateStr);
            if (startDate == null || endDate == null) {
                return ResManager.loadKDString("操作失败，错误码：40001，原因：日期格式不正确，请使用 yyyy-MM-dd 格式",
                        "CostRollingTools_128", "macc-cad-mservice");
            }
            if (startDate.after(endDate)) {
                return ResManager.loadKDString("操作失败，错误码：40001，原因：起始日期不能晚于结束日期",
                        "CostRollingTools_129", "macc-cad-mservice");
            }
            // The span is inclusive and uses whole-day integer division. Bounds equal give 1;
            // bounds 30 days apart give 31, allowed under the default; bounds 31 days apart give
            // 32 and are rejected.
            long spanDays = (endDate.getTime() - startDate.getTime()) / (24L * 3600L * 1000L) + 1L;
            if (spanDays > maxDays) {
                return String.format(ResManager.loadKDString("操作失败，错误码：40001，原因：日期范围跨度最多支持 %1$d 天，请缩小范围",
                        "CostRollingTools_130", "macc-cad-mservice"),
                        Integer.valueOf(maxDays));
            }
            hasDateRange = true;
        }

        // Status is compared trimmed and case-insensitively. Re-rolling materials that already
        // succeeded needs an explicit date window; the days parameter alone is refused.
        boolean isSuccess = status != null && "SUCCESS".equalsIgnoreCase(status.trim());
        if (isSuccess && !hasDateRange) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：重卷已成功物料（status=SUCCESS）必须传 startDateStr 和 endDateStr 限定日期窗（跨度≤31天），不接受 days 参数。如需限定时间，请改用具体日期范围",
                    "CostRollingTools_131", "macc-cad-mservice");
        }

        List<Material> materials = new ArrayList<>();

        // The explicit list is used only when status is blank and there is no date window.
        // Otherwise materialsJson is ignored, so materialsJson together with status=FAIL queries
        // failed materials instead.
        if (materialsJson != null && !materialsJson.trim().isEmpty()
                && (status == null || status.trim().isEmpty()) && !hasDateRange) {
            materials = parseMaterials(materialsJson);
        } else {
            MaterialListQueryRequest queryReq = new MaterialListQueryRequest();
            queryReq.setCostTypeId(costTypeId);

            // Status is normalized to trimmed upper case before the query, so "fail " and "FAIL"
            // select the same materials.
            if (status != null && !status.trim().isEmpty()) {
                queryReq.setStatus(status.trim().toUpperCase());
            }

            if (hasDateRange) {
                queryReq.setStartDate(startDate);
                queryReq.setEndDate(endDate);
            } else {
                // A positive days argument wins. Otherwise bomDays from the rolling setting of
                // this cost type becomes the fail look-back.
                int effectiveDays;
                if (days != null && days > 0) {
                    effectiveDays = days;
                } else {
                    Map<String, Integer> setting = AiCalcHelper.queryRollingSetting(costTypeId);
                    effectiveDays = setting.get("bomDays");
                }
                queryReq.setFailDays(effectiveDays);
            }

            CustomApiResult<MaterialListDTO> queryResult = aiCalcService.queryMaterialList(queryReq);
            // Query items with a null or zero materialId are skipped. affectPrice is set as
            // parseMaterials does. The aux property and its isuseauxpty flag are set only for a
            // non-zero auxPtyId.
            if (queryResult.getData() != null && queryResult.getData().getMaterials() != null) {
                for (MaterialItemDTO item : queryResult.getData().getMaterials()) {
                    if (item.getMaterialId() != null && item.getMaterialId() != 0) {
                        Material mat = new Material();
                        mat.setAffectPrice(true);
                        mat.setMaterialId(item.getMaterialId());
                        if (item.getAuxPtyId() != null && item.getAuxPtyId() != 0) {
                            mat.setMaterialAuxPropId(item.getAuxPtyId());
                            mat.setIsuseauxpty(true);
                        }
                        materials.add(mat);
                    }
                }
            }
        }

        // Returned before any progress message, so a callback sees nothing when there is nothing
        // to roll up.
        if (materials.isEmpty()) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：无待卷算物料。", "CostRollingTools_8", "macc-cad-mservice");
        }

        // Read from the executeRollingBatch parameter, default 50. It decides both the single-call
        // threshold and the batch length.
        final int BATCH_SIZE = CadBgParamUtils.getCadParamForInt("executeRollingBatch", 50);

        // Copied once so a setProgressCallback or clearProgressCallback elsewhere cannot change
        // which callback this run reports to partway through.
        java.util.function.Consumer<String> progress = progressCallback;
        if (progress != null) {
            // Rounds up: 120 materials with a batch size of 50 give 3 batches.
            int totalBatches = (int) Math.ceil((double) materials.size() / BATCH_SIZE);
            if (materials.size() <= BATCH_SIZE) {
                progress.accept(String.format(
                        ResManager.loadKDString("[INFO]正在执行卷算（共%1$d个物料）...", "CostRollingTools_94", "macc-cad-mservice"),
                        Integer.valueOf(materials.size())));
            } else {
                progress.accept(String.format(
                        ResManager.loadKDString("[INFO]正在执行卷算（共%1$d个物料，将分%2$d批执行，每批%3$d个）...", "CostRollingTools_95", "macc-cad-mservice"),
                        Integer.valueOf(materials.size()), Integer.valueOf(totalBatches), Integer.valueOf(BATCH_SIZE)));
            }
            // "[PROGRESS]0" marks the start. Both the single-call path and the batched path later
            // send "[PROGRESS]-1" when they finish.
            progress.accept("[PROGRESS]0");
        }

        // The single-call path returns the service result directly, without truncateCostItems. Its
        // taskIds is filled from taskId so callers find the same field as in the batched path.
        if (materials.size() <= BATCH_SIZE) {
            RollingRequest request = new RollingRequest();
            request.setCostTypeId(costTypeId);
            request.setMaterials(materials);

            CustomApiResult<RollingResultDTO> result = aiCalcService.executeRolling(request);

            if (progress != null) {
                progress.accept("[PROGRESS]-1");
            }

            if (result.getData() != null && result.getData().getTaskId() != null) {
                result.getData().setTaskIds(String.valueOf(result.getData().getTaskId()));
            }
            return toResultString(result);
        }

        // Elapsed time is measured from here, so it covers the batched path only and includes
        // every batch call.
        long startTime = System.currentTimeMillis();
        int totalSuccess = 0;
        int totalFail = 0;

        java.util.List<Long> allTaskIds = new java.util.ArrayList<>();

        java.util.List<kd.macc.cad.mservice.ai.dto.CostItemDTO> allCostItems = new java.util.ArrayList<>();
        java.util.List<kd.macc.cad.mservice.ai.dto.FailItemDTO> allFailItems = new java.util.ArrayList<>();
        StringBuilder failErrMessages = new StringBuilder();

        List<List<Material>> batches = new ArrayList<>(16);
        final int totalSize = materials.size();
        // The step reuses the capped end index. For 120 materials and size 50 this yields [0,50),
        // [50,100) and [100,120). Each batch is copied so each request owns its own list.
        for (int fromIndex = 0; fromIndex < totalSize; fromIndex = Math.min(fromIndex + BATCH_SIZE, totalSize)) {
            int toIndex = Math.min(fromIndex + BATCH_SIZE, totalSize);
            batches.add(new ArrayList<>(materials.subList(fromIndex, toIndex)));
        }

        int processedCount = 0;
        for (int batchIndex = 0; batchIndex < batches.size(); batchIndex++) {
            List<Material> batch = batches.get(batchIndex);

            RollingRequest request = new RollingRequest();
            request.setCostTypeId(costTypeId);
            request.setMaterials(batch);

            CustomApiResult<RollingResultDTO> batchResult = aiCalcService.executeRolling(request);

            // When data is present, its counts, items and messages are added. When data is null
            // but an error code is set, the whole batch counts as failed. When both are missing,
            // nothing is counted. A failed batch does not stop the loop.
            if (batchResult.getData() != null) {
                RollingResultDTO data = batchResult.getData();
                totalSuccess += data.getSuccessCount();
                totalFail += data.getFailCount();

                // Only positive task IDs are kept, so a batch without a task adds nothing to
                // taskIds.
                if (data.getTaskId() != null && data.getTaskId() > 0) {
                    allTaskIds.add(data.getTaskId());
                }

                if (data.getCostItems() != null) {
                    allCostItems.addAll(data.getCostItems());
                }
                if (data.getFailItems() != null) {
                    allFailItems.addAll(data.getFailItems());
                }
                // Per-batch failure messages are joined with newlines in batch order.
                if (data.getFailErrMessage() != null && !data.getFailErrMessage().isEmpty()) {
                    if (failErrMessages.length() > 0) {
                        failErrMessages.append("\n");
                    }
                    failErrMessages.append(data.getFailErrMessage());
                }
            } else if (batchResult.getErrorCode() != null) {
                totalFail += batch.size();
            }

            processedCount += batch.size();

            if (progress != null) {
                // Derived from the batch index, not from processedCount, and capped at the total.
                // For 120 materials in batches of 50, batch 3 gives 150, which is reported as 120.
                int done = (batchIndex + 1) * BATCH_SIZE;
                if (done > totalSize) {
                    done = totalSize;
                }
                String batchMsg = String.format(
                        ResManager.loadKDString("[BATCH]第%1$d批/共%2$d批完成（已处理%3$d/%4$d个物料）",
                                "CostRollingTools_92", "macc-cad-mservice"),
                        Integer.valueOf(batchIndex + 1),
                        Integer.valueOf(batches.size()),
                        Integer.valueOf(done),
                        Integer.valueOf(totalSize));
                progress.accept(batchMsg);
            }
        }

        if (progress != null) {
            progress.accept("[PROGRESS]-1");
        }

        long elapsedMs = System.currentTimeMillis() - startTime;

        // taskId holds only the first batch's ID; all IDs go into taskIds below. totalMaterials is
        // the full list size, including materials of batches counted as failed.
        RollingResultDTO merged = new RollingResultDTO();
        merged.setCostTypeId(costTypeId);
        merged.setTaskId(allTaskIds.isEmpty() ? null : allTaskIds.get(0));
        merged.setTotalMaterials(materials.size());
        merged.setSuccessCount(totalSuccess);
        merged.setFailCount(totalFail);
        merged.setElapsedMs(elapsedMs);
        merged.setCostItems(allCostItems);
        merged.setFailItems(allFailItems);

        // Truncation runs after merging, so the limit applies to the combined lists rather than to
        // each batch.
        truncateCostItems(merged);

        merged.setBatchInfo(String.format(
                ResManager.loadKDString("共%1$d批，每批%2$d个", "CostRollingTools_93", "macc-cad-mservice"),
                Integer.valueOf(batches.size()),
                Integer.valueOf(BATCH_SIZE)));

        if (failErrMessages.length() > 0) {
            merged.setFailErrMessage(failErrMessages.toString());
        }

        // Joins the IDs with commas in batch order, for example "11,12,13". This is the form that
        // notifyFailErrors, exportRollingResult and createCostUpdateBillByDateRange split on
        // commas.
        if (!allTaskIds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < allTaskIds.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(allTaskIds.get(i));
            }
            merged.setTaskIds(sb.toString());
        }

        // Wrapped as a success so toResultString serializes the merged DTO instead of reporting an
        // error.
        return toResultString(CustomApiResult.success(merged));
    }

    /**
     * The task ID is handed to the service without any check here.
     */
    @Tool(description = "查询卷算任务进度")
    public String queryTaskProgress(
            @ToolParam(description = "卷算任务ID") Long taskId) {

        CustomApiResult<TaskProgressDTO> result = aiCalcService.queryTaskProgress(taskId);
        return toResultString(result);
    }

    public String createCostUpdateBill(
            Long costTypeId,
            String materialsJson) {

        CostUpdateBillRequest request = new CostUpdateBillRequest();
        request.setCostTypeId(costTypeId);

        List<CostUpdateMaterialDTO> materials = new ArrayList<>();
        if (materialsJson != null && !materialsJson.trim().isEmpty()) {
            try {
                JSONArray arr = JSON.parseArray(materialsJson);
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    CostUpdateMaterialDTO mat = new CostUpdateMaterialDTO();
                    // safeLong turns a missing, blank or non-numeric field into null instead of
                    // failing the whole list.
                    mat.setMaterialId(safeLong(obj, "materialId"));
                    mat.setAuxPropId(safeLong(obj, "auxPropId"));
                    mat.setConfiguredCode(safeLong(obj, "configuredCode"));
                    mat.setTrackNumber(safeLong(obj, "trackNumber"));
                    mat.setLot(obj.getString("lot"));
                    mat.setProject(safeLong(obj, "project"));
                    materials.add(mat);
                }
            } catch (Exception e) {
                return ResManager.loadKDString("操作失败，错误码：40002，原因：materials JSON格式不正确",
                        "CostRollingTools_15", "macc-cad-mservice");
            }
        }

        if (materials.isEmpty()) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：materials参数不能为空，请传入物料列表",
                    "CostRollingTools_16", "macc-cad-mservice");
        }

        request.setMaterials(materials);

        CustomApiResult<CostUpdateBillDTO> result = aiCalcService.createCostUpdateBill(request);
        return toResultString(result);
    }

    /**
     * Task IDs take precedence over dates: the dates are parsed only when no usable task ID
     * remains. costTypeId must be positive before anything else is checked.
     */
    @Tool(description = "批量创建成本更新申请单。优先按 taskIds 建单（'本次卷算成功的'，刚做完卷算时使用，taskIds 来自 executeRolling 返回的 taskIds 字段）；taskIds 为空时按起止日期建单（'今天/昨天/近三天的'）。后端自动去重已在审核单据中的物料、按上限拆单建单。返回聚合统计（不含物料明细）。")
    public String createCostUpdateBillByDateRange(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "卷算任务ID列表，逗号分隔，来自 executeRolling 返回的 taskIds 字段。传了优先用此参数；为空时使用日期范围", required = false) String taskIds,
            @ToolParam(description = "开始日期 yyyy-MM-dd（taskIds 为空时必填）", required = false) String startDateStr,
            @ToolParam(description = "结束日期 yyyy-MM-dd（taskIds 为空时生效，不传时与开始日期相同即查单天）", required = false) String endDateStr,
            @ToolParam(description = "是否包含已在待审核单据中的物料：true=不去重一并发；false=去重（默认）", required = false) Boolean includeAlreadyInBill) {

        if (costTypeId == null || costTypeId <= 0) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：costTypeId参数不能为空",
                    "CostRollingTools_120", "macc-cad-mservice");
        }

        List<Long> taskIdList = new ArrayList<>();
        // Blank entries are skipped and non-positive IDs are dropped silently, but one non-numeric
        // entry fails the whole call. "11, ,0,12" gives [11, 12] and "11,x" returns the format
        // message. If every entry is dropped, the date path is used.
        if (taskIds != null && !taskIds.trim().isEmpty()) {
            for (String s : taskIds.split(",")) {
                String trimmed = s.trim();
                if (!trimmed.isEmpty()) {
                    try {
                        long id = Long.parseLong(trimmed);
                        if (id > 0) {
                            taskIdList.add(id);
                        }
                    } catch (NumberFormatException nfe) {
                        return ResManager.loadKDString("操作失败，错误码：40001，原因：taskIds格式不正确，应为逗号分隔的数字",
                                "CostRollingTools_123", "macc-cad-mservice");
                    }
                }
            }
        }

        Date start = null;
        Date end = null;

        // Without task IDs the start date is required. A missing end date makes the range that
        // single day.
        if (taskIdList.isEmpty()) {
            if (startDateStr == null || startDateStr.trim().isEmpty()) {
                return ResManager.loadKDString("操作失败，错误码：40001，原因：必须提供 taskIds 或开始日期",
                        "CostRollingTools_124", "macc-cad-mservice");
            }
            start = parseDate(startDateStr);
            if (start == null) {
                return ResManager.loadKDString("操作失败，错误码：40001，原因：startDateStr 格式不正确，请使用 yyyy-MM-dd 格式",
                        "CostRollingTools_121", "macc-cad-mservice");
            }
            if (endDateStr != null && !endDateStr.trim().isEmpty()) {
                end = parseDate(endDateStr);
                if (end == null) {
                    return ResManager.loadKDString("操作失败，错误码：40001，原因：endDateStr 格式不正确，请使用 yyyy-MM-dd 格式",
                            "CostRollingTools_122", "macc-cad-mservice");
                }
            } else {
                end = start;
            }
        }

        // A null flag counts as false, so materials already in bills awaiting audit are excluded
        // unless true is passed.
        boolean include = includeAlreadyInBill != null && includeAlreadyInBill;
        // An empty ID list is sent as null. Start and end remain null when task IDs are used.
        CustomApiResult<CostUpdateBillBatchResultDTO> result = aiCalcService.createCostUpdateBillByDateRange(
                costTypeId, taskIdList.isEmpty() ? null : taskIdList, start, end, include);
        return toResultString(result);
    }

    /**
     * Bill number is passed through unvalidated; a null or unknown number is left to the service.
     */
    @Tool(description = "查询更新申请单详情")
    public String queryCostUpdateBill(
            @ToolParam(description = "申请单编号") String billNo) {

        CustomApiResult<CostUpdateBillDTO> result = aiCalcService.queryCostUpdateBill(billNo);
        return toResultString(result);
    }

    /**
     * Lists bills awaiting audit for the cost type, passed to the service without a check here.
     */
    @Tool(description = "查询待审核的更新申请单列表")
    public String listCostUpdateBills(
            @ToolParam(description = "成本类型ID") Long costTypeId) {

        CustomApiResult<List<CostUpdateBillDTO>> result = aiCalcService.listCostUpdateBills(costTypeId);
        return toResultString(result);
    }

    /**
     * Delegates to the service for one task; the agent gets the task ID from executeRolling's
     * taskId or taskIds.
     */
    @Tool(description = "生成卷算诊断报告，分析失败原因和修复建议")
    public String generateDiagnosticReport(
            @ToolParam(description = "卷算任务ID") Long taskId) {

        CustomApiResult<DiagnosticReportDTO> result = aiCalcService.generateDiagnosticReport(taskId);
        return toResultString(result);
    }

    /**
     * Both dates must parse as yyyy-MM-dd. Unlike executeRolling, the order and span of the range
     * are not checked here.
     */
    @Tool(description = "生成自动卷算日报，统计成功/失败数量和成本变动Top10")
    public String generateDailyReport(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "开始日期yyyy-MM-dd") String startDateStr,
            @ToolParam(description = "结束日期yyyy-MM-dd") String endDateStr) {

        Date startDate = parseDate(startDateStr);
        Date endDate = parseDate(endDateStr);
        if (startDate == null || endDate == null) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：日期格式不正确，请使用yyyy-MM-dd格式",
                    "CostRollingTools_24", "macc-cad-mservice");
        }

        CustomApiResult<DailyReportDTO> result = aiCalcService.generateDailyReport(
                costTypeId, startDate, endDate);
        return toResultString(result);
    }

    /**
     * taskIds is checked before costTypeId. The IDs are parsed, and AiCalcHelper returns a string
     * that is either a sentinel word or a count with a description. Each shape maps to its own
     * localized message. Any exception in the try block, including a non-numeric task ID, becomes
     * a failure message carrying the exception text.
     */
    @Tool(description = "推送卷算错误信息给相关责任人。根据AI卷算参数设置中配置的检查项推送用户，按检查项分类发送错误明细消息")
    public String notifyFailErrors(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "卷算任务ID，多个用逗号分隔（分批卷算时传所有批次的taskId）") String taskIds) {

        if (taskIds == null || taskIds.trim().isEmpty()) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：taskIds参数不能为空",
                    "CostRollingTools_80", "macc-cad-mservice");
        }

        if (costTypeId == null || costTypeId <= 0) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：costTypeId参数不能为空",
                    "CostRollingTools_81", "macc-cad-mservice");
        }

        try {
            java.util.List<Long> taskIdList = new java.util.ArrayList<>();
            // Unlike createCostUpdateBillByDateRange, zero and negative IDs are kept. A bad entry
            // throws, and the outer catch reports it.
            for (String s : taskIds.split(",")) {
                String trimmed = s.trim();
                if (!trimmed.isEmpty()) {
                    taskIdList.add(Long.parseLong(trimmed));
                }
            }

            String result = AiCalcHelper.notifyFailErrorsByTaskIds(taskIdList, costTypeId);

            // Sentinel results are checked before the count is parsed. Otherwise parseInt would
            // fail on them and they would be reported as errors.
            if ("NO_FAIL_RECORDS".equals(result)) {
                return ResManager.loadKDString("未找到失败物料的检查记录",
                        "CostRollingTools_97", "macc-cad-mservice");
            }
            if ("NO_PUSH_USER".equals(result)) {
                return ResManager.loadKDString("未配置检查项推送用户，请在「AI卷算参数设置」的分录中维护检查项和对应的推送用户",
                        "CostRollingTools_96", "macc-cad-mservice");
            }
            // "NO_MATCH|A,B" yields a message naming A,B. A bare "NO_MATCH", or one with an empty
            // suffix, gives the generic message that no check item has a push user.
            if (result.startsWith("NO_MATCH")) {
                String unmatched = result.contains("|") ? result.substring(result.indexOf("|") + 1) : "";
                if (!unmatched.isEmpty()) {
                    return String.format(ResManager.loadKDString("以下检查项未配置推送用户，无法推送：%s。请在「AI卷算参数设置」的分录中维护",
                            "CostRollingTools_106", "macc-cad-mservice"), unmatched);
                }
                return ResManager.loadKDString("所有失败检查项均未配置推送用户，请在「AI卷算参数设置」的分录中维护检查项和对应的推送用户",
                        "CostRollingTools_98", "macc-cad-mservice");
            }

            // Result format: "<sentCount>|<description>[|UNMATCHED:<items>]"
            String[] parts = result.split("\\|", 2);
            // The limit of 2 keeps any later separators inside the description.
            // "5|text|UNMATCHED:X" gives count 5 and description "text|UNMATCHED:X". A non-numeric
            // first part throws and is caught below.
            int totalSent = Integer.parseInt(parts[0]);
            String desc = parts.length > 1 ? parts[1] : "";

            String unmatchedHint = "";
            // Moves the unmatched list out of the description. "text|UNMATCHED:X,Y" leaves "text"
            // and appends a hint naming X,Y after the main message.
            if (desc.contains("|UNMATCHED:")) {
                int idx = desc.indexOf("|UNMATCHED:");
                String unmatchedItems = desc.substring(idx + "|UNMATCHED:".length());
                desc = desc.substring(0, idx);
                unmatchedHint = "。" + String.format(ResManager.loadKDString("以下检查项未配置推送用户，未推送：%s",
                        "CostRollingTools_107", "macc-cad-mservice"), unmatchedItems);
            }

            return String.format(ResManager.loadKDString("推送完成，共发送%1$d条消息。%2$s",
                    "CostRollingTools_103", "macc-cad-mservice"), totalSent, desc) + unmatchedHint;
        } catch (Exception e) {
            // The full exception is logged with the task IDs, while the caller receives only its
            // message text.
            logger.error("notifyFailErrors异常，taskIds={}", taskIds, e);
            return String.format(ResManager.loadKDString("操作失败，错误码：50001，原因：推送异常：%s",
                    "CostRollingTools_104", "macc-cad-mservice"), e.getMessage());
        }
    }

    /**
     * parseMaterial returns null for blank input, malformed JSON or a zero materialId, so all
     * three give the same empty-parameter message. Any queryType other than "itemized", compared
     * trimmed and case-insensitively, including null, selects the comprehensive structure.
     */
    @Tool(description = "查询物料成本构成（子要素明细），支持分项/综合结构")
    public String queryBomCostTree(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "物料JSON，格式：{\"materialId\":123,\"materialAuxPropId\":0}") String materialJson,
            @ToolParam(description = "查询类型：comprehensive=综合(默认)，itemized=分项", required = false) String queryType) {

        Material material = parseMaterial(materialJson);
        if (material == null) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：material参数不能为空",
                    "CostRollingTools_27", "macc-cad-mservice");
        }

        boolean isComprehensive = !"itemized".equalsIgnoreCase(queryType != null ? queryType.trim() : "");

        CustomApiResult<BomCostTreeDTO> result = aiCalcService.queryBomCostTree(costTypeId, material, isComprehensive);
        return toResultString(result);
    }

    /**
     * Uses the same single-material parsing as queryBomCostTree, so an invalid or zero-ID material
     * gives the same message.
     */
    @Tool(description = "分析成本驱动因素，对比本期与上期数据找出变动原因")
    public String analyzeCostDriver(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "物料JSON，格式：{\"materialId\":123,\"materialAuxPropId\":0}") String materialJson) {

        Material material = parseMaterial(materialJson);
        if (material == null) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：material参数不能为空",
                    "CostRollingTools_27", "macc-cad-mservice");
        }

        CustomApiResult<CostDriverAnalysisDTO> result = aiCalcService.analyzeCostDriver(costTypeId, material);
        return toResultString(result);
    }

    /**
     * Same single-material parsing and error message as the other single-material tools.
     */
    @Tool(description = "查询物料历史成本趋势")
    public String queryCostTrend(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "物料JSON，格式：{\"materialId\":123,\"materialAuxPropId\":0}") String materialJson) {

        Material material = parseMaterial(materialJson);
        if (material == null) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：material参数不能为空",
                    "CostRollingTools_27", "macc-cad-mservice");
        }

        CustomApiResult<List<CostTrendDTO>> result = aiCalcService.queryCostTrend(costTypeId, material);
        return toResultString(result);
    }

    /**
     * Invalid JSON, an empty array or entries without a non-zero materialId all leave the list
     * empty and give the same message.
     */
    @Tool(description = "分析多个物料的成本波动，计算波动率")
    public String analyzeCostFluctuation(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "物料列表JSON，格式：[{\"materialId\":123,\"materialAuxPropId\":0}]") String materialsJson) {

        List<Material> materials = parseMaterials(materialsJson);
        if (materials.isEmpty()) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：materials参数不能为空",
                    "CostRollingTools_31", "macc-cad-mservice");
        }

        CustomApiResult<List<CostFluctuationDTO>> result = aiCalcService.analyzeCostFluctuation(
                costTypeId, materials);
        return toResultString(result);
    }

    /**
     * All three criteria are passed through unchecked, so any mix of nulls is left to the service.
     */
    @Tool(description = "查询成本类型信息，支持按ID/编码/名称查询")
    public String queryCostType(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "成本类型编码", required = false) String number,
            @ToolParam(description = "成本类型名称", required = false) String name) {

        CustomApiResult<List<CostTypeDTO>> result = aiCalcService.queryCostType(costTypeId, number, name);
        return toResultString(result);
    }

    /**
     * A non-blank error code wins even when data is also set, giving a message with the code and
     * the service message. Otherwise null data gives the success-without-data message. Any other
     * data is serialized with fastjson. The result object itself must not be null.
     */
    private String toResultString(CustomApiResult<?> result) {
        if (result.getErrorCode() != null && result.getErrorCode().trim().length() > 0) {
            return String.format(
                    ResManager.loadKDString("操作失败，错误码：%1$s，原因：%2$s", "CostRollingTools_36", "macc-cad-mservice"),
                    result.getErrorCode(), result.getMessage());
        }

        Object data = result.getData();
        if (data == null) {
            return ResManager.loadKDString("操作成功，无返回数据。", "CostRollingTools_38", "macc-cad-mservice");
        }

        return JSON.toJSONString(data);
    }

    /**
     * fastjson's getLongValue yields 0 for a missing key, so a missing materialId returns null
     * just like an explicit 0. The aux property and lot are set only when present and non-empty.
     * Unlike parseMaterials, affectPrice and isuseauxpty are not set. Any parse exception also
     * returns null.
     */
    private Material parseMaterial(String materialJson) {
        if (materialJson == null || materialJson.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject obj = JSON.parseObject(materialJson);
            long materialId = obj.getLongValue("materialId");
            if (materialId == 0) {
                return null;
            }
            Material mat = new Material();
            mat.setMaterialId(materialId);
            long auxPropId = obj.getLongValue("materialAuxPropId");
            if (auxPropId != 0) {
                mat.setMaterialAuxPropId(auxPropId);
            }
            String lot = obj.getString("lot");
            if (lot != null && !lot.isEmpty()) {
                mat.setLot(lot);
            }
            return mat;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Entries whose materialId is missing or zero are skipped, not rejected. Kept entries get
     * affectPrice true, and isuseauxpty is set when a non-zero aux property is given. These are
     * the same flags executeRolling sets on queried materials. Input that is null or blank returns
     * an empty list without parsing.
     */
    private List<Material> parseMaterials(String materialsJson) {
        List<Material> materials = new ArrayList<>();
        if (materialsJson == null || materialsJson.trim().isEmpty()) {
            return materials;
        }
        try {
            JSONArray arr = JSON.parseArray(materialsJson);
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                long materialId = obj.getLongValue("materialId");
                if (materialId != 0) {
                    Material mat = new Material();
                    mat.setAffectPrice(true);
                    mat.setMaterialId(materialId);
                    long auxPropId = obj.getLongValue("materialAuxPropId");
                    if (auxPropId != 0) {
                        mat.setMaterialAuxPropId(auxPropId);
                        mat.setIsuseauxpty(true);
                    }
                    String lot = obj.getString("lot");
                    if (lot != null && !lot.isEmpty()) {
                        mat.setLot(lot);
                    }
                    materials.add(mat);
                }
            }
        } catch (Exception e) {
            // malformed JSON: keep whatever was parsed before the error
        }
        return materials;
    }

    /**
     * Only taskIds and costTypeId are checked. The comma-separated IDs are handed on as a raw
     * string, and status goes to the export service unchecked.
     */
    @Tool(description = "导出卷算结果为Excel文件，status=SUCCESS导出成功明细，status=FAIL导出失败明细")
    public String exportRollingResult(
            @ToolParam(description = "卷算任务ID，多个用逗号分隔（分批卷算时传所有批次的taskId）") String taskIds,
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "导出类型：SUCCESS=成功明细，FAIL=失败明细") String status) {

        if (taskIds == null || taskIds.trim().isEmpty()) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：taskIds参数不能为空",
                    "CostRollingTools_80", "macc-cad-mservice");
        }

        if (costTypeId == null || costTypeId <= 0) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：costTypeId参数不能为空",
                    "CostRollingTools_81", "macc-cad-mservice");
        }

        ExcelExportServiceImpl exportService = new ExcelExportServiceImpl();
        return exportService.exportRollingResult(taskIds, costTypeId, status);
    }

    /**
     * The cost type is checked before the dates. Both dates must parse, but status and the order
     * of the range are not checked here.
     */
    @Tool(description = "按日期范围导出物料卷算记录为Excel，status=SUCCESS导出成功明细，status=FAIL导出失败明细")
    public String exportMaterialList(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "导出类型：SUCCESS=成功明细，FAIL=失败明细") String status,
            @ToolParam(description = "开始日期yyyy-MM-dd") String startDateStr,
            @ToolParam(description = "结束日期yyyy-MM-dd") String endDateStr) {

        if (costTypeId == null || costTypeId <= 0) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：costTypeId参数不能为空",
                    "CostRollingTools_82", "macc-cad-mservice");
        }

        Date startDate = parseDate(startDateStr);
        Date endDate = parseDate(endDateStr);
        if (startDate == null || endDate == null) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：日期格式不正确，请使用yyyy-MM-dd格式",
                    "CostRollingTools_84", "macc-cad-mservice");
        }

        ExcelExportServiceImpl exportService = new ExcelExportServiceImpl();
        return exportService.exportMaterialList(costTypeId, status, startDate, endDate);
    }

    /**
     * Uses the server's default time zone. A new formatter is built on each call, so no formatter
     * state is shared between threads.
     */
    @Tool(name = "getCurrentTime", description = "获取当前日期(yyyy-MM-dd)")
    public String getCurrentTime() {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new java.util.Date());
    }

    /**
     * Needs a positive cost type and at least one material with a non-zero ID. Entries parsed from
     * the JSON go straight to the export service.
     */
    @Tool(description = "按指定物料导出标准成本综合表Excel（不依赖卷算记录，直接查询已有成本数据）")
    public String exportMaterialCostDetail(
            @ToolParam(description = "成本类型ID") Long costTypeId,
            @ToolParam(description = "物料列表JSON，格式：[{\"materialId\":123,\"materialAuxPropId\":0}]") String materialsJson) {

        if (costTypeId == null || costTypeId <= 0) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：costTypeId参数不能为空",
                    "CostRollingTools_90", "macc-cad-mservice");
        }

        List<Material> materials = parseMaterials(materialsJson);
        if (materials.isEmpty()) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：materials参数不能为空",
                    "CostRollingTools_91", "macc-cad-mservice");
        }

        ExcelExportServiceImpl exportService = new ExcelExportServiceImpl();
        return exportService.exportMaterialCostDetail(costTypeId, materials);
    }

    /**
     * The list is returned as JSON only when exactly one cost type is available. With several,
     * only a message asking to wait for the user's choice is returned, not the list. Null or empty
     * gives the no-permission message.
     */
    @Tool(description = "查询当前用户可用的成本类型列表")
    public String queryUserCostTypes() {
        List<java.util.Map<String, Object>> costTypes = CostTypeRangeHelper.queryOrgCostTypes();

        if (costTypes == null || costTypes.isEmpty()) {
            return ResManager.loadKDString("当前用户无可用的成本类型，请联系管理员配置权限",
                    "CostRollingTools_70", "macc-cad-mservice");
        }

        if (costTypes.size() == 1) {
            return JSON.toJSONString(costTypes);
        }

        return ResManager.loadKDString("当前有多个可用成本类型，请等待用户选择。",
                "CostRollingTools_72", "macc-cad-mservice");
    }

    /**
     * The setting map, holding the bomDays and mftDays keys named in the tool description, is
     * serialized as it comes. Any exception becomes a failure message with the exception text.
     */
    @Tool(description = "获取AI卷算参数(bomDays和mftDays)")
    public String queryRollingSetting(@ToolParam(description = "成本类型ID") Long costTypeId) {
        try {
            Map<String, Integer> setting = AiCalcHelper.queryRollingSetting(costTypeId);
            return JSON.toJSONString(setting);
        } catch (Exception e) {
            return String.format(ResManager.loadKDString("操作失败，错误码：50001，原因：查询卷算参数异常：%s", "CostRollingTools_41", "macc-cad-mservice"), e.getMessage());
        }
    }

    /**
     * At least one criterion must be non-blank. The values are passed to the helper untrimmed. An
     * empty match list gives the not-found message instead of "[]".
     */
    @Tool(description = "根据物料编码或名称查询物料ID")
    public String queryMaterialId(
            @ToolParam(description = "物料编码，精确匹配", required = false) String materialNumber,
            @ToolParam(description = "物料名称，模糊匹配", required = false) String materialName) {

        if ((materialNumber == null || materialNumber.trim().isEmpty())
                && (materialName == null || materialName.trim().isEmpty())) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：物料编码和物料名称至少传一个",
                    "CostRollingTools_48", "macc-cad-mservice");
        }

        try {
            List<Map<String, Object>> materials = AiCalcHelper.queryMaterialId(materialNumber, materialName);
            if (materials.isEmpty()) {
                return ResManager.loadKDString("未找到匹配的物料", "CostRollingTools_49", "macc-cad-mservice");
            }
            return JSON.toJSONString(materials);
        } catch (Exception e) {
            return String.format(ResManager.loadKDString("操作失败，错误码：50001，原因：查询物料异常：%s", "CostRollingTools_50", "macc-cad-mservice"), e.getMessage());
        }
    }

    /**
     * Splits "name:value" into an attribute name and a value name, looks up the ID, and returns a
     * one-element JSON array holding the ID and the name rebuilt with an ASCII colon.
     */
    @Tool(description = "根据辅助属性查询辅助属性ID，格式：'属性名:值名称'")
    public String queryAuxPropId(
            @ToolParam(description = "辅助属性，格式：'属性名:值名称'，如'等级:中级'") String auxPropName) {

        if (auxPropName == null || auxPropName.trim().isEmpty()) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：辅助属性不能为空",
                    "CostRollingTools_53", "macc-cad-mservice");
        }

        String input = auxPropName.trim();

        // Either an ASCII colon or a full-width colon is accepted as the separator.
        if (!input.contains(":") && !input.contains("：")) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：格式不正确，请使用'属性名:值名称'格式，如'等级:中级'",
                    "CostRollingTools_54", "macc-cad-mservice");
        }

        // The limit of 2 splits only at the first colon, so "A:B:C" gives attribute "A" and value
        // "B:C". An empty side on either part is rejected.
        String[] parts = input.split("[:：]", 2);
        if (parts.length != 2 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty()) {
            return ResManager.loadKDString("操作失败，错误码：40001，原因：格式不正确，请使用'属性名:值名称'格式，如'等级:中级'",
                    "CostRollingTools_54", "macc-cad-mservice");
        }

        String attrName = parts[0].trim();
        String valueName = parts[1].trim();

        try {
            Long auxPropId = AiCalcHelper.queryAuxPropId(attrName, valueName);
            if (auxPropId != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("auxPropId", auxPropId);
                result.put("name", attrName + ":" + valueName);
                return JSON.toJSONString(Collections.singletonList(result));
            }
            return String.format(ResManager.loadKDString("未找到'%1$s:%2$s'对应的辅助属性记录", "CostRollingTools_58", "macc-cad-mservice"), attrName, valueName);
        } catch (Exception e) {
            return String.format(ResManager.loadKDString("操作失败，错误码：50001，原因：查询辅助属性异常：%s", "CostRollingTools_60", "macc-cad-mservice"), e.getMessage());
        }
    }

    /**
     * Returns null for null, blank or unparseable input, so callers treat a null as a format
     * error. A parsed date is midnight of that day in the server's default time zone.
     */
    private Date parseDate(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
            return sdf.parse(dateStr.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numbers are converted with longValue, so 12.9 becomes 12. Other values are trimmed and
     * parsed, so " 42 " becomes 42. Missing, blank or non-numeric values give null instead of
     * throwing.
     */
    private Long safeLong(JSONObject obj, String key) {
        Object val = obj.get(key);
        if (val == null) {
            return null;
        }
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        String str = val.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
