package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Stand-in of the platform's entity type. There is no metadata: a type knows the properties seen
 * so far in its objects' data (plain values, references to other entities, entries with their own
 * item types).
 */
public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public synchronized IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public synchronized List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    /** The property of this type or of any of its entries' types. */
    public synchronized IDataEntityProperty findProperty(String propertyName) {
        IDataEntityProperty property = properties.get(propertyName);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty candidate : properties.values()) {
            if (candidate instanceof DynamicCollectionProperty) {
                property = ((DynamicCollectionProperty) candidate).getDynamicCollectionItemPropertyType()
                        .findProperty(propertyName);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }

    /** Learns a property from a value set on it: an entity's object makes it a reference. */
    public synchronized void learn(String propertyName, Object value) {
        IDataEntityProperty existing = properties.get(propertyName);
        if (value instanceof DynamicObject) {
            DynamicObjectType target = ((DynamicObject) value).getDynamicObjectType();
            if (target instanceof MainEntityType && !(existing instanceof BasedataProp)) {
                properties.put(propertyName, new BasedataProp(propertyName, target.getName()));
            }
        } else if (value instanceof DynamicObjectCollection) {
            entryType(propertyName);
        } else if (existing == null) {
            properties.put(propertyName, new DynamicProperty(propertyName));
        }
    }

    /** Marks a property as a reference to the given entity. */
    public synchronized void learnReference(String propertyName, String baseEntityId) {
        IDataEntityProperty existing = properties.get(propertyName);
        if (!(existing instanceof BasedataProp) || !baseEntityId.equals(((BasedataProp) existing).getBaseEntityId())) {
            properties.put(propertyName, new BasedataProp(propertyName, baseEntityId));
        }
    }

    /** Marks an entry as a multi-reference (its rows hold the reference in fbasedataid). */
    public synchronized void learnMultiReference(String propertyName) {
        DynamicObjectType itemType = entryType(propertyName);
        if (!(properties.get(propertyName) instanceof MulBasedataProp)) {
            properties.put(propertyName, new MulBasedataProp(propertyName, itemType));
        }
    }

    /** The item type of the entry under this name, made on first use. */
    public synchronized DynamicObjectType entryType(String propertyName) {
        IDataEntityProperty existing = properties.get(propertyName);
        if (existing instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) existing).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType itemType = new DynamicObjectType(propertyName);
        itemType.parent = this;
        itemType.learn("id", null);
        properties.put(propertyName, new DynamicCollectionProperty(propertyName, itemType));
        return itemType;
    }

    @Override
    public String toString() {
        return "DynamicObjectType[" + name + "]";
    }
}
