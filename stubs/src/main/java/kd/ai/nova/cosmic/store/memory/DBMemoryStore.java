package kd.ai.nova.cosmic.store.memory;

import java.util.ArrayList;
import java.util.List;

import kd.ai.nova.core.memory.ChatMemoryStore;
import kd.ai.nova.core.message.Message;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the AI library's database memory store: each message of a conversation is one object
 * of entity {@code ai_chatmemory} in the platform store ({@code conversationid}, {@code seq} from 1
 * in order, {@code role}, {@code content}).
 */
public class DBMemoryStore implements ChatMemoryStore {

    private static final String ENTITY = "ai_chatmemory";

    private DBMemoryStore() {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<Message> getMessages(String conversationId) {
        List<Message> messages = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "role, content",
                new QFilter[]{new QFilter("conversationid", "=", conversationId)}, "seq asc")) {
            messages.add(Message.of(Message.Role.valueOf(row.getString("role")), row.getString("content")));
        }
        return messages;
    }

    @Override
    public void addMessages(String conversationId, List<Message> messages) {
        QFilter[] filters = {new QFilter("conversationid", "=", conversationId)};
        List<DynamicObject> last = QueryServiceHelper.query(ENTITY, "seq", filters, "seq desc", 1);
        int seq = last.isEmpty() ? 0 : last.get(0).getInt("seq");
        DynamicObject[] objects = new DynamicObject[messages.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            objects[i].set("conversationid", conversationId);
            objects[i].set("seq", ++seq);
            objects[i].set("role", messages.get(i).role().name());
            objects[i].set("content", messages.get(i).text());
        }
        SaveServiceHelper.save(objects);
    }

    /** Builder of the store. */
    public static class Builder {

        public DBMemoryStore build() {
            return new DBMemoryStore();
        }
    }
}
