/*
 * Persists AI assistant chat conversations per user in the cad_aichathistory entity, as header
 * records keyed by conversationid and userid, each with one child entry per message.
 * saveConversation upserts by that pair and rewrites every message, storing a 255-character prefix
 * in msgdata and the full text in msgdata_tag. loadConversationMessages reads msgdata_tag first
 * and falls back to msgdata. Every lookup filters on both conversation id and user id, so a caller
 * only reaches records stored under the given user. Each public method catches its own exceptions
 * and logs them, then either returns nothing or returns "[]".
 */
package kd.macc.cad.mservice.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChatHistoryServiceImpl {

    private static final Log logger = LogFactory.getLog(ChatHistoryServiceImpl.class);

    private static final String ENTITY_CHAT_HISTORY = "cad_aichathistory";

    /**
     * 保存或更新会话（全量替换消息）
     *
     * @param userId 用户ID
     * @param conversationId 会话ID
     * @param title 会话标题（传入时覆盖，不自动从首条消息提取）
     * @param costTypeId 成本类型ID（为空时取会话缓存中的成本类型）
     * @param messagesJson 消息列表JSON（JSON数组字符串）
     */
    public void saveConversation(Long userId, String conversationId, String title, Long costTypeId, String messagesJson) {
        // The conversation id is the lookup key, so a null or whitespace-only id ends the call
        // with a warning and no write.
        if (conversationId == null || conversationId.trim().isEmpty()) {
            logger.warn("保存会话失败：conversationId为空");
            return;
        }

        try {
            QFilter filter = new QFilter("conversationid", "=", conversationId)
                    .and("userid", "=", userId);
            // Only the id is queried here; the full record, with its message entries, is loaded
            // separately because the child collection is needed to replace messages.
            DynamicObject existing = QueryServiceHelper.queryOne(ENTITY_CHAT_HISTORY, "id", new QFilter[]{filter});

            DynamicObject dataObject;
            if (existing != null) {
                dataObject = BusinessDataServiceHelper.loadSingle(
                        Long.valueOf(existing.getLong("id")), ENTITY_CHAT_HISTORY);
            } else {
                // Key fields are set only on new records, and existing records keep their stored
                // conversation and user ids.
                dataObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_CHAT_HISTORY);
                dataObject.set("conversationid", conversationId);
                dataObject.set("userid", userId);
            }

            // Titles are cut to their first 100 characters, so a 130-character title stores
            // characters 0 to 99; a null title is written as null, clearing any earlier title.
            dataObject.set("title", title != null && title.length() > 100 ? title.substring(0, 100) : title);

            // An explicit positive cost type wins, and otherwise the id cached for this
            // conversation is used. If that is also missing or not positive, an existing record
            // keeps its old costtypeid and a new one is left unset.
            if (costTypeId != null && costTypeId > 0) {
                dataObject.set("costtypeid", costTypeId);
            } else {
                Long cachedCostTypeId = AiCalcForAgentFreameServiceImpl.getSessionCostTypeId(conversationId);
                if (cachedCostTypeId != null && cachedCostTypeId > 0) {
                    dataObject.set("costtypeid", cachedCostTypeId);
                }
            }

            // 全量替换子表消息
            DynamicObjectCollection entries = dataObject.getDynamicObjectCollection("entryentity");
            // Clearing before re-adding makes the save a full replacement, so an empty or null
            // messagesJson leaves the conversation with zero messages.
            entries.clear();

            if (messagesJson != null && !messagesJson.trim().isEmpty()) {
                // Each array element is read with getString, so the stored text is the element's
                // string form. Malformed JSON throws here and is caught below, so the record is
                // not saved.
                JSONArray messages = JSON.parseArray(messagesJson);
                for (int i = 0; i < messages.size(); i++) {
                    DynamicObject entry = entries.addNew();
                    String msgStr = messages.getString(i);
                    // A 300-character message stores characters 0 to 254 in msgdata and all 300 in
                    // msgdata_tag, so the full text survives the column limit.
                    entry.set("msgdata", msgStr != null && msgStr.length() > 255 ? msgStr.substring(0, 255) : msgStr);
                    entry.set("msgdata_tag", msgStr);
                }
            }

            SaveServiceHelper.save(new DynamicObject[]{dataObject});
            logger.info("保存会话成功，conversationId={}，消息数={}", conversationId, entries.size());

        } catch (Exception e) {
            logger.error("保存会话异常，conversationId={}", conversationId, e);
        }
    }

    /**
     * 加载用户的会话列表
     *
     * @param userId 用户ID
     * @return 会话列表JSON数组 [{conversationId, title, costTypeId, createtime, updatetime}...]
     */
    public String loadConversationList(Long userId) {
        try {
            QFilter filter = new QFilter("userid", "=", userId);
            // Rows come newest-first by updatetime. Null dates are sent as 0 and other dates as
            // epoch milliseconds, and the finally block closes the data set even if reading a row
            // fails.
            DataSet ds = QueryServiceHelper.queryDataSet("loadConversationList", ENTITY_CHAT_HISTORY,
                    "id,conversationid,title,costtypeid,createtime,updatetime",
                    new QFilter[]{filter}, "updatetime desc");

            try {
                JSONArray result = new JSONArray();
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    JSONObject item = new JSONObject();
                    item.put("conversationId", row.getString("conversationid"));
                    item.put("title", row.getString("title"));
                    item.put("costTypeId", row.getLong("costtypeid"));
                    item.put("createtime", row.getDate("createtime") != null ? row.getDate("createtime").getTime() : 0);
                    item.put("updatetime", row.getDate("updatetime") != null ? row.getDate("updatetime").getTime() : 0);
                    result.add(item);
                }
                return result.toJSONString();
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (Exception e) {
            logger.error("加载会话列表异常，userId={}", userId, e);
            return "[]";
        }
    }

    /**
     * 加载指定会话的消息
     *
     * @param userId 用户ID
     * @param conversationId 会话ID
     * @return 消息列表JSON数组
     */
    public String loadConversationMessages(Long userId, String conversationId) {
        try {
            QFilter filter = new QFilter("conversationid", "=", conversationId)
                    .and("userid", "=", userId);
            DynamicObject record = QueryServiceHelper.queryOne(ENTITY_CHAT_HISTORY, "id", new QFilter[]{filter});

            if (record == null) {
                return "[]";
            }

            DynamicObject full = BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(record.getLong("id")), ENTITY_CHAT_HISTORY);

            if (full == null) {
                return "[]";
            }

            DynamicObjectCollection entries = full.getDynamicObjectCollection("entryentity");
            JSONArray messages = new JSONArray();
            for (DynamicObject entry : entries) {
                // Entries that are empty in both fields are skipped, so the returned array can be
                // shorter than the stored entry count.
                String msgdata = entry.getString("msgdata_tag");
                if (msgdata == null || msgdata.isEmpty()) {
                    msgdata = entry.getString("msgdata");
                }
                if (msgdata != null && !msgdata.isEmpty()) {
                    messages.add(msgdata);
                }
            }
            return messages.toJSONString();

        } catch (Exception e) {
            logger.error("加载会话消息异常，conversationId={}", conversationId, e);
            return "[]";
        }
    }

    /**
     * 删除会话
     *
     * @param userId 用户ID（校验归属）
     * @param conversationId 会话ID
     */
    public void deleteConversation(Long userId, String conversationId) {
        try {
            QFilter filter = new QFilter("conversationid", "=", conversationId)
                    .and("userid", "=", userId);
            DynamicObject record = QueryServiceHelper.queryOne(ENTITY_CHAT_HISTORY, "id", new QFilter[]{filter});

            // Deletion uses the id that was matched together with userId, so a conversation id
            // stored under another user deletes nothing.
            if (record != null) {
                DeleteServiceHelper.delete(ENTITY_CHAT_HISTORY,
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(record.getLong("id")))});
                logger.info("删除会话成功，conversationId={}", conversationId);
            }
        } catch (Exception e) {
            logger.error("删除会话异常，conversationId={}", conversationId, e);
        }
    }
}
