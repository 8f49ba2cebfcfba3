package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Reads property names from entity metadata.
 */
public class EntityPropertyHelper {

    private EntityPropertyHelper() {
    }

    /** The names of the properties of the entity's entry; empty when the entity has no such entry. */
    public static Set<String> getEntryPropertys(String entity, String entryName) {
        Set<String> names = new HashSet<>(16);
        IDataEntityProperty entry = EntityMetadataCache.getDataEntityType(entity).getProperty(entryName);
        if (entry instanceof DynamicCollectionProperty) {
            for (IDataEntityProperty property
                    : ((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                names.add(property.getName());
            }
        }
        return names;
    }
}
