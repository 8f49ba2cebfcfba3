package kd.bos.coderule.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;

/**
 * Stand-in of the platform's code-rule service: numbers {@code <ENTITY>-000001} upward, skipping
 * the numbers the entity's stored objects already hold.
 */
public class CodeRuleServiceImp implements ICodeRuleService {

    @Override
    public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return MemoryStore.nextNumber(entityNumber);
    }
}
