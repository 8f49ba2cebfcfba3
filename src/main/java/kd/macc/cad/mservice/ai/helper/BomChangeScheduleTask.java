/*
 * Scans production BOMs audited since the last timer run for one cost type and adds one pending
 * row per new material, aux property and audit time to the cad_aiautocalcmatrange list. execute
 * first reads the newest TIMER identifytime as the window start, then loads every existing dedupe
 * key for the cost type. It then queries pdm_mftbom by auditdate, skips rows whose key already
 * exists, and saves the rest in one batch. All rows saved by a run share one identifytime, which
 * the next run reads back as its window start. Errors are logged and not rethrown.
 */
package kd.macc.cad.mservice.ai.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.Material;

/**
 * Schedule 定时任务：扫描BOM变更物料
 */
public class BomChangeScheduleTask {

    private static final Log logger = LogFactory.getLog(BomChangeScheduleTask.class);
    private static final String ENTITY_CALC_MATERIAL_LIST = "cad_aiautocalcmatrange";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the look-back window used when no earlier TIMER row can
     * be read.
     */
    private static final long DEFAULT_WINDOW_MS = 24 * 60 * 60 * 1000L;

    /**
     * 执行入口
     *
     * @param costTypeId 成本核算类型ID
     */
    public void execute(Long costTypeId) {
        // Captured before the try so the finally block can log the elapsed time even when the run
        // fails.
        Date startTime = new Date();
        logger.info("[BomChangeScheduleTask] 开始执行，costTypeId={}，startTime={}", costTypeId, startTime);

        // Declared outside the try so the finally log can report them after an exception; they
        // count rows queued, not rows confirmed saved.
        int addCount = 0;
        int skipCount = 0;

        try {
            // Read before this run inserts anything, so it reflects the previous run. The BOM
            // filter is inclusive (>=), so BOMs audited at exactly that moment are seen again and
            // are dropped only by the dedupe keys.
            Date lastRunTime = loadLastTimerRunTime(costTypeId);
            // Loads keys for all rows of this cost type, not only TIMER rows, so rows added by any
            // trigger mode also suppress duplicates here.
            Set<String> existingDedupeKeys = loadExistingDedupeKeys(costTypeId);

            // 查询时间窗口内的BOM变更
            QFilter filter = new QFilter("auditdate", ">=", lastRunTime);
            // Only auditdate filters this query, so every BOM audited in the window is considered
            // for the given cost type, whatever its organization.
            DynamicObjectCollection bomSettings = QueryServiceHelper.query(
                    "pdm_mftbom",
                    "material.masterid matid,createorg,auxproperty,auditdate",
                    new QFilter[]{filter});

            if (bomSettings == null || bomSettings.isEmpty()) {
                logger.info("[BomChangeScheduleTask] 未发现BOM变更，costTypeId={}，lastRunTime={}", costTypeId, lastRunTime);
                return;
            }

            List<DynamicObject> toSave = new ArrayList<>();
            // One timestamp is used for the whole batch, so every new row shares the identifytime
            // that the next run uses as its window start.
            Date identifyTime = new Date();

            for (DynamicObject bom : bomSettings) {
                Long matId = bom.getLong("matid");
                Long auxPropertyId = bom.getLong("auxproperty");
                Date bomChangeTime = bom.getDate("auditdate");

                // 构建去重键
                String dedupeKey = buildDedupeKey(costTypeId, matId, auxPropertyId, bomChangeTime);
                if (existingDedupeKeys.contains(dedupeKey)) {
                    skipCount++;
                    continue;
                }

                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_CALC_MATERIAL_LIST);
                record.set("costtype", costTypeId);
                record.set("triggermode", "TIMER");
                record.set("material", matId);
                record.set("org", bom.getLong("createorg"));
                // The aux property is written only when it is positive; null or 0 leaves the field
                // unset, matching the 0 used in the dedupe key.
                if (auxPropertyId != null && auxPropertyId > 0) {
                    record.set("auxpty", auxPropertyId);
                }
                // A BOM without an audit date gets no syndate or bomauditdate, and its key ends in
                // _0, so a later dateless BOM for the same material and aux property is skipped.
                if (bomChangeTime != null) {
                    record.set("syndate", bomChangeTime);
                    record.set("bomauditdate", bomChangeTime);
                }
                record.set("status", "0");
                record.set("identifytime", identifyTime);
                // 使用Material.setKeycol()生成与核算任务一致的keycol格式
                Material mat = new Material();
                // Null ids become 0 before setKeycol, so the keycol comes from Material in the
                // same form the calculation tasks use.
                mat.setMaterialId(matId != null ? matId : 0L);
                mat.setMaterialAuxPropId(auxPropertyId != null && auxPropertyId > 0 ? auxPropertyId : 0L);
                mat.setKeycol();
                record.set("keycol", mat.getKeycol());
                toSave.add(record);
                // Adding the key here also drops repeats within this query result, not only
                // repeats of stored rows.
                existingDedupeKeys.add(dedupeKey);
                addCount++;
            }

            // No save call is made when every BOM was a duplicate; otherwise one batch call
            // persists all new rows.
            if (!toSave.isEmpty()) {
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("[BomChangeScheduleTask] 执行异常，costTypeId={}，异常信息：{}", costTypeId, e.getMessage(), e);
        } finally {
            Date endTime = new Date();
            long elapsed = endTime.getTime() - startTime.getTime();
            logger.info("[BomChangeScheduleTask] 执行完成，costTypeId={}，新增={}，跳过={}，耗时={}ms", costTypeId, addCount, skipCount, elapsed);
        }
    }

