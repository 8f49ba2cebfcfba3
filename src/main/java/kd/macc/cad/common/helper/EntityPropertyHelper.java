/*
 * Reads entity metadata to list an entry's property names, and to follow a dotted field path to
 * the entity its last field references.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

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
        // A missing property, or one that is not an entry collection, falls through to the empty
        // set.
        if (entry instanceof DynamicCollectionProperty) {
            for (IDataEntityProperty property
                    : ((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                names.add(property.getName());
            }
        }
        return names;
    }

    /**
     * The entity a field path of the entity ends on when it ends on a reference (through entries
     * and references, e.g. {@code treeentryentity.material} of pom_mftorder gives bd_material);
     * null when the path ends on a plain value or is unknown.
     */
    public static String getRefEntity(String entity, String path) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String[] segments = path.trim().split("\\.");
        // Each step swaps type for the next one to search: an entry moves into its row type, and a
        // reference moves into the referenced entity's type. The loop also stops if a type lookup
        // gives null.
        for (int i = 0; i < segments.length && type != null; i++) {
            IDataEntityProperty property = type.getProperty(segments[i]);
            // Only the last segment decides the result: a reference yields its entity id and
            // anything else gives null. A one-segment path naming a plain field therefore returns
            // null at once.
            if (i == segments.length - 1) {
                return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
            }
            if (property instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            } else if (property instanceof BasedataProp) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            } else {
                return null;
            }
        }
        return null;
    }
}
