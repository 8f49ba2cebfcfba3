/*
 * Defines how rows read for a collection-config scheme become target entity objects: callers get
 * an instance per entity and app from the static factory, then pass the rows, the config and the
 * shared context to doTransfer.
 */
package kd.macc.cad.business.config.engine;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Turns source rows read for a collection-config scheme into objects of the target entity.
 */
public interface IBillTransfer {

    /** The transfer making objects of the entity for the app. */
    static IBillTransfer getTransferInstance(String entity, String appNum) {
        // A new ConfigBillTransfer is built on every call, so no instance is cached or shared
        // between callers.
        return new ConfigBillTransfer(entity, appNum);
    }

    /**
     * One target object per source row (rows as {@link kd.macc.cad.business.config.engine.helper.CollectEngineHelper}
     * selects them), made by the config's field and select-value mappings in the context's
     * collection.
     */
    BillTransferResult doTransfer(DynamicObject[] srcBills, DynamicObject config, CollConifgContext context);
}
