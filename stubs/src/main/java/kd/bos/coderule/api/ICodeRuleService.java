package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in of the platform's code-rule service interface: gives the next number of an entity's objects. */
public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
