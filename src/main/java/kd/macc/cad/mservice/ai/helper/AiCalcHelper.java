/*
 * Static helpers for the AI roll-up calculation. They read per-cost-type rolling settings from
 * cad_airollingsetting, falling back to fixed defaults, and resolve material ids and auxiliary
 * property ids or display names through bd_material, bd_auxproperty, bd_flexauxprop and the
 * value-source entities. They also collect error check results and failed materials for
 * cad_calctaskrecord tasks. notifyFailErrorsByTaskIds chains several lookups: failed range rows
 * give check tasks, the rolling setting maps check items to users, and errors are grouped per item
 * and sent as batched message-center messages, with a pipe-delimited status string returned. The
 * class holds no state, and every method except queryCheckResults closes its DataSets through
 * try-with-resources.
 */
package kd.macc.cad.mservice.ai.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * AI卷算共用工具类
 */
public class AiCalcHelper {

    /**
     * Shared by queryCheckResults and notifyFailErrorsByTaskIds, which reads the aliases
     * checkitem, checkitemname, errordesc and checkresultdesc, so renaming an alias here breaks
     * that reading. The entryentity fields make the query return one row per entry line, so one
     * result with three entries yields three rows.
     */
    public static final String CHECK_RESULT_FIELDS = "id,calctaskrecord,checkitem,checkitem.number checkitemnumber,checkitem.name checkitemname,checkresult,checkresultdesc,costtype,entryentity.errordesc errordesc,entryentity.suggest suggest";

