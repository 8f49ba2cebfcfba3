package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * Stand-in of the platform's operation service on the in-memory store. save, submit, audit,
 * unaudit, delete, enable and disable move the status the object has ({@code billstatus}, or a
 * {@code status} holding A/B/C: A saved, B submitted, C audited; {@code enable} 1/0) and refuse
 * objects in the wrong status; other operations run on objects that exist and change no field.
 * Objects refused are reported by their batch index; the others are done.
 */
public class OperationServiceHelper {

    /**
     * The option is not read in this stub, whereas the platform takes the operation's settings
     * from it.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return run(operationKey, entityNumber, Arrays.asList(dataEntities), null);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
                                                 OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pkIds) {
            objects.add(MemoryStore.find(entityNumber, pk));
        }
        return run(operationKey, entityNumber, objects, pkIds);
    }

    /**
     * Refusals here come only from the status checks in apply, whereas the platform also runs the
     * operation's validators and plug-ins.
     */
    private static OperationResult run(String operation, String entity, List<DynamicObject> objects, Object[] pkIds) {
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        List<DynamicObject> done = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            DynamicObject object = objects.get(i);
            String error = object == null ? "The object " + pkIds[i] + " of " + entity + " does not exist."
                    : apply(operation, object);
            if (error == null) {
                done.add(object);
            } else {
                errors.addErrorInfo(new OperateErrorInfo(error, object == null ? pkIds[i] : object.getPkValue(), i));
            }
        }
        if ("delete".equals(operation)) {
            List<Object> ids = new ArrayList<>();
            done.forEach(o -> ids.add(o.getPkValue()));
            MemoryStore.delete(entity, ids);
        } else if (!done.isEmpty()) {
            MemoryStore.save(done.toArray(new DynamicObject[0]));
        }
        for (DynamicObject object : done) {
            result.getSuccessPkIds().add(object.getPkValue());
            result.getBillNos().put(object.getPkValue(), object.getString("billno"));
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(errors);
            result.setSuccess(false);
            StringBuilder message = new StringBuilder();
            errors.getAllErrorInfo().forEach(e -> message.append(message.length() > 0 ? "; " : "").append(e.getMessage()));
            result.setMessage(message.toString());
        }
        return result;
    }

    /** Applies the operation's status change to the object; returns why it is refused, or null. */
    private static String apply(String operation, DynamicObject object) {
        String field = statusField(object);
        String status = field == null ? null : object.getString(field);
        String name = object.getDataEntityType().getName() + " " + object.getPkValue();
        switch (operation) {
            case "save":
                DynamicObject stored = MemoryStore.find(object.getDataEntityType().getName(), object.getPkValue());
                if (field != null && stored != null && "C".equals(stored.getString(field))) {
                    return name + " is audited and cannot be saved.";
                }
                if (field != null && (status == null || status.trim().isEmpty())) {
                    object.set(field, "A");
                }
                // A bill saved without a number gets one from the code rule, as the save operation does.
                if ("billstatus".equals(field) && (object.getString("billno") == null || object.getString("billno").trim().isEmpty())) {
                    object.set("billno", MemoryStore.nextNumber(object.getDataEntityType().getName()));
                }
                // A bill saved for the first time gets its creator and creation time, as the save operation does.
                if ("billstatus".equals(field) && stored == null && object.get("createtime") == null) {
                    object.set("creator", MemoryStore.context("userId"));
                    object.set("createtime", TimeServiceHelper.now());
                }
                return null;
            case "submit":
                return move(object, field, status, "A", "B", name);
            case "audit":
                String refused = move(object, field, status, "B", "C", name);
                if (refused == null) {
                    object.set("auditor", MemoryStore.context("userId"));
                    object.set("auditdate", TimeServiceHelper.now());
                }
                return refused;
            case "unaudit":
                String refusal = move(object, field, status, "C", "A", name);
                if (refusal == null) {
                    object.set("auditor", null);
                    object.set("auditdate", null);
                }
                return refusal;
            case "delete":
                return "B".equals(status) || "C".equals(status) ? name + " is submitted or audited and cannot be deleted." : null;
            case "enable":
                object.set("enable", "1");
                return null;
            case "disable":
                object.set("enable", "0");
                return null;
            default:
                return null;
        }
    }

    private static String move(DynamicObject object, String field, String status, String from, String to, String name) {
        String current = status == null || status.trim().isEmpty() ? "A" : status;
        if (field == null || !from.equals(current)) {
            return name + " is not in status " + from + ".";
        }
        object.set(field, to);
        return null;
    }

    private static String statusField(DynamicObject object) {
        if (object.containsProperty("billstatus")) {
            return "billstatus";
        }
        String status = object.containsProperty("status") ? object.getString("status") : null;
        boolean auditStatus = object.containsProperty("status")
                && (status == null || status.isEmpty() || "A".equals(status) || "B".equals(status) || "C".equals(status));
        return auditStatus ? "status" : null;
    }
}
