package kd.bos.workflow.message.service;

import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.store.MemoryStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * Stand-in of the platform's message center: each message is recorded in the store as an object
 * of {@code msg_message} (sender, receivers, channel, title, tag, content, sendtime) and printed.
 */
public class MessageCenterServiceImpl implements IMessageCenterService {

    @Override
    public Long sendMessage(MessageInfo messageInfo) {
        String receivers = messageInfo.getUserIds() == null ? ""
                : messageInfo.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(","));
        DynamicObject message = new DynamicObject(MemoryStore.type("msg_message"));
        message.set("sender", RequestContext.get().getCurrUserId());
        message.set("receivers", receivers);
        message.set("notifytype", messageInfo.getNotifyType());
        message.set("title", text(messageInfo.getMessageTitle()));
        message.set("tag", text(messageInfo.getMessageTag()));
        message.set("content", text(messageInfo.getMessageContent()));
        message.set("sendtime", TimeServiceHelper.now());
        MemoryStore.save(new DynamicObject[]{message});
        System.out.println("[message to " + receivers + "] " + message.getString("title") + ": " + message.getString("content"));
        return (Long) message.getPkValue();
    }

    private static String text(Object localeString) {
        return localeString == null ? null : localeString.toString();
    }
}