    /**
     * 加载上次TIMER触发执行时间
     */
    private Date loadLastTimerRunTime(Long costTypeId) {
        try {
            // Sorted by identifytime descending, so the first row is the most recent TIMER run for
            // this cost type.
            QFilter filter = new QFilter("costtype", "=", costTypeId)
                    .and("triggermode", "=", "TIMER");
            DynamicObjectCollection latest = QueryServiceHelper.query(
                    ENTITY_CALC_MATERIAL_LIST,
                    "identifytime",
                    new QFilter[]{filter},
                    "identifytime desc");
            if (latest != null && !latest.isEmpty() && latest.get(0).getDate("identifytime") != null) {
                return latest.get(0).getDate("identifytime");
            }
        } catch (Exception e) {
            // A query failure falls back to the 24-hour window instead of stopping the run.
            logger.warn("[BomChangeScheduleTask] 查询上次执行时间失败，costTypeId={}", costTypeId, e);
        }
        // 无上次执行记录：默认扫描最近24小时
        return new Date(System.currentTimeMillis() - DEFAULT_WINDOW_MS);
    }

    /**
     * 加载已有去重键
     */
    private Set<String> loadExistingDedupeKeys(Long costTypeId) {
        // If the query below fails, the set stays empty or partial and execute carries on with it.
        Set<String> keys = new HashSet<>(128);
        try {
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            DynamicObjectCollection records = QueryServiceHelper.query(
                    ENTITY_CALC_MATERIAL_LIST,
                    "material,auxpty,bomauditdate",
                    new QFilter[]{filter});
            if (records != null) {
                for (DynamicObject record : records) {
                    // Stored rows go through the same buildDedupeKey as new BOMs, so null or zero
                    // aux ids and null dates collapse to 0 in both, and the keys match.
                    String key = buildDedupeKey(costTypeId, 
                            record.getLong("material"), 
                            record.getLong("auxpty"), 
                            record.getDate("bomauditdate"));
                    keys.add(key);
                }
            }
        } catch (Exception e) {
            logger.warn("[BomChangeScheduleTask] 查询已有去重键失败，costTypeId={}", costTypeId, e);
        }
        return keys;
    }

    /**
     * 构建去重键：costtype_material_auxpty_bomauditdate时间戳
     */
    private String buildDedupeKey(Long costTypeId, Long materialId, Long auxPropertyId, Date bomChangeTime) {
        // A null material id is printed as "null", while a null or non-positive aux id and a null
        // date both become 0.
        return costTypeId + "_" + materialId + "_" + (auxPropertyId != null && auxPropertyId > 0 ? auxPropertyId : 0L) + "_" + (bomChangeTime != null ? bomChangeTime.getTime() : 0L);
    }
}
