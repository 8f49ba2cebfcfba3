package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Stand-in of the platform's row layout: the ordered fields of a row set, found by name without regard to case. */
public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** The position of a field; an unknown name throws. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The position of a field; an unknown name throws when asked to, otherwise gives -1. */
    public int getFieldIndex(String name, boolean throwIfAbsent) {
        Integer i = index.get(name.toLowerCase(Locale.ROOT));
        if (i == null && throwIfAbsent) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + Arrays.toString(fields));
        }
        return i == null ? -1 : i;
    }
}