    /**
     * 查询滚动试算天数参数，无配置时返回默认值
     */
    public static Map<String, Integer> queryRollingSetting(Long costTypeId) {
        Map<String, Integer> res = new HashMap<>(4);
        // Only the first row for the cost type is read. Stored values are copied as they are, so a
        // row whose day fields are null yields nulls rather than the defaults.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AiCalcHelper#queryRollingSetting", "cad_airollingsetting",
                "bomdays,mftdays", new QFilter[]{new QFilter("costtype", "=", costTypeId)}, null)) {
            if (ds.hasNext()) {
                Row r = ds.next();
                res.put("bomDays", r.getInteger("bomdays"));
                res.put("mftDays", r.getInteger("mftdays"));
                return res;
            }
        }
        // The 30/30 defaults apply only when the cost type has no setting row at all.
        res.put("bomDays", 30);
        res.put("mftDays", 30);
        return res;
    }

    /**
     * 查询滚动触发开关（拉取BOM、拉取生产物料），无配置时返回默认值
     */
    public static Map<String, Boolean> queryRollingTriggerSwitch(Long costTypeId) {
        Map<String, Boolean> res = new HashMap<>(4);
        // Same single-row rule as queryRollingSetting; defaults apply only when no row exists.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AiCalcHelper#queryRollingTriggerSwitch", "cad_airollingsetting",
                "pullbom,pullmftmaterial", new QFilter[]{new QFilter("costtype", "=", costTypeId)}, null)) {
            if (ds.hasNext()) {
                Row r = ds.next();
                res.put("pullBom", r.getBoolean("pullbom"));
                res.put("pullMftMaterial", r.getBoolean("pullmftmaterial"));
                return res;
            }
        }
        // Defaults: BOM pulling on, production-material pulling off.
        res.put("pullBom", true);
        res.put("pullMftMaterial", false);
        return res;
    }

    /**
     * 查询物料ID（支持按编码精确查、按名称模糊查）
     */
    public static List<Map<String, Object>> queryMaterialId(String materialNumber, String materialName) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        // Each given criterion becomes its own filter and the filters are ANDed. For example,
        // number "M01" with name "bolt" returns M01 only if its name contains "bolt".
        if (materialNumber != null && !materialNumber.trim().isEmpty()) {
            filters.add(new QFilter("number", "=", materialNumber.trim()));
        }
        if (materialName != null && !materialName.trim().isEmpty()) {
            filters.add(new QFilter("name", "like", "%" + materialName.trim() + "%"));
        }
        // With neither criterion present no query runs and the list stays empty, so callers cannot
        // list all materials this way.
        if (filters.isEmpty()) {
            return result;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("AiCalcHelper#queryMaterialId", "bd_material",
                "id,number,name", filters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> item = new HashMap<>(4);
                item.put("materialId", row.getLong("id"));
                item.put("number", row.getString("number"));
                item.put("name", row.getString("name"));
                result.add(item);
                // Stops after 50 rows. No sort order is given, so which 50 come back is up to the
                // query.
                if (result.size() >= 50) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 根据辅助属性类型名称和值名称查询辅助属性信息ID
     */
    public static Long queryAuxPropId(String attrName, String valueName) {
        // 1. 查属性类型（flexfield名和valuesource）
        String flexfield = null;
        String valuesource = null;
        // The first bd_auxproperty row with this exact name supplies the flexfield key and the
        // entity that holds its values.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AiCalcHelper#queryAuxPropId_attr", "bd_auxproperty",
                "flexfield,valuesource", new QFilter[]{new QFilter("name", "=", attrName)}, null)) {
            if (ds.hasNext()) {
                Row r = ds.next();
                flexfield = r.getString("flexfield");
                valuesource = r.getString("valuesource");
            }
        }
        if (flexfield == null || flexfield.isEmpty()) {
            return null;
        }
        if (valuesource == null || valuesource.isEmpty()) {
            // A blank value source falls back to bos_assistantdata_detail, the same fallback
            // queryAuxPtyName uses.
            valuesource = "bos_assistantdata_detail";
        }
        // 2. 按valuesource查值名称对应的ID
        Long valId = null;
        // The value is matched by exact name in the value-source entity, and the first match's id
        // is taken.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AiCalcHelper#queryAuxPropId_value", valuesource, "id",
                new QFilter[]{new QFilter("name", "=", valueName)}, null)) {
            if (ds.hasNext()) {
                valId = ds.next().getLong("id");
            }
        }
        if (valId == null) {
            return null;
        }
        // 3. 查辅助属性信息——bd_flexauxprop的value字段存储{flexfieldName: valueId}格式
        com.alibaba.fastjson.JSONObject valueJson = new com.alibaba.fastjson.JSONObject();
        // Builds a one-key JSON such as {"f1":123}. The lookup below compares bd_flexauxprop.value
        // as an exact string, so only records whose stored value serializes to exactly this
        // single-key text are found.
        valueJson.put(flexfield, valId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("AiCalcHelper#queryAuxPropId_flex", "bd_flexauxprop", "id",
                new QFilter[]{new QFilter("value", "=", valueJson.toJSONString())}, null)) {
            if (ds.hasNext()) {
                return ds.next().getLong("id");
            }
        }
        return null;
    }

    /**
     * 辅助属性名称（格式：类型名:值名，多个以"；"分隔）
     */
    public static String queryAuxPtyName(Long auxPtyId) {
        // Null and 0 both mean "no auxiliary property" and give an empty name without any query.
        if (auxPtyId == null || auxPtyId == 0L) return "";

        // 1. 收集辅助属性ID批量查询value字段
        java.util.Set<Long> auxPtyIds = new java.util.HashSet<Long>(2);
        auxPtyIds.add(auxPtyId);

        Map<Long, String> auxPtyValueMap = new HashMap<Long, String>(2);
        java.util.Set<String> allFields = new java.util.HashSet<String>(4);
        java.util.Set<Long> allValueIds = new java.util.HashSet<Long>(4);

        // Steps 1 to 3 are written for batches of ids, but here the set holds only the requested
        // id.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AiCalcHelper#queryAuxPtyName_flex", "bd_flexauxprop",
                "id,value", new QFilter[]{new QFilter("id", "in", auxPtyIds)}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String val = row.getString("value");
                if (val == null || val.isEmpty()) continue;
                auxPtyValueMap.put(row.getLong("id"), val);
                // Each key of the stored JSON is a flexfield and each value a value id. Values
                // that do not parse as long are skipped by the catch below, so they get no name
                // later.
                JSONObject jo = (JSONObject) JSON.parse(val);
                for (java.util.Map.Entry<String, Object> entry : jo.entrySet()) {
                    allFields.add(entry.getKey());
                    try { allValueIds.add(Long.parseLong(entry.getValue().toString())); }
                    catch (Exception ignore) {}
                }
            }
        }
        // Returns "" when the record is missing or its value is blank.
        if (auxPtyValueMap.isEmpty()) return "";

        // 2. 批量查辅助属性type名称和valuesource
        Map<String, String> fieldNameMap = new HashMap<String, String>(4);
        java.util.Set<String> allValueSources = new java.util.HashSet<String>(4);
        try (DataSet ds = QueryServiceHelper.queryDataSet("AiCalcHelper#queryAuxPtyName_attr", "bd_auxproperty",
                "flexfield,name,valuesource", new QFilter[]{new QFilter("flexfield", "in", allFields)}, null)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                fieldNameMap.put(r.getString("flexfield"), r.getString("name"));
                String vs = r.getString("valuesource");
                // Collects each distinct value source, mapping blank ones to
                // bos_assistantdata_detail, so each source is queried once.
                allValueSources.add(vs != null && !vs.isEmpty() ? vs : "bos_assistantdata_detail");
            }
        }

        // 3. 批量查辅助属性value名称
        Map<Long, String> valueNameMap = new HashMap<Long, String>(4);
        // Every value id is looked up in every source and all results go into one id-to-name map.
        // If an id exists in two sources, the name read last wins.
        for (String vs : allValueSources) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("AiCalcHelper#queryAuxPtyName_val", vs, "id,name",
                    new QFilter[]{new QFilter("id", "in", allValueIds)}, null)) {
                while (ds.hasNext()) {
                    Row r = ds.next();
                    valueNameMap.put(r.getLong("id"), r.getString("name"));
                }
            }
        }

        // 4. 拼辅助属性名称
        String rawVal = auxPtyValueMap.get(auxPtyId);
        if (rawVal == null) return "";

        JSONObject jo = (JSONObject) JSON.parse(rawVal);
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Object> entry : jo.entrySet()) {
            String typeName = fieldNameMap.get(entry.getKey());
            String valName = null;
            try { valName = valueNameMap.get(Long.parseLong(entry.getValue().toString())); }
            catch (Exception ignore) {}
            // Pairs with no type name or no value name are dropped. For example, {"f1":10,"f2":20}
            // with f1=Color/10=Red and f2=Size/20=L gives "Color:Red；Size:L", in the parsed
            // object's key order.
            if (typeName != null && valName != null) {
                if (sb.length() > 0) sb.append("；");
                sb.append(typeName).append(":").append(valName);
            }
        }
        return sb.toString();
    }

    /**
     * 将时间的毫秒部分设为最大值（999）
     */
    public static Date getMaxMSDate(Date curDate) {
        // Uses the default time zone and locale and changes only the milliseconds, e.g.
        // 10:00:05.123 becomes 10:00:05.999.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * 将时间的毫秒部分设为最小值（0）
     */
    public static Date getMinMSDate(Date curDate) {
        // Counterpart of getMaxMSDate: 10:00:05.123 becomes 10:00:05.000.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 扩展为包含同一开始时间（同一秒内）的所有taskId
     */
    public static Set<Long> resolveCheckTaskIds(Collection<Long> taskIds) {
        // The given ids come first, in input order, and are always kept in the result.
        Set<Long> checkTaskIds = new LinkedHashSet<>(taskIds);
        // An empty input returns at once, which avoids an "in" filter with no values.
        if (taskIds.isEmpty()) {
            return checkTaskIds;
        }
        try (DataSet firstDs = QueryServiceHelper.queryDataSet("AiCalcHelper#resolveCheckTaskIds_time",
                "cad_calctaskrecord", "id,starttime", new QFilter[]{new QFilter("id", "in", taskIds)}, null)) {
            // Only the start time of the first record returned is used. Other given tasks with
            // different start times do not widen the search.
            if (firstDs.hasNext()) {
                Row row = firstDs.next();
                Date startDate = row.getDate("starttime");
                if (startDate != null) {
                    // The window is [second.000, second.999). With a start of 10:00:05.123, any
                    // task starting from 10:00:05.000 up to before 10:00:05.999 is added.
                    QFilter timeFilter = new QFilter("starttime", ">=", getMinMSDate(startDate))
                            .and("starttime", "<", getMaxMSDate(startDate))
                            .and("id", "not in", taskIds);
                    try (DataSet otherDs = QueryServiceHelper.queryDataSet("AiCalcHelper#resolveCheckTaskIds_related",
                            "cad_calctaskrecord", "id", new QFilter[]{timeFilter}, null)) {
                        while (otherDs.hasNext()) {
                            checkTaskIds.add(otherDs.next().getLong("id"));
                        }
                    }
                }
            }
        }
        return checkTaskIds;
    }

    /**
     * 查询卷算错误结果集
     */
    public static DataSet queryCheckResults(Collection<Long> taskIds) {
        // Results are read for the widened task set, including tasks that started in the same
        // second.
        Set<Long> checkTaskIds = resolveCheckTaskIds(taskIds);
        QFilter taskIdfilter = new QFilter("calctaskrecord", "in", checkTaskIds);
        // Only results with checkresult 1 or 2 are returned, i.e. the error results.
        QFilter resultfilter = new QFilter("checkresult", "in", new String[]{"1", "2"});
        // The returned DataSet is still open; the caller iterates it and must close it.
        return QueryServiceHelper.queryDataSet("AiCalcHelper#queryCheckResults", "cad_calccheckresult", CHECK_RESULT_FIELDS, new QFilter[]{taskIdfilter, resultfilter}, null);
    }

    /**
     * 查询失败物料信息（按任务ID逐个查询，返回物料编码->[编码,名称,辅助属性名称]）
     */
    public static Map<String, String[]> queryFailMaterialInfo(Collection<Long> taskIds) {
        Map<String, String[]> matInfoMap = new LinkedHashMap<>();
        if (taskIds == null || taskIds.isEmpty()) {
            return matInfoMap;
        }
        // Each auxiliary property id is resolved once across all tasks, since queryAuxPtyName runs
        // up to four queries per call.
        Map<Long, String> auxPtyNameCache = new HashMap<>(8);
        // One query per task id, each reading that task's material entry rows.
        for (Long taskId : taskIds) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("AiCalcHelper#queryFailMatInfo", "cad_calctaskrecord",
                    "matentryentity.material.number matnumber,matentryentity.material.name matname,matentryentity.auxpty auxpty,matentryentity.matstatus matstatus",
                    new QFilter[]{new QFilter("id", "=", taskId)}, null)) {
                while (ds.hasNext()) {
                    Row matRow = ds.next();
                    String matStatus = matRow.getString("matstatus");
                    // Only material entries with status "2" are reported as failed.
                    if (!"2".equals(matStatus)) continue;
                    String matNo = matRow.getString("matnumber");
                    String matName = matRow.getString("matname");
                    long matAuxPtyId = matRow.getLong("auxpty");
                    if (matNo == null || matNo.isEmpty()) continue;
                    String matAuxStr = "";
                    // Ids of 0 or less mean no auxiliary property, so the name stays "".
                    if (matAuxPtyId > 0) {
                        matAuxStr = auxPtyNameCache.computeIfAbsent(matAuxPtyId, k -> queryAuxPtyName(k));
                    }
                    // Keyed by material number. A later row with the same number replaces the
                    // array but keeps the first insertion position, so with two auxiliary
                    // properties the last one's name survives.
                    matInfoMap.put(matNo, new String[]{matNo, matName != null ? matName : "", matAuxStr});
                }
            }
        }
        return matInfoMap;
    }

    /**
     * 根据任务ID查找失败记录，按检查项推送错误信息给对应检查项人员
     */
    public static String notifyFailErrorsByTaskIds(List<Long> taskIdList, Long costTypeId) {
        // 1. 根据taskIdList查找status==3的记录的checkTaskId，去重
        Set<Long> checkTaskIds = new LinkedHashSet<>();
        // Only range rows with status "3" count as failed. Their check task ids are collected,
        // zeros dropped, and duplicates merged by the set.
        try (DataSet ds = QueryServiceHelper.queryDataSet("notifyFailErrors#checkTaskIds", "cad_aiautocalcmatrange",
                "checktaskid", new QFilter[]{
                        new QFilter("taskid", "in", taskIdList),
                        new QFilter("status", "=", "3")
                }, null)) {
            while (ds.hasNext()) {
                long ctid = ds.next().getLong("checktaskid");
                if (ctid > 0) {
                    checkTaskIds.add(ctid);
                }
            }
        }
        if (checkTaskIds.isEmpty()) {
            // Status tokens such as this one are returned instead of a send count, so callers must
            // tell them apart from the numeric "count|..." form.
            return "NO_FAIL_RECORDS";
        }

        // 2. 查询cad_airollingsetting中检查项与检查项人员的映射关系
        Map<Long, Long> checkItemToUserMap = new HashMap<>();
        Map<Long, String> checkItemToUserNameMap = new HashMap<>();
        // Reads the check-item-to-user entries of the cost type's rolling setting. If an item
        // appears twice, the user read last wins.
        try (DataSet ds = QueryServiceHelper.queryDataSet("notifyFailErrors#settingUser", "cad_airollingsetting",
                "entryentity.item itemid,entryentity.itemuser itemuserid,entryentity.itemuser.name itemusername",
                new QFilter[]{new QFilter("costtype", "=", costTypeId)}, null)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                Long itemId = r.getLong("itemid");
                Long userId = r.getLong("itemuserid");
                String userName = r.getString("itemusername");
                // Entries missing an item or a user are ignored. Errors of such items later count
                // as unmatched.
                if (itemId != null && itemId > 0 && userId != null && userId > 0) {
                    checkItemToUserMap.put(itemId, userId);
                    checkItemToUserNameMap.put(itemId, userName != null ? userName : "");
                }
            }
        }
        if (checkItemToUserMap.isEmpty()) {
            return "NO_PUSH_USER";
        }

        // 3. 查询错误结果：checkTaskId→检查项 + 错误描述
        List<String[]> allErrors = new ArrayList<>();
        // Uses the collected check task ids directly; unlike queryCheckResults, they are not
        // widened to tasks that started in the same second.
        try (DataSet ds = QueryServiceHelper.queryDataSet("notifyFailErrors#checkResult", "cad_calccheckresult",
                CHECK_RESULT_FIELDS,
                new QFilter[]{new QFilter("calctaskrecord", "in", checkTaskIds),
                        new QFilter("checkresult", "in", new String[]{"1", "2"})}, null)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                String checkItemName = r.getString("checkitemname");
                String errDesc = r.getString("errordesc");
                String resultDesc = r.getString("checkresultdesc");
                Long checkItemId = r.getLong("checkitem");
                String errorType = checkItemName != null && !checkItemName.isEmpty() ? checkItemName : "";
                // Detail text prefers the entry's error description, then the result description,
                // then "".
                String detail = (errDesc != null && !errDesc.isEmpty()) ? errDesc : (resultDesc != null ? resultDesc : "");
                // A missing check item becomes "0", which the grouping below drops silently, even
                // from the unmatched list.
                String itemIdStr = checkItemId != null ? String.valueOf(checkItemId) : "0";
                allErrors.add(new String[]{errorType, detail, itemIdStr});
            }
        }

        // 4. 根据checkItem分组
        Map<Long, List<String[]>> itemErrorMap = new LinkedHashMap<>();
        Set<String> unmatchedCheckItems = new LinkedHashSet<>();
        for (String[] err : allErrors) {
            try {
                long itemId = Long.parseLong(err[2]);
                // Errors whose item has a user are grouped per item in first-seen order. Errors
                // whose item has no user are recorded only by item name, and only when the name is
                // non-empty.
                if (itemId > 0 && checkItemToUserMap.containsKey(itemId)) {
                    itemErrorMap.computeIfAbsent(itemId, k -> new ArrayList<>()).add(err);
                } else if (itemId > 0 && !err[0].isEmpty()) {
                    unmatchedCheckItems.add(err[0]);
                }
            } catch (NumberFormatException ignore) {
            }
        }

        // Returns "NO_MATCH" or "NO_MATCH|nameA,nameB" when no error can be routed to a user.
        if (itemErrorMap.isEmpty()) {
            if (!unmatchedCheckItems.isEmpty()) {
                return "NO_MATCH|" + String.join(",", unmatchedCheckItems);
            }
            return "NO_MATCH";
        }

        // 5. 按检查项分别推送
        String dateStr = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date());
        IMessageCenterService msgService = (IMessageCenterService) ServiceFactory.getService(IMessageCenterService.class);
        int totalSent = 0;
        StringBuilder resultMsg = new StringBuilder();

        for (java.util.Map.Entry<Long, List<String[]>> entry : itemErrorMap.entrySet()) {
            Long itemId = entry.getKey();
            List<String[]> errors = entry.getValue();
            Long targetUserId = checkItemToUserMap.get(itemId);
            String userName = checkItemToUserNameMap.get(itemId);
            if (targetUserId == null || targetUserId <= 0) continue;

            // All errors in a group share one check item, so the first error's name titles every
            // batch.
            String errorTypeName = errors.get(0)[0];
            // 分批发送
            int batchSize = CadBgParamUtils.getCadParamForInt("autoAiSendItemMsgBatch", 50);
            // With 120 errors and the default batch size of 50 this gives 3 messages of 50, 50 and
            // 20 lines. Line numbers run 1 to 120 across batches, because the index is not reset
            // per batch.
            int totalBatches = (int) Math.ceil((double) errors.size() / batchSize);
            for (int batch = 0; batch < totalBatches; batch++) {
                int fromIdx = batch * batchSize;
                int toIdx = Math.min(fromIdx + batchSize, errors.size());
                StringBuilder itemMsg = new StringBuilder();
                itemMsg.append("【卷算错误通知】").append(dateStr).append("\n");
                itemMsg.append("检查项：").append(errorTypeName).append("\n\n");
                for (int i = fromIdx; i < toIdx; i++) {
                    itemMsg.append(i + 1).append(". ").append(errors.get(i)[1]).append('\n');
                }
                MessageInfo msgInfo = new MessageInfo();
                msgInfo.setUserIds(Collections.singletonList(targetUserId));
                msgInfo.setNotifyType(MessageChannels.MC.getNumber());
                msgInfo.setMessageTitle(new LocaleString("卷算错误通知"));
                msgInfo.setMessageTag(new LocaleString("卷算错误通知"));
                msgInfo.setMessageContent(new LocaleString(itemMsg.toString()));
                msgService.sendMessage(msgInfo);
                // Counts messages sent, not errors, so the 120-error example adds 3.
                totalSent++;
            }
            // 追加用户信息到结果摘要
            resultMsg.append(errorTypeName).append("→").append(userName != null ? userName : targetUserId).append("(").append(errors.size()).append("条)");
            // The separator is added only while the summary is shorter than 200 characters. The
            // summary itself is never truncated, so later items run together without a separator.
            if (resultMsg.length() < 200) resultMsg.append("；");
        }
        // 若有未匹配的检查项名称，附加到返回值中
        String unmatchedInfo = "";
        if (!unmatchedCheckItems.isEmpty()) {
            unmatchedInfo = "|UNMATCHED:" + String.join(",", unmatchedCheckItems);
        }
        // Result has the form "count|summary", optionally followed by "|UNMATCHED:names", e.g.
        // "3|ItemA→userName(120条)；".
        return totalSent + "|" + resultMsg + unmatchedInfo;
    }
}
