package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.store.MemoryStore;
import kd.bos.store.Values;

/**
 * Stand-in of the platform's data entity: an object of an entity type holding its values by
 * property name. A reference holds another entity's object or its id (an id is resolved from the
 * in-memory store when read); an entry holds a {@link DynamicObjectCollection} of child objects.
 * {@code a.b} names read through references, {@code x_id} reads the id of reference {@code x}.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    static {
        MemoryStore.registerJsonPrinting();
    }

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values held, by property name (the store's own access). */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        Object id = Values.plain(values.get("id"));
        return id == null ? Long.valueOf(0L) : id;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolved(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id") && name.length() > 3) {
            return Values.plain(values.get(name.substring(0, name.length() - 3)));
        }
        return null;
    }

    public Object get(int index) {
        List<IDataEntityProperty> properties = type.getProperties();
        return index < properties.size() ? get(properties.get(index).getName()) : null;
    }

    /** Sets a value; {@code x_id} sets reference {@code x} by id. */
    public void set(String name, Object value) {
        if (name.endsWith("_id") && name.length() > 3 && type.getProperty(name) == null) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        type.learn(name, value);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        return Values.toText(get(name));
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0 : value.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public boolean getBoolean(String name) {
        Boolean value = Values.toBoolean(get(name));
        return value != null && value;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(Values.toText(value));
    }

    /** The entry under this name; an empty one is made on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name), this);
        if (value instanceof List) {
            for (Object row : (List<?>) value) {
                if (row instanceof DynamicObject) {
                    rows.add((DynamicObject) row);
                }
            }
        }
        values.put(name, rows);
        return rows;
    }

    /** A reference held as an id is replaced by the referenced object when the store has it. */
    private Object resolved(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof DynamicObject || value instanceof List) {
            return value;
        }
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof BasedataProp) {
            DynamicObject target = MemoryStore.find(((BasedataProp) property).getBaseEntityId(), value);
            if (target != null) {
                values.put(name, target);
                return target;
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
