package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in of the platform's main entity type: one per entity name, kept by the in-memory store. */
public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
        learn("id", null);
    }

    /** The table name: {@code t_<entity>}. */
    public String getAlias() {
        // Here the table name is always built from the entity name. The platform reads it from the
        // entity's metadata instead.
        return "t_" + getName();
    }

    /** The app's number: the entity name's prefix before the first underscore. */
    public String getAppId() {
        int underscore = getName().indexOf('_');
        return underscore > 0 ? getName().substring(0, underscore) : getName();
    }

    /** The fields of the entity and of its entries, by name (entries themselves left out). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(this, fields);
        return fields;
    }

    private static void addFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                addFields(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), fields);
            } else {
                fields.putIfAbsent(property.getName(), property);
            }
        }
    }
}
