package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the platform's code-rule helper: gives each object without one a number in
 * {@code billno} (or {@code number} when the object has that field and no billno).
 */
public class CodeRuleServiceHelper {

    public static void injectNumbers(String entityNumber, List<DynamicObject> dataEntities) {
        CodeRuleServiceImp service = new CodeRuleServiceImp();
        for (DynamicObject dataEntity : dataEntities) {
            String field = !dataEntity.containsProperty("billno") && dataEntity.containsProperty("number") ? "number" : "billno";
            String current = dataEntity.getString(field);
            if (current == null || current.trim().isEmpty()) {
                String number = service.getNumber(entityNumber, dataEntity, null);
                dataEntity.set(field, number);
            }
        }
    }
}
