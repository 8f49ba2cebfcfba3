/*
 * Identifies materials that need cost rolling for one cost type, stores them as pending rows in
 * the range entity, serves filtered reads of those rows, and writes rolling and precheck results
 * back onto them. identifyMaterials first resolves the cost type, its first accounting org, the
 * production-org range and a lookback date. It then runs the BOM scan (mode A) before the
 * no-standard-cost scan (mode B), because both share a dedupe set and B also skips every keycol
 * that A saw. The two batch update methods find rows by cost type plus keycol, then reload them by
 * id before saving. Each scan and the save build keycols through Material.setKeycol with the same
 * zero defaults, so later keycol lookups match the rows saved here.
 */
package kd.macc.cad.mservice.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.mservice.ai.dto.MaterialIdentifyRequest;
import kd.macc.cad.mservice.ai.dto.MaterialItemDTO;
import kd.macc.cad.mservice.ai.dto.MaterialListDTO;
import kd.macc.cad.mservice.ai.dto.MaterialListQueryRequest;
import kd.macc.cad.mservice.ai.helper.AiCalcHelper;

/**
 * @Description AI自动卷算物料清单API适配器服务实现类
 */
public class ApiAdapterServiceImpl {

    private static final Log logger = LogFactory.getLog(ApiAdapterServiceImpl.class);

    // AI自动卷算物料清单实体标识
    public static final String ENTITY_CALC_MATERIAL_LIST_PUBLIC = "cad_aiautocalcmatrange";
    /**
     * Both constants hold the same entity identifier, and every query, load and save in this class
     * goes through ENTITY_CALC_MATERIAL_LIST.
     */
    public static final String ENTITY_CALC_MATERIAL_LIST = "cad_aiautocalcmatrange";

    // 状态常量（status 字段存储值）
    public static final String STATUS_PENDING = "0";   // 待处理（新识别）
    /**
     * The stored status values are strings. Saved rows get "0" written literally, and the
     * statistics in identifyMaterials count every value other than success or fail as pending, so
     * running rows ("1") land in the pending count.
     */
    public static final String STATUS_RUNNING = "1";   // 卷算中
    public static final String STATUS_SUCCESS = "2";   // 卷算成功
    public static final String STATUS_FAIL = "3";      // 卷算失败

    /**
     * 物料识别
     * 根据成本类型识别需要卷算的物料清单
     * 
     * @param request 物料识别请求
     * @return 物料识别结果
     */
    public CustomApiResult<MaterialListDTO> identifyMaterials(MaterialIdentifyRequest request) {
        // Logs the entry and keeps its returned time, which is used for the elapsed time logged
        // before the success return. The ternary keeps this call from failing when request is
        // null, since validation only happens after it.
        long startTime = logApiEntry(logger, "identifyMaterials", "costTypeId",
                request != null ? request.getCostTypeId() : null);

        // 1. 参数校验
        CustomApiResult<MaterialListDTO> paramCheck = validateNotNull(request, "request");
        // validateNotNull returns null when the value is present, so any non-null result is the
        // ready-made 40001 failure to hand back.
        if (paramCheck != null) {
            return paramCheck;
        }
        // Both checks sit outside the try block, so a missing parameter returns 40001 rather than
        // the generic 50002 produced by the catch below.
        paramCheck = validateNotNull(request.getCostTypeId(), "costTypeId");
        if (paramCheck != null) {
            return paramCheck;
        }

        try {
            Long costTypeId = request.getCostTypeId();

            // 2. 通过成本类型ID查询成本类型名称和核算组织（取第一个）
            DynamicObject costType = BusinessDataServiceHelper.loadSingle(
                    costTypeId, "cad_costtype");
            // A null load stops the call with 40001 and the requested id formatted into the
            // message.
            if (costType == null) {
                return CustomApiResult.fail("40001",
                        String.format(ResManager.loadKDString("成本类型不存在，costTypeId=%d", 
                                "ApiAdapterServiceImpl_0", "macc-cad-mservice", new Object[0]), costTypeId));
            }
            // The name is only copied into the response; nothing else in this method uses it.
            String costTypeName = costType.getString("name");

            // 获取成本类型下的核算组织
            List<Long> orgIds = CostTypeHelper.getOrgByCostType(costTypeId);
            // Without at least one accounting org there is no calcOrgId to stamp on saved rows, so
            // the call ends here.
            if (orgIds == null || orgIds.isEmpty()) {
                return CustomApiResult.fail("40001",
                        String.format(ResManager.loadKDString("成本类型对应的核算组织不存在，costTypeId=%d", 
                                "ApiAdapterServiceImpl_1", "macc-cad-mservice", new Object[0]), costTypeId));
            }

            // 取第一个核算组织作为calcOrgId
            Long calcOrgId = orgIds.get(0);

            // 3. 生产组织范围：用户指定 > 成本类型下所有关联生产组织
            Set<Long> productionOrgIds = CostTypeHelper.getOrgByCostType(costTypeId, true);
            // When the cost type lists no production orgs, the accounting orgs stand in as the
            // production range so the scans still have an org filter.
            if (productionOrgIds == null || productionOrgIds.isEmpty()) {
                // 降级：使用核算组织
                productionOrgIds = new HashSet<>(orgIds);
                logger.warn("未找到成本类型对应的生产组织，降级使用核算组织，costTypeId={}", costTypeId);
            }
            logger.info("成本类型对应生产组织数量={}，costTypeId={}", productionOrgIds.size(), costTypeId);
            // A non-blank request orgRange replaces the production orgs entirely. For example,
            // "101, x,102" parses to [101, 102] and the bad entry is logged. If every entry is
            // invalid, the list is empty, and both scans then drop their org condition and cover
            // all orgs.
            List<Long> manuOrgRange = request.getOrgRange() != null && !request.getOrgRange().isEmpty()
                    ? parseOrgRange(request.getOrgRange()) : new ArrayList<>(productionOrgIds);

            // 4. 加载上次识别时间
            Date lastSyndate = loadLastSyndate(request);

            // 5. 查询触发开关：哪些触发模式需要识别
            Map<String, Boolean> triggerSwitch = AiCalcHelper.queryRollingTriggerSwitch(costTypeId);
            // A trigger is on only when the map holds Boolean.TRUE, so a missing key or a null
            // value counts as off.
            boolean pullBom = Boolean.TRUE.equals(triggerSwitch.get("pullBom"));
            // 卷B总闸(pullMftMaterial) + 卷B参数(pullMftMaterial) 双重控制
            boolean pullMftMaterial = Boolean.TRUE.equals(triggerSwitch.get("pullMftMaterial"))
                    && CadBgParamUtils.getCadParamForInt("pullMftMaterial", 0) == 1;

            // 6. 获取列表物料（统一去重：加载已有记录的去重键一次，各触发模式共享）
            List<MaterialItemDTO> materials = new ArrayList<>();
            // This one set is shared by both triggers. When mode A runs it is replaced by the keys
            // loaded for A's candidates and then grows as items are emitted. When A is off, mode B
            // starts from this empty set.
            Set<String> pendingDedupeKeys = new HashSet<>();
            // 记录Trigger B中被Trigger A覆盖的物料keycol，防止B与A重复
            Set<String> bomCoveredKeycols = new HashSet<>();
            // Mode A must run first, because bomCoveredKeycols is only filled here and mode B
            // reads it to skip overlapping materials.
            if (pullBom) {
                // Trigger A: BOM变更物料 — 先扫BOM候选集，再加载候选集的pending去重键（O(候选数)而非O(全类型)）
                List<BomCandidate> bomCandidates = scanBomCandidates(costTypeId, calcOrgId, lastSyndate, manuOrgRange);
                // 收集候选keycol，按keycol查询已有记录
                Set<String> candidateKeycols = new HashSet<>(bomCandidates.size());
                // Only the candidates' keycols are collected, so the existing-row lookup stays
                // limited to materials touched by recent BOM audits.
                for (BomCandidate c : bomCandidates) {
                    candidateKeycols.add(c.keycol);
                }
                // The loaded set must stay mutable, because filterBomCandidates adds to it while
                // emitting items and mode B then keeps adding to it.
                pendingDedupeKeys = loadPendingDedupeKeys(costTypeId, candidateKeycols);
                // filterBomCandidates drops candidates whose key is already stored or was already
                // emitted in this batch.
                materials.addAll(filterBomCandidates(costTypeId, bomCandidates, pendingDedupeKeys));
                // 记录Trigger A覆盖的keycol，传给Trigger B用于防重复
                for (BomCandidate c : bomCandidates) {
                    // Every candidate keycol is recorded here, including ones filtered out as
                    // already stored, so mode B also skips materials that A chose not to emit.
                    bomCoveredKeycols.add(c.keycol);
                }
            }
            // Mode B gets the same dedupe set, so materials emitted by A earlier in this call are
            // also excluded.
            if (pullMftMaterial) {
                // Trigger B: 无标准成本物料 — 复用已有pending，避免二次加载；bomCoveredKeycols防重复
                materials.addAll(scanNoStdCostMaterials(costTypeId, calcOrgId, manuOrgRange, pendingDedupeKeys, bomCoveredKeycols, request));
            }


            // 7. 写入物料清单
            if (!materials.isEmpty()) {
                // Rows are written only when something new was identified. An empty result skips
                // the save but still returns success.
                saveMaterialList(costTypeId, calcOrgId, materials);
            }

            // 8. 构建响应
            MaterialListDTO result = new MaterialListDTO();
            result.setCostTypeId(costTypeId);
            result.setCostTypeName(costTypeName);
            result.setIdentifyTime(new Date());
            // This counts only items newly identified in this call. The stored-row totals are
            // filled in by the statistics block below.
            result.setTotalCount(materials.size());
            result.setMaterials(materials);

            // 填充范围内状态统计
            try {
                // The statistics window uses bomDays capped at 90, with 30 when bomDays is null or
                // not positive. For example, bomDays 120 gives 90 here, while loadLastSyndate has
                // no cap and scans the full 120 days back.
                Integer bomDays = request.getBomDays();
                int days = (bomDays != null && bomDays > 0) ? Math.min(bomDays, 90) : 30;
                // The window start is midnight local time, days before today. At 10:00 on the 31st
                // with days 30, it starts at 00:00 on the 1st.
                Calendar statCal = Calendar.getInstance();
                statCal.add(Calendar.DAY_OF_MONTH, -days);
                statCal.set(Calendar.HOUR_OF_DAY, 0);
                statCal.set(Calendar.MINUTE, 0);
                statCal.set(Calendar.SECOND, 0);
                statCal.set(Calendar.MILLISECOND, 0);
                Date statStartDate = statCal.getTime();
                // The counts cover every stored row of this cost type whose audit date falls in
                // the window, whenever it was identified, not just rows saved in this call.
                QFilter statFilter = new QFilter("costtype", "=", costTypeId)
                        .and("bomauditdate", ">=", statStartDate);
                // try-with-resources closes the DataSet even when reading a row throws.
                try (DataSet statDs = QueryServiceHelper.queryDataSet(
                        "identifyMaterials#stat",
                        ENTITY_CALC_MATERIAL_LIST, "status", new QFilter[]{statFilter}, null)) {
                    int totalIdentified = 0, successCnt = 0, pendingCnt = 0, failCnt = 0;
                    while (statDs != null && statDs.hasNext()) {
                        Row row = statDs.next();
                        String st = row.getString("status");
                        totalIdentified++;
                        // Success and fail have their own counters, and everything else, including
                        // running, goes to the pending counter.
                        if (STATUS_SUCCESS.equals(st)) successCnt++;
                        else if (STATUS_FAIL.equals(st)) failCnt++;
                        else pendingCnt++;
                    }
                    result.setTotalIdentified(totalIdentified);
                    result.setSuccessCount(successCnt);
                    result.setPendingCount(pendingCnt);
                    result.setFailCount(failCnt);
                }
            } catch (Exception statEx) {
                // A failure while counting is only logged. The response still succeeds, with the
                // four count fields left unset.
                logger.warn("统计识别范围内物料状态异常", statEx);
            }

            // Elapsed time runs from the entry-log timestamp, so it includes validation, both
            // scans and the save.
            long elapsed = System.currentTimeMillis() - startTime;
            logger.info("物料识别完成，costTypeId={}，识别物料数={}，耗时={}ms",
                    costTypeId, materials.size(), elapsed);

            return CustomApiResult.success(result);

        } catch (Exception e) {
            // request is known to be non-null here, because the null case returned before the try
            // block.
            logger.error("物料识别异常，costTypeId={}", request.getCostTypeId(), e);
            return CustomApiResult.fail("50002",
                    String.format(ResManager.loadKDString("物料识别系统异常：%s", 
                            "ApiAdapterServiceImpl_2", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 查询物料清单（待识别及失败物料）
     */
    public CustomApiResult<MaterialListDTO> queryMaterialList(MaterialListQueryRequest request) {
        // 1. 参数校验
        if (request == null || request.getCostTypeId() == null) {
            // Unlike identifyMaterials, a null request and a null costTypeId share one check and
            // one message, and no entry log is written first.
            return CustomApiResult.fail("40001",
                    ResManager.loadKDString("参数不能为空：costTypeId",
                    "ApiAdapterServiceImpl_3", "macc-cad-mservice", new Object[0]));
        }

        Long costTypeId = request.getCostTypeId();
        logger.info("查询物料清单，costTypeId={}，materialFilter={}，userFilter={}，status={}",
                costTypeId, request.getMaterialFilter(), request.getUserFilter(),
                request.getStatus());

        try {
            // Dotted fields pull names from the referenced cost type, material, orgs and user, so
            // the DTO can be built without extra lookups.
            String selectFields = "id,costtype,costtype.name,syndate,triggermode,material,material.number,material.name,org,org.name,manuorg,manuorg.name,auxpty,materialattr,bomauditdate,status,rundate,errmessage,user,user.number,user.name";

            QFilter filter = new QFilter("costtype", "=", costTypeId);

            // 状态过滤：未指定时默认PENDING
            boolean hasStatusFilter = request.getStatus() != null && !request.getStatus().trim().isEmpty();
            // Status words match case-insensitively. A non-blank word other than FAIL, SUCCESS or
            // PENDING, such as "RUNNING", adds no status condition and returns rows of every
            // status. It still counts as a status filter, so no fail rows are appended.
            if (hasStatusFilter) {
                if ("FAIL".equalsIgnoreCase(request.getStatus())) {
                    filter.and("status", "=", STATUS_FAIL);
                } else if ("SUCCESS".equalsIgnoreCase(request.getStatus())) {
                    filter.and("status", "=", STATUS_SUCCESS);
                } else if ("PENDING".equalsIgnoreCase(request.getStatus())) {
                    filter.and("status", "=", STATUS_PENDING);
                }
            } else {
                // With no status given, the main query returns pending rows only. Failed rows may
                // be added afterwards by the fallback query.
                filter.and("status", "=", STATUS_PENDING);
            }

            // 审核日期范围过滤
            boolean hasDateRange = request.getStartDate() != null && request.getEndDate() != null;
            // The range applies only when both dates are present. The start is used as given, and
            // the end is pushed to 23:59:59.999 of its day, so the whole end day is included.
            if (hasDateRange) {
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(request.getEndDate());
                endCal.set(Calendar.HOUR_OF_DAY, 23);
                endCal.set(Calendar.MINUTE, 59);
                endCal.set(Calendar.SECOND, 59);
                endCal.set(Calendar.MILLISECOND, 999);
                filter.and("bomauditdate", ">=", request.getStartDate())
                        .and("bomauditdate", "<=", endCal.getTime());
            }

            // 是否有额外过滤条件
            boolean hasExtraFilter = false;

            // 物料编码/名称过滤
            String materialFilter = request.getMaterialFilter();
            // The material code and name conditions are ORed together, then ANDed with the rest,
            // so a match on either field qualifies.
            if (materialFilter != null && !materialFilter.trim().isEmpty()) {
                hasExtraFilter = true;
                // The trimmed text is wrapped for a contains match. For example, " abc " becomes
                // "%abc%".
                String likeVal = "%" + materialFilter.trim() + "%";
                QFilter matFilter = new QFilter("material.number", "like", likeVal)
                        .or("material.name", "like", likeVal);
                filter.and(matFilter);
            }

            // 处理人过滤：按处理人编码或名称模糊查询
            String userFilter = request.getUserFilter();
            // The handler filter works the same way as the material filter, against the user code
            // and name, and it also disables the fail-row fallback.
            if (userFilter != null && !userFilter.trim().isEmpty()) {
                hasExtraFilter = true;
                String likeVal = "%" + userFilter.trim() + "%";
                QFilter uFilter = new QFilter("user.number", "like", likeVal)
                        .or("user.name", "like", likeVal);
                filter.and(uFilter);
            }

            // The main query has no row limit. maxReturn is applied later, in memory, when the DTO
            // list is built.
            DynamicObjectCollection records = QueryServiceHelper.query(ENTITY_CALC_MATERIAL_LIST, selectFields,
                    new QFilter[]{filter});

            // 最大返回条数（默认3000条）
            int maxReturn = CadBgParamUtils.getCadParamForInt("AiQueryMaterialMaxReturn", 3000);

            // 无状态过滤且无额外过滤时，追加失败记录兜底查询
            // 额外过滤(物料/处理人)属于有针对性的查询，不混入失败数据
            if (!hasStatusFilter && !hasExtraFilter && (records == null || records.size() < maxReturn)) {
                // Fail rows only fill the room left under the cap. With maxReturn 3000 and 2800
                // main rows, at most 200 fail rows are appended.
                int remaining = maxReturn - (records != null ? records.size() : 0);
                // The fallback filter starts again from the cost type alone. In this branch there
                // are no material or user filters to carry over anyway.
                QFilter failFilter = new QFilter("costtype", "=", costTypeId)
                        .and("status", "=", STATUS_FAIL);
                // 失败记录也按审核日期过滤（使用用户指定的日期范围）
                if (hasDateRange) {
                    // The same end-of-day extension as the main query, so main and fail rows share
                    // one audit date window.
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(request.getEndDate());
                    endCal.set(Calendar.HOUR_OF_DAY, 23);
                    endCal.set(Calendar.MINUTE, 59);
                    endCal.set(Calendar.SECOND, 59);
                    endCal.set(Calendar.MILLISECOND, 999);
                    failFilter.and("bomauditdate", ">=", request.getStartDate())
                            .and("bomauditdate", "<=", endCal.getTime());
                } else {
                    // 未指定日期范围时按 failDays 过滤（默认30天，最大90天）
                    Integer fd = request.getFailDays();
                    // failDays follows the same rule as bomDays: null or not positive gives 30,
                    // and anything above 90 is capped at 90.
                    int failDaysVal = (fd != null && fd > 0) ? Math.min(fd, 90) : 30;
                    Calendar cal = Calendar.getInstance();
                    // The start is set failDaysVal days back, then moved to midnight, so the whole
                    // first day is included.
                    cal.add(Calendar.DATE, -failDaysVal);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    failFilter.and("bomauditdate", ">=", cal.getTime());
                }

                DynamicObjectCollection failRecords = QueryServiceHelper.query(ENTITY_CALC_MATERIAL_LIST, selectFields,
                        new QFilter[]{failFilter});
                if (failRecords != null && !failRecords.isEmpty()) {
                    // Only the first addCount fail rows, in query order, are taken, which keeps
                    // the combined size at or below maxReturn.
                    int addCount = Math.min(failRecords.size(), remaining);
                    for (int i = 0; i < addCount; i++) {
                        records.add(failRecords.get(i));
                    }
                }
            }
            // 原始查询总数（用于判断是否被截断）
            int totalCount = (records != null) ? records.size() : 0;
            // Because the fallback never goes past maxReturn, truncated can only be true when the
            // main query alone returned more than maxReturn rows. totalCount keeps that full size.
            boolean truncated = totalCount > maxReturn;

            // The empty response sets only the id, a zero count and an empty list. The name,
            // identify time and trigger mode stay unset.
            if (totalCount == 0) {
                MaterialListDTO empty = new MaterialListDTO();
                empty.setCostTypeId(costTypeId);
                empty.setTotalCount(0);
                empty.setMaterials(new ArrayList<>());
                return CustomApiResult.success(empty);
            }

            // 收集辅助属性ID
            Set<Long> auxptyIds = new HashSet<>();
            // Auxiliary ids are collected from all records, including those past the cap, and zero
            // or negative ids are skipped.
            for (DynamicObject record : records) {
                long auxPtyId = record.getLong("auxpty");
                if (auxPtyId > 0) {
                    auxptyIds.add(auxPtyId);
                }
            }
            // One batched lookup resolves the names for every collected id, instead of a query per
            // record.
            Map<Long, String> auxptyNameMap = loadAuxptyNameMap(auxptyIds);

            // 构建物料列表（截断到max返回条数）
            List<MaterialItemDTO> items = new ArrayList<>(Math.min(totalCount, maxReturn));
            // These three response fields are overwritten on each pass, so they end up holding the
            // values of the last included record. With mode A and mode B rows mixed, the reported
            // trigger mode is that of the last row.
            String costTypeName = "";
            Date identifyTime = null;
            String triggerMode = "";
            int count = 0;
            for (DynamicObject record : records) {
                // This loop enforces the cap; the items list never exceeds maxReturn entries.
                if (count >= maxReturn) break;
                costTypeName = record.getString("costtype.name");
                identifyTime = record.getDate("syndate");
                triggerMode = record.getString("triggermode");
                items.add(buildMaterialItemDTO(record, auxptyNameMap));
                count++;
            }

            MaterialListDTO result = new MaterialListDTO();
            result.setCostTypeId(costTypeId);
            result.setCostTypeName(costTypeName);
            result.setIdentifyTime(identifyTime);
            result.setTriggerMode(triggerMode);
            result.setTotalCount(totalCount);
            result.setMaterials(items);
            result.setTruncated(truncated);
            
            return CustomApiResult.success(result);

        } catch (Exception e) {
            // Any failure, including one inside the name lookup, returns 50002 with the exception
            // message formatted in.
            logger.error("查询物料清单异常，costTypeId={}", costTypeId, e);
            return CustomApiResult.fail("50002",
                    String.format(ResManager.loadKDString("查询物料清单系统异常：%s", 
                            "ApiAdapterServiceImpl_4", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 状态转换：字符串 → 存储值
     * 
     * @param status 状态字符串（PENDING/SUCCESS/FAIL）
     * @return 存储值
     */
    private String resolveStatusValue(String status) {
        // Matching is case-insensitive, and null or any other word maps to the pending value.
        if ("FAIL".equalsIgnoreCase(status)) return STATUS_FAIL;
        if ("SUCCESS".equalsIgnoreCase(status)) return STATUS_SUCCESS;
        return STATUS_PENDING;
    }

    /**
     * 更新物料卷算状态
     * 
     * @param recordId 记录ID
     * @param status 状态存储值
     * @param errMessage 错误信息（失败时填写）
     */
    public void updateMaterialCalcStatus(Long recordId, String status, String errMessage) {
        // This loads the full record by id. A missing record is only logged, so callers get no
        // signal that nothing was updated.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId,
                ENTITY_CALC_MATERIAL_LIST);
        if (record == null) {
            logger.warn("更新卷算状态失败，未找到记录，recordId={}", recordId);
            return;
        }

        // The status is stored exactly as passed, with no check against the four constants. Run
        // date and rolling date both get the current time.
        record.set("status", status);
        record.set("rundate", new Date());
        record.set("rollingdate", new Date());
        // A null message leaves any earlier error text in place instead of clearing it.
        if (errMessage != null) {
            record.set("errmessage", errMessage);
        }

        // This is an update rather than a save, so it writes back onto the existing row.
        SaveServiceHelper.update(record);
    }

    /**
     * 批量更新物料卷算状态
     */
    public void batchUpdateRollingStatus(Long costTypeId, Set<String> successKeycols, Set<String> allKeycols,
                                         Map<String, String> keycolErrMsgMap, Date calcDate,
                                         Long taskId, Long checkTaskId) {
        // A keycol can match several rows, for example one per BOM audit date, and all of them are
        // updated together.
        QFilter filter = new QFilter("costtype", "=", costTypeId)
                .and("keycol", "in", new ArrayList<>(allKeycols));
        // Only id and keycol are read here; the full rows are loaded below by id.
        DynamicObjectCollection queryRecords = QueryServiceHelper.query(
                ENTITY_CALC_MATERIAL_LIST, "id,keycol", filter.toArray());

        if (queryRecords == null || queryRecords.isEmpty()) {
            logger.warn("批量更新卷算状态：未找到记录，costTypeId={}", costTypeId);
            return;
        }

        // 仅加载需要回写的字段
        List<Long> ids = new ArrayList<>();
        // The loaded rows are matched back to their keycols through this map, keyed by id.
        Map<Long, String> idKeycolMap = new HashMap<>();
        for (DynamicObject qr : queryRecords) {
            Long id = qr.getLong("id");
            ids.add(id);
            idKeycolMap.put(id, qr.getString("keycol"));
        }
        // Only the fields written back below are loaded.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ENTITY_CALC_MATERIAL_LIST,
                "id,keycol,status,rundate,rollingdate,errmessage,errmessage_tag,taskid,checktaskid",
                new QFilter[]{new QFilter("id", "in", ids)}, null);
        if (loaded == null || loaded.length == 0) {
            return;
        }

        Date now = new Date();
        // Rows get the caller's calculation date when one is given, and the current time
        // otherwise.
        Date rollingDate = (calcDate != null ? calcDate : now);

        for (DynamicObject record : loaded) {
            Long id = record.getLong("id");
            String keycol = idKeycolMap.get(id);
            // Every row not in successKeycols is marked failed. With allKeycols {k1,k2,k3} and
            // successKeycols {k1}, k1 rows become "2" and the k2 and k3 rows become "3".
            boolean success = (keycol != null && successKeycols.contains(keycol));
            record.set("status", success ? STATUS_SUCCESS : STATUS_FAIL);
            record.set("rundate", now);
            record.set("rollingdate", rollingDate);
            // Task ids are written only when positive, so a null or 0 leaves the stored ids as
            // they were.
            if (taskId != null && taskId > 0) {
                record.set("taskid", taskId);
            }
            if (checkTaskId != null && checkTaskId > 0) {
                record.set("checktaskid", checkTaskId);
            }
            // Only failed rows whose keycol has an entry in the map get a message. A 300-character
            // message is cut to its first 255 characters in errmessage, and the full text goes to
            // errmessage_tag.
            if (!success && keycolErrMsgMap != null && keycol != null && keycolErrMsgMap.containsKey(keycol)) {
                String errmsg = keycolErrMsgMap.get(keycol);
                record.set("errmessage", errmsg.length() > 255 ? errmsg.substring(0, 255) : errmsg);
                record.set("errmessage_tag", errmsg);
            }
        }

        // All loaded rows are written back in one batch call.
        SaveServiceHelper.update(loaded);
        logger.info("批量更新卷算状态完成，costTypeId={}，更新记录数={}", costTypeId, loaded.length);
    }

    /**
     * 批量更新物料预检状态
     * <p>
     * 将keycol对应的预检状态写入 cad_aiautocalcmatrange 的 checkstatus 字段。
     * </p>
     *
     * @param costTypeId  成本类型ID
     * @param keycols     需要更新的物料keycol集合
     * @param checkStatus 预检状态值
     */
    public void batchUpdateCheckStatus(Long costTypeId, Set<String> keycols, String checkStatus) {
        // A null cost type or an empty keycol set ends the call before any query is made.
        if (costTypeId == null || keycols == null || keycols.isEmpty()) {
            return;
        }

        // As with rolling status, every row sharing a listed keycol gets the same check status.
        QFilter filter = new QFilter("costtype", "=", costTypeId)
                .and("keycol", "in", new ArrayList<>(keycols));
        DynamicObjectCollection queryRecords = QueryServiceHelper.query(
                ENTITY_CALC_MATERIAL_LIST, "id", filter.toArray());

        if (queryRecords == null || queryRecords.isEmpty()) {
            logger.warn("批量更新预检状态：未找到记录，costTypeId={}", costTypeId);
            return;
        }

        List<Long> ids = new ArrayList<>();
        for (DynamicObject qr : queryRecords) {
            ids.add(qr.getLong("id"));
        }
        // Only id and checkstatus are loaded, since nothing else changes.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ENTITY_CALC_MATERIAL_LIST, "id,checkstatus",
                new QFilter[]{new QFilter("id", "in", ids)}, null);
        if (loaded == null || loaded.length == 0) {
            return;
        }

        // The value is written as passed, without validation.
        for (DynamicObject record : loaded) {
            record.set("checkstatus", checkStatus);
        }

        SaveServiceHelper.update(loaded);
        logger.info("批量更新预检状态完成，costTypeId={}，checkstatus={}，更新记录数={}",
                costTypeId, checkStatus, loaded.length);
    }

    // ========== 私有方法 ==========

    /**
     * 加载上次识别时间：根据 bomDays 计算日期（未指定时默认30天）
     */
    private Date loadLastSyndate(MaterialIdentifyRequest request) {
        // bomDays falls back to 30 when null or not positive, and unlike the statistics window it
        // has no upper cap.
        Integer bomDays = request.getBomDays();
        if (bomDays == null || bomDays <= 0) {
            bomDays = 30;
        }
        // The (long) cast keeps the product from overflowing: 30 days is 2,592,000,000 ms, which
        // is above the int maximum of 2,147,483,647. The result is exactly that far before now,
        // not midnight.
        return new Date(System.currentTimeMillis() - (long) bomDays * 24 * 3600 * 1000);
    }

    /**
     * 加载候选keycol在cad_aiautocalcmatrange中已有记录的去重键集合
     * <p>
     * 仅查询候选keycol的记录；候选为空时直接返回空集。
     * </p>
     */
    private Set<String> loadPendingDedupeKeys(Long costTypeId, Set<String> candidateKeycols) {
        // A mutable set is returned even when empty, because filterBomCandidates and mode B add to
        // it.
        Set<String> keys = new HashSet<>(64);
        if (candidateKeycols == null || candidateKeycols.isEmpty()) {
            return keys;
        }
        QFilter filter = new QFilter("costtype", "=", costTypeId)
                .and("keycol", "in", new ArrayList<>(candidateKeycols));
        DynamicObjectCollection records = QueryServiceHelper.query(ENTITY_CALC_MATERIAL_LIST,
                "keycol,bomauditdate", new QFilter[]{filter});
        if (records != null) {
            for (DynamicObject record : records) {
                // Stored rows are keyed the same way as candidates. A BOM re-audited at a later
                // time gives a different key, so the material is identified again.
                String key = buildDedupeKey(costTypeId, record.getString("keycol"),
                        record.getDate("bomauditdate"));
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * 构建统一去重键
     * <p>
     * 格式：costTypeId_keycol_auditDate
     * keycol已包含materialId和auxPtyId信息，无需分别拼接
     * </p>
     */
    private String buildDedupeKey(Long costTypeId, String keycol, Date auditdate) {
        // A null keycol becomes an empty segment and a null date becomes 0. For example, cost type
        // 10, keycol "k" and a date of 1000 ms give "10_k_1000".
        return costTypeId + "_" + (keycol != null ? keycol : "") + "_" +
                (auditdate != null ? auditdate.getTime() : 0);
    }

    /**
     * 构建去重键（兼容旧方法，保留）
     */
    @Deprecated
    private String buildDedupeKey(Long costTypeId, Long materialId, Long auxPtyId, Date syndate) {
        // This overload keys on material and auxiliary ids plus a date instead of keycol. A null
        // or non-positive auxiliary id becomes 0.
        return costTypeId + "_" + materialId + "_" +
                (auxPtyId != null && auxPtyId > 0 ? auxPtyId : 0) + "_" +
                (syndate != null ? syndate.getTime() : 0);
    }

    /**
     * BOM候选记录（未去重，用于先扫描候选集再批量加载去重键）
     */
    private static class BomCandidate {
        /**
         * matId and manuOrgId come from the grouped BOM row. calcOrgId is the single accounting
         * org passed in, and auxPtyId is null when the BOM has no positive auxiliary id.
         */
        Long matId;
        Long manuOrgId;
        Long calcOrgId;
        Long auxPtyId;
        Date auditdate;
        String keycol;
        /**
         * The key is worked out once per candidate, so filtering needs only set lookups.
         */
        String dedupeKey;
    }

    /**
     * 扫描BOM候选物料（不读取去重缓存，仅返回组织范围内的全部候选）
     */
    private List<BomCandidate> scanBomCandidates(Long costTypeId, Long calcOrgId, Date lastSyndate, List<Long> manuOrgRange) {
        List<BomCandidate> candidates = new ArrayList<>();

        // When the org range is empty, no org condition is added and BOMs from every org are
        // scanned.
        QFilter filter = new QFilter("auditdate", ">=", lastSyndate);
        if (manuOrgRange != null && !manuOrgRange.isEmpty()) {
            filter.and("createorg", "in", manuOrgRange);
        }

        // Field aliases set the column names used by the groupBy and the row reads below.
        DataSet bomDs = QueryServiceHelper.queryDataSet("scanBomCandidates",
                "pdm_mftbom",
                "material.masterid matid,material.number matnumber,createorg,auxproperty,auditdate",
                new QFilter[]{filter}, null);
        // A null DataSet means no candidates, and returning here avoids the close call in the
        // finally block.
        if (bomDs == null) {
            return candidates;
        }

        // Grouping keeps one candidate per material, org and auxiliary combination, with its
        // latest audit date. Audits on the 3rd and the 10th give one candidate dated the 10th. The
        // same material under two orgs gives two candidates that share a keycol.
        try (DataSet groupedDs = bomDs.groupBy(new String[]{"matid", "matnumber", "createorg", "auxproperty"}).max("auditdate").finish()) {

            for (Row row : groupedDs) {
                Long matId = row.getLong("matid");
                Long auxPtyId = row.getLong("auxproperty");
                Date auditdate = row.getDate("auditdate");

                // 使用Material.setKeycol()生成与核算任务一致的keycol格式
                Material mat = new Material();
                // Null ids and non-positive auxiliary ids become 0, the same defaults
                // saveMaterialList uses, so stored and scanned keycols match.
                mat.setMaterialId(matId != null ? matId : 0L);
                mat.setMaterialAuxPropId(auxPtyId != null && auxPtyId > 0 ? auxPtyId : 0L);
                // setKeycol must run after the ids are set and before getKeycol, so the keycol
                // reflects them.
                mat.setKeycol();
                String keycol = mat.getKeycol();

                BomCandidate c = new BomCandidate();
                c.matId = matId;
                c.manuOrgId = row.getLong("createorg");
                c.calcOrgId = calcOrgId;
                // A null auxiliary id here makes saveMaterialList skip the auxpty field for this
                // item.
                c.auxPtyId = (auxPtyId != null && auxPtyId > 0) ? auxPtyId : null;
                c.auditdate = auditdate;
                c.keycol = keycol;
                c.dedupeKey = buildDedupeKey(costTypeId, keycol, auditdate);
                candidates.add(c);
            }
        } finally {
            // The grouped DataSet is closed by try-with-resources, and this closes the source
            // DataSet it came from.
            bomDs.close();
        }

        return candidates;
    }

    /**
     * 过滤BOM候选物料（剔除已有记录 + 同批次内重复）
     */
    private List<MaterialItemDTO> filterBomCandidates(Long costTypeId, List<BomCandidate> candidates, Set<String> pendingDedupeKeys) {
        // The result is sized for the case where no candidate is filtered out.
        List<MaterialItemDTO> result = new ArrayList<>(candidates.size());

        for (BomCandidate c : candidates) {
            // The skip covers both rows already stored and earlier candidates in this batch. Two
            // orgs with the same material, auxiliary id and audit time produce one item, while
            // different audit times produce two.
            if (pendingDedupeKeys.contains(c.dedupeKey)) {
                continue;
            }

            MaterialItemDTO item = new MaterialItemDTO();
            item.setMaterialId(c.matId);
            item.setManuOrgId(c.manuOrgId);
            item.setCalcOrgId(c.calcOrgId);
            item.setAuxPtyId(c.auxPtyId);
            // Each item gets its own creation time, so syndate can differ slightly within one
            // batch.
            item.setSyndate(new Date());
            item.setAuditDate(c.auditdate);
            item.setTriggerMode("A");
            // "0" is the same value as STATUS_PENDING.
            item.setStatus("0");
            result.add(item);

            // The key is recorded so a later duplicate in this batch is skipped. The caller's set
            // grows as a result.
            pendingDedupeKeys.add(c.dedupeKey);
        }

        return result;
    }

    /**
     * 扫描Trigger A: BOM变更物料（组织范围内BOM审核时间>=指定日期）
     */
    private List<MaterialItemDTO> scanBomChangedMaterials(Long costTypeId, Long calcOrgId,
                                                           Date lastSyndate, List<Long> manuOrgRange,
                                                           Set<String> pendingDedupeKeys) {
        // Runs the same scan-then-filter pair as identifyMaterials, but takes the dedupe set from
        // the caller instead of loading it for the candidates.
        List<BomCandidate> candidates = scanBomCandidates(costTypeId, calcOrgId, lastSyndate, manuOrgRange);
        return filterBomCandidates(costTypeId, candidates, pendingDedupeKeys);
    }

    /**
     * 扫描Trigger B: 无标准成本物料（组织范围内近期审核的物料生产信息，且cad_matcostinfo中无该成本类型的记录）
     * <p>
     * 通过 pendingDedupeKeys 和 bomCoveredKeycols 避免与Trigger A重叠，
     * 同时避免同一批次内重复写入记录。
     * </p>
     */
    private List<MaterialItemDTO> scanNoStdCostMaterials(Long costTypeId, Long calcOrgId,
                                                          List<Long> manuOrgRange,
                                                          Set<String> pendingDedupeKeys,
                                                          Set<String> bomCoveredKeycols,
                                                          MaterialIdentifyRequest request) {
        // Rows here are dropped if their keycol exists in the cost info, in any stored row of this
        // cost type whatever its status, in the shared set, or among mode A's keycols.
        List<MaterialItemDTO> result = new ArrayList<>();
        // 预加载 cad_aiautocalcmatrange 中该成本类型下已有记录的keycol
        Set<String> pendingKeycols = loadPendingKeycolsByType(costTypeId);
        // 查询最近 mftDays 天内审核通过的物料生产信息（未指定时默认30天）
        long mftDays = request.getMftDays() != null ? Long.parseLong(request.getMftDays().toString()) : 30L;
        // Only a null mftDays falls back to 30; other values, unlike bomDays, are neither capped
        // nor checked. The value is read through toString so any numeric type parses, and the
        // arithmetic stays in long.
        Date oneMonthAgo = new Date(System.currentTimeMillis() - (mftDays * 24 * 3600 * 1000));
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("audittime", ">=", oneMonthAgo);
        if (manuOrgRange != null && !manuOrgRange.isEmpty()) {
            // Material manufacturing info is restricted on its org field, while the BOM scan uses
            // createorg.
            filter.and("org", "in", manuOrgRange);
        }
        DynamicObjectCollection mftInfos = QueryServiceHelper.query("bd_materialmftinfo",
                "masterid.id materialId,masterid.number matnumber,masterid.name matname,org,org.name orgname,audittime",
                new QFilter[]{filter});
        // A null result returns an empty list, so mode B adds nothing.
        if (mftInfos == null) {
            return result;
        }
        // 构建候选keycol列表
        List<String> candidateKeycols = new ArrayList<>();
        // Keycols are built in the same order as mftInfos so the second loop can pick them up by
        // index. No auxiliary id is set, so mode B keycols carry 0 for it.
        for (DynamicObject mft : mftInfos) {
            Long matId = mft.getLong("materialId");
            Material mat = new Material();
            mat.setMaterialId(matId != null ? matId : 0L);
            mat.setKeycol();
            candidateKeycols.add(mat.getKeycol());
        }
        // 加载已有cad_matcostinfo中的keycol，用于排除已有成本数据的物料
        Set<String> matCostKeycols = loadMatCostInfoKeycols(costTypeId, candidateKeycols);
        // All mode B items from this call share one sync date.
        Date syncDate = new Date();
        // idx moves in step with the second pass over mftInfos, which relies on the collection
        // keeping its order between the two loops.
        int idx = 0;
        for (DynamicObject mft : mftInfos) {
            Long matId = mft.getLong("materialId");
            Long manuOrgId = mft.getLong("org");
            Date mftAuditDate = mft.getDate("audittime");
            String keycol = candidateKeycols.get(idx++);
            // 排除条件：
            // 1. matcostinfo中已有该物料keycol
            // 2. keycol已在cad_aiautocalcmatrange存在
            // 3. 同批次内重复
            // 4. Trigger A 已覆盖该物料keycol
            if (matCostKeycols.contains(keycol) ||
                    pendingKeycols.contains(keycol) ||
                    pendingDedupeKeys.contains(keycol) ||
                    (bomCoveredKeycols != null && bomCoveredKeycols.contains(keycol))) {
                // Any one match skips the row. When a material appears under two orgs, the first
                // adds its keycol to the shared set and the second is skipped.
                continue;
            }
            MaterialItemDTO item = new MaterialItemDTO();
            item.setMaterialId(matId);
            item.setManuOrgId(manuOrgId);
            item.setCalcOrgId(calcOrgId);
            item.setTriggerMode("B");
            item.setStatus("0");
            item.setSyndate(syncDate);
            // 物料生产信息审核日期写入auditDate字段
            item.setAuditDate(mftAuditDate != null ? mftAuditDate : syncDate);
            // Mode B items never set an auxiliary id, so they are saved without one.
            result.add(item);
            // 同批次内避免该keycol重复
            pendingDedupeKeys.add(keycol);
        }
        return result;
    }

    /**
     * 按keycol批量查询cad_matcostinfo，返回已存在的keycol集合
     */
    private Set<String> loadMatCostInfoKeycols(Long costTypeId, List<String> candidateKeycols) {
        // An empty candidate list returns at once, without a query.
        Set<String> keycols = new HashSet<>(128);
        if (candidateKeycols == null || candidateKeycols.isEmpty()) {
            return keycols;
        }
        QFilter filter = new QFilter("costtype", "=", costTypeId)
                .and("keycol", "in", candidateKeycols);
        DynamicObjectCollection records = QueryServiceHelper.query("cad_matcostinfo",
                "keycol", new QFilter[]{filter});
        if (records != null) {
            for (DynamicObject r : records) {
                String kc = r.getString("keycol");
                // Blank keycols are left out, so they never exclude a candidate.
                if (kc != null && !kc.isEmpty()) {
                    keycols.add(kc);
                }
            }
        }
        return keycols;
    }

    /**
     * 加载该成本类型下已有cad_aiautocalcmatrange记录的keycol集合（Trigger B用）
     */
    private Set<String> loadPendingKeycolsByType(Long costTypeId) {
        // This reads every stored row of the cost type, with no date or status limit.
        Set<String> keycols = new HashSet<>(128);
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        DynamicObjectCollection records = QueryServiceHelper.query(ENTITY_CALC_MATERIAL_LIST,
                "keycol", new QFilter[]{filter});
        if (records != null) {
            for (DynamicObject r : records) {
                String keycol = r.getString("keycol");
                if (keycol != null && !keycol.isEmpty()) {
                    keycols.add(keycol);
                }
            }
        }
        return keycols;
    }

    /**
     * 加载已有正式卷算结果的keycol集合
     * <p>
     * 查 cad_calcsimulationresult 中 ismaindata=1 的物料keycol。
     * </p>
     */
    private Set<String> loadExistingCalcKeycols(Long costTypeId) {
        // This collects the keycols of rows in cad_calcsimulationresult for the cost type where
        // ismaindata equals 1, skipping blank ones.
        Set<String> keycols = new HashSet<>(128);
        QFilter filter = new QFilter("costtype", "=", costTypeId)
                .and("ismaindata", "=", 1);
        DynamicObjectCollection results = QueryServiceHelper.query("cad_calcsimulationresult",
                "keycol", new QFilter[]{filter});
        if (results != null) {
            for (DynamicObject r : results) {
                String keycol = r.getString("keycol");
                if (keycol != null && !keycol.isEmpty()) {
                    keycols.add(keycol);
                }
            }
        }
        return keycols;
    }

    /**
     * 写入物料清单到cad_aiautocalcmatrange实体
     */
    private void saveMaterialList(Long costTypeId, Long calcOrgId, List<MaterialItemDTO> materials) {
        Date now = new Date();
        List<DynamicObject> toSave = new ArrayList<>(materials.size());

        for (MaterialItemDTO m : materials) {
            // Each item becomes a new entity object, and all of them are saved together at the
            // end.
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_CALC_MATERIAL_LIST);
            record.set("costtype", costTypeId);
            // org comes from the argument rather than the item, so every row in the batch gets the
            // same accounting org.
            record.set("org", calcOrgId);
            record.set("manuorg", m.getManuOrgId());
            record.set("material", m.getMaterialId());
            // A null auxiliary id leaves auxpty unset, which matches the 0 used in the keycol
            // below.
            if (m.getAuxPtyId() != null) {
                record.set("auxpty", m.getAuxPtyId());
            }
            record.set("triggermode", m.getTriggerMode());
            // A missing item sync date falls back to one timestamp shared by the whole save.
            record.set("syndate", m.getSyndate() != null ? m.getSyndate() : now);
            // Mode A stores the latest BOM audit date here, and mode B stores the
            // manufacturing-info audit time.
            record.set("bomauditdate", m.getAuditDate());
            record.set("status", "0");  // 待处理
            // Rows are tagged with the user making this call, and that user field is what
            // queryMaterialList's handler filter searches.
            record.set("user", UserServiceHelper.getCurrentUserId());
            // 设置 keycol（使用Material.setKeycol()，与核算任务格式一致）
            Material mat = new Material();
            // The keycol is rebuilt with the scan defaults, so it equals the keycol each scan used
            // for dedupe.
            mat.setMaterialId(m.getMaterialId() != null ? m.getMaterialId() : 0L);
            mat.setMaterialAuxPropId(m.getAuxPtyId() != null ? m.getAuxPtyId() : 0L);
            mat.setKeycol();
            record.set("keycol", mat.getKeycol());
            toSave.add(record);
        }

        // A single save call covers the whole batch.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        logger.info("物料清单写入成功，物料数={}", materials.size());
    }

    /**
     * 解析组织范围参数
     *
     * @param orgRange 组织范围（逗号分隔的组织ID字符串）
     * @return 组织ID列表
     */
    private List<Long> parseOrgRange(String orgRange) {
        List<Long> ids = new ArrayList<>();
        // Null or blank input gives an empty list, which callers treat as no org restriction.
        if (orgRange == null || orgRange.trim().isEmpty()) {
            return ids;
        }

        // Empty pieces are skipped and bad numbers are logged and dropped. For example, "1,
        // ,abc,2" gives [1, 2].
        String[] parts = orgRange.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                try {
                    ids.add(Long.parseLong(trimmed));
                } catch (NumberFormatException e) {
                    logger.warn("组织范围参数格式错误，忽略该值：{}", trimmed);
                }
            }
        }
        return ids;
    }

    /**
     * 参数校验：非null
     *
     * @param value 待校验值
     * @param paramName 参数名称
     * @return 校验失败时返回错误结果，通过时返回null
     */
    public static <T> CustomApiResult<T> validateNotNull(Object value, String paramName) {
        // The generic return type lets the same helper return a failure typed to whatever result
        // the caller declares.
        if (value == null) {
            return CustomApiResult.fail("40001",
                    String.format(ResManager.loadKDString("参数不能为空：%s", 
                            "ApiAdapterServiceImpl_5", "macc-cad-mservice", new Object[0]), paramName));
        }
        return null;
    }

    /**
     * 参数校验：非空白
     *
     * @param value 待校验值
     * @param paramName 参数名称
     * @return 校验失败时返回错误结果，通过时返回null
     */
    public static <T> CustomApiResult<T> validateNotBlank(String value, String paramName) {
        // Whitespace-only values fail the same way as null and use the same message key.
        if (value == null || value.trim().isEmpty()) {
            return CustomApiResult.fail("40001",
                    String.format(ResManager.loadKDString("参数不能为空：%s", 
                            "ApiAdapterServiceImpl_5", "macc-cad-mservice", new Object[0]), paramName));
        }
        return null;
    }

    /**
     * API入口日志记录
     * 
     * <p>记录方法名、关键参数和调用时间</p>
     * 
     * @param log 日志对象
     * @param methodName 方法名
     * @param params 关键参数（键值对）
     * @return 开始时间戳（毫秒）
     */
    public static long logApiEntry(Log log, String methodName, Object... params) {
        // params are read as alternating name and value pairs. An odd trailing element is ignored,
        // so ("a", 1, "b") logs "a=1".
        if (params != null && params.length > 0) {
            StringBuilder paramStr = new StringBuilder();
            for (int i = 0; i < params.length - 1; i += 2) {
                // The separator goes before every pair after the first.
                if (i > 0) {
                    paramStr.append("，");
                }
                paramStr.append(params[i]).append("=").append(params[i + 1]);
            }
            // The message template uses positional placeholders, so the method name and parameter
            // text can appear in any order in a translation.
            log.info(String.format(ResManager.loadKDString("[API入口] %1$s，参数：%2$s", 
                    "ApiAdapterServiceImpl_6", "macc-cad-mservice", new Object[0]), methodName, paramStr.toString()));
        } else {
            log.info("[API入口] {}", methodName);
        }
        // The timestamp is taken after logging, and callers subtract it to get elapsed time.
        return System.currentTimeMillis();
    }

    /**
     * API出口日志记录
     * 
     * <p>记录方法名、执行结果和耗时</p>
     * 
     * @param log 日志对象
     * @param methodName 方法名
     * @param startTime 开始时间戳（毫秒）
     * @param success 是否成功
     */
    public static void logApiExit(Log log, String methodName, long startTime, boolean success) {
        // Elapsed time is worked out from the start time returned by logApiEntry.
        long elapsed = System.currentTimeMillis() - startTime;
        log.info("[API出口] {}，状态={}，耗时={}ms",
                methodName, success ? "成功" : "失败", elapsed);
    }

    /**
     * 批量加载辅助属性名称（避免N+1查询）
     * <p>
     * 辅助属性存储格式：{"typeId": "valueId", ...}
     * 需要根据typeId（辅助属性类型）和valueId（辅助属性值）从基础资料获取名称
     * </p>
     * <p>
     * 处理步骤：
     * <ol>
     *   <li>从 bd_flexauxprop 批量查询辅助属性值，提取 value 字段中的所有 typeId 和 valueId</li>
     *   <li>从 bd_auxproperty 批量查询 typeId 对应的名称和 valuesource</li>
     *   <li>从 valuesource 指定的表批量查询 valueId 对应的名称</li>
     *   <li>拼接名称：类型名称:值名称</li>
     * </ol>
     * </p>
     * 
     * @param auxptyIds 辅助属性ID集合
     * @return 辅助属性ID → 辅助属性名称映射
     */
    private Map<Long, String> loadAuxptyNameMap(Set<Long> auxptyIds) {
        // An empty input returns at once, without touching the database.
        if (auxptyIds == null || auxptyIds.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<Long, String> result = new HashMap<>(auxptyIds.size());

        // 1. 批量查询辅助属性记录，提取所有的 typeId, valueId
        // 存储每个辅助属性的原始JSON字符串
        Map<Long, String> auxptyRawMap = new HashMap<>(16);
        // 收集所有 typeId 和 valueId
        Set<String> auxptyTypes = new HashSet<>(16);
        // Value ids from every type go into one pool, so each source table in step 3 is queried
        // with the full set.
        Set<Long> auxptyValueIds = new HashSet<>(16); // 存储所有 valueId

        // One query loads the stored value text for all requested ids.
        try (DataSet auxptyDs = QueryServiceHelper.queryDataSet("loadAuxptyNameMap_flexauxprop",
                "bd_flexauxprop", "id,value", new QFilter[]{new QFilter("id", "in", auxptyIds)}, null)) {

            while (auxptyDs.hasNext()) {
                Row row = auxptyDs.next();
                Long id = row.getLong("id");
                String valueStr = row.getString("value");

                // Ids with empty value text get no entry in the result, so their auxiliary name in
                // the DTO comes out null.
                if (valueStr == null || valueStr.isEmpty()) {
                    continue;
                }

                auxptyRawMap.put(id, valueStr);

                // 解析 JSON 对象，提取 key(typeId) 和 value(valueId)
                JSONObject valueJson = (JSONObject) JSON.parse(valueStr);
                // Each JSON key is recorded as a type key and each value as a numeric value id.
                for (Map.Entry<String, Object> entry : valueJson.entrySet()) {
                    auxptyTypes.add(entry.getKey());
                    try {
                        // A value that is not a number is logged and left out of the pool, while
                        // its type key stays recorded.
                        auxptyValueIds.add(Long.parseLong(entry.getValue().toString()));
                    } catch (Exception e) {
                        logger.error("loadAuxptyNameMap 解析辅助属性值ID异常: {}", e.getMessage());
                    }
                }
            }
        }

        // If none of the ids had value text, the later queries are skipped.
        if (auxptyRawMap.isEmpty()) {
            return result;
        }

        // 2. 从 bd_auxproperty 批量查询类型名称和 valuesource
        Map<String, String> typeNameMap = new HashMap<>(16);
        Set<String> valuesourceSet = new HashSet<>(16);

        // Type rows are matched by their flexfield against the JSON keys collected above.
        try (DataSet typeDs = QueryServiceHelper.queryDataSet("loadAuxptyNameMap_auxproperty",
                "bd_auxproperty", "flexfield,name,valuesource",
                new QFilter[]{new QFilter("flexfield", "in", auxptyTypes)}, null)) {

            while (typeDs.hasNext()) {
                Row row = typeDs.next();
                typeNameMap.put(row.getString("flexfield"), row.getString("name"));
                String valuesource = row.getString("valuesource");
                // A blank value source falls back to bos_assistantdata_detail, so every type maps
                // to some table.
                valuesourceSet.add(valuesource != null && !valuesource.isEmpty() ? valuesource : "bos_assistantdata_detail");
            }
        }

        // 3. 从各个valuesource表批量查询值名称
        Map<Long, String> valueNameMap = new HashMap<>(16);

        // One query runs per distinct source table. If the same id exists in more than one table,
        // the name from the table read last is kept.
        for (String valuesource : valuesourceSet) {
            try (DataSet valueDs = QueryServiceHelper.queryDataSet("loadAuxptyNameMap_" + valuesource,
                    valuesource, "id,name",
                    new QFilter[]{new QFilter("id", "in", auxptyValueIds)}, null)) {

                while (valueDs.hasNext()) {
                    Row row = valueDs.next();
                    valueNameMap.put(row.getLong("id"), row.getString("name"));
                }
            }
        }

        // 4. 遍历每个辅助属性记录，拼接名称：类型名称:值名称
        for (Map.Entry<Long, String> entry : auxptyRawMap.entrySet()) {
            // The stored text is parsed again, so pairs are read in the order the JSON object
            // gives them.
            JSONObject valueJson = (JSONObject) JSON.parse(entry.getValue());
            if (valueJson == null) {
                continue;
            }

            StringBuilder sb = new StringBuilder();
            // Pairs are joined as type:value with a fullwidth semicolon, and pairs missing either
            // name are left out. For example, {"t1":"5","t2":"6"} with names Color/Red and Size/L
            // gives "Color:Red；Size:L".
            for (Map.Entry<String, Object> val : valueJson.entrySet()) {
                try {
                    String typeName = typeNameMap.get(val.getKey());
                    String valueName = valueNameMap.get(Long.parseLong(val.getValue().toString()));
                    if (typeName != null && valueName != null) {
                        if (sb.length() > 0) {
                            sb.append("；");
                        }
                        sb.append(typeName).append(":").append(valueName);
                    }
                } catch (Exception e) {
                    logger.error("loadAuxptyNameMap 拼接辅助属性名称异常: {}", e.getMessage());
                }
            }
            // An id whose pairs all lack names still gets an entry, holding an empty string.
            result.put(entry.getKey(), sb.toString());
        }

        return result;
    }

    /**
     * 构建 MaterialItemDTO 对象
     * 
     * @param record 动态对象
     * @param auxptyNameMap 辅助属性名称映射
     * @return MaterialItemDTO
     */
    private MaterialItemDTO buildMaterialItemDTO(DynamicObject record, Map<Long, String> auxptyNameMap) {
        MaterialItemDTO item = new MaterialItemDTO();
        item.setMaterialId(record.getLong("material"));
        item.setMaterialNumber(record.getString("material.number"));
        item.setMaterialName(record.getString("material.name"));
        item.setCalcOrgId(record.getLong("org"));
        item.setManuOrgId(record.getLong("manuorg"));

        // A stored 0 means no auxiliary property, so both the id and the name are set to null.
        long auxPtyId = record.getLong("auxpty");
        item.setAuxPtyId(auxPtyId > 0 ? auxPtyId : null);
        // The name comes from the batched map, so an id missing from it gives a null name.
        item.setAuxPtyName(auxPtyId > 0 ? auxptyNameMap.get(auxPtyId) : null);

        item.setSyndate(record.getDate("syndate"));
        item.setAuditDate(record.getDate("bomauditdate"));
        item.setTriggerMode(record.getString("triggermode"));
        // status keeps the stored code, such as "0" or "3", not the PENDING, SUCCESS or FAIL words
        // the query request takes.
        item.setStatus(record.getString("status"));
        item.setErrMessage(record.getString("errmessage"));
        return item;
    }
}
