package kd.bos.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's database: the in-memory store behind the data layer (kd.bos.*).
 * Entity name -> objects by id; references are kept as ids of the entity the field is known to point
 * to; entries as collections of child objects with their own ids. Queries read field paths
 * ({@code a.b}, {@code x_id}, {@code entry.x}, one row per entry row selected), filter with
 * {@link QFilter}, sort and cut. Loads hand out copies; saves store copies. Seed JSON:
 * {@code {"context": {...}, "<entity>": [{"id": 1, "ref": {"$ref": "<entity>", "id": 2}, "entry": [{...}]}]}}.
 */
public class MemoryStore {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, Object> CONTEXT = new HashMap<>();
    /** Numbers handed out, so numbers drawn before their objects are saved stay unique. */
    private static final Set<String> ISSUED = new HashSet<>();
    private static final long FIRST_ID = 100000L;
    private static long sequence = FIRST_ID;

    static {
        registerJsonPrinting();
    }

    /** Empties the store: data, learnt types, context and the id sequence. */
    public static synchronized void clear() {
        TYPES.clear();
        TABLES.clear();
        CONTEXT.clear();
        ISSUED.clear();
        sequence = FIRST_ID;
    }

    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, MainEntityType::new);
    }

    /** The live objects of an entity by id (the store's own rows, not copies). */
    public static synchronized LinkedHashMap<Long, DynamicObject> table(String entity) {
        type(entity);
        return TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    /** Whether the entity was seeded or has had objects saved. */
    public static synchronized boolean isKnown(String entity) {
        return TABLES.containsKey(entity);
    }

    public static synchronized Object context(String key) {
        return CONTEXT.get(key);
    }

    public static synchronized void setContext(String key, Object value) {
        CONTEXT.put(key, value);
    }

    public static synchronized long nextId() {
        return sequence++;
    }

    // ----------------------------------------------------------------- seed and dump

    /** Loads seed JSON: "context" sets the request context, every other key an entity's objects. */
    public static synchronized void load(String seedJson) {
        JSONObject seed = JSON.parseObject(seedJson, Feature.OrderedField);
        for (Map.Entry<String, Object> item : seed.entrySet()) {
            if ("context".equals(item.getKey())) {
                for (Map.Entry<String, Object> c : ((JSONObject) item.getValue()).entrySet()) {
                    CONTEXT.put(c.getKey(), seedValue(c.getValue()));
                }
                continue;
            }
            MainEntityType type = type(item.getKey());
            table(item.getKey());
            for (Object object : (JSONArray) item.getValue()) {
                store(fromJson(type, (JSONObject) object));
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            if (value instanceof JSONObject && ((JSONObject) value).containsKey("$ref")) {
                JSONObject ref = (JSONObject) value;
                String target = ref.getString("$ref");
                type.learnReference(name, target);
                if (ref.size() > 2) {
                    JSONObject inline = new JSONObject(new LinkedHashMap<>(ref));
                    inline.remove("$ref");
                    DynamicObject referenced = fromJson(type(target), inline);
                    store(referenced);
                    object.values().put(name, referenced.getPkValue());
                } else {
                    object.values().put(name, Values.toLong(ref.get("id")));
                }
            } else if (value instanceof JSONArray && !((JSONArray) value).isEmpty()
                    && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectType itemType = type.entryType(name);
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, object);
                for (Object row : (JSONArray) value) {
                    DynamicObject child = fromJson(itemType, (JSONObject) row);
                    child.setParent(object);
                    rows.add(child);
                }
                if (itemType.getProperty("fbasedataid") instanceof BasedataProp) {
                    type.learnMultiReference(name);
                }
                object.values().put(name, rows);
            } else {
                type.learn(name, null);
                object.values().put(name, seedValue(value));
            }
        }
        return object;
    }

    private static Object seedValue(Object value) {
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && Values.isDateText((String) value)) {
            return Values.parseDate((String) value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(seedValue(item));
            }
            return list;
        }
        return value;
    }

    /** An entity's objects as JSON text in the seed's form (references as {"$ref", "id"}). */
    public static synchronized String dump(String entity) {
        List<Object> objects = new ArrayList<>();
        for (DynamicObject object : table(entity).values()) {
            objects.add(toJson(object));
        }
        return JSON.toJSONString(objects, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Map<String, Object> toJson(DynamicObject object) {
        Map<String, Object> json = new LinkedHashMap<>();
        DynamicObjectType type = object.getDynamicObjectType();
        for (Map.Entry<String, Object> field : object.values().entrySet()) {
            Object value = field.getValue();
            IDataEntityProperty property = type.getProperty(field.getKey());
            if (value instanceof List && property instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (Object row : (List<?>) value) {
                    rows.add(toJson((DynamicObject) row));
                }
                value = rows;
            } else if (value != null && property instanceof BasedataProp) {
                Map<String, Object> ref = new LinkedHashMap<>();
                ref.put("$ref", ((BasedataProp) property).getBaseEntityId());
                ref.put("id", Values.plain(value));
                value = ref;
            } else if (value instanceof Date) {
                value = Values.formatDate((Date) value);
            }
            json.put(field.getKey(), value);
        }
        return json;
    }

    /** Prints a DynamicObject as its values map (a LocaleString as its text) in fastjson output. */
    public static void registerJsonPrinting() {
        SerializeConfig config = SerializeConfig.getGlobalInstance();
        config.put(DynamicObject.class, (ObjectSerializer) (serializer, object, fieldName, fieldType, features) -> {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, Object> field : ((DynamicObject) object).values().entrySet()) {
                Object value = field.getValue();
                values.put(field.getKey(), value instanceof LocaleString ? value.toString() : value);
            }
            serializer.write(values);
        });
        config.put(LocaleString.class, (ObjectSerializer) (serializer, object, fieldName, fieldType, features) ->
                serializer.write(((LocaleString) object).getLocaleValue()));
    }

    // ----------------------------------------------------------------- objects in and out

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject stored = stored(entity, id);
        return stored == null ? null : copyOut(stored);
    }

    private static DynamicObject stored(String entity, Object id) {
        LinkedHashMap<Long, DynamicObject> table = TABLES.get(entity);
        if (table == null || id == null) {
            return null;
        }
        try {
            return table.get(Values.toLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Copies of the stored objects with these ids, in the order given; missing ids are left out. */
    public static synchronized List<DynamicObject> loadByIds(String entity, Object[] ids) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject stored = stored(entity, id);
            if (stored != null) {
                objects.add(copyOut(stored));
            }
        }
        return objects;
    }

    /** Copies of the objects matching the filters, sorted; {@code top < 0} means all. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject main : mains(entity, filters, orderBy, top)) {
            objects.add(copyOut(main));
        }
        return objects;
    }

    /** Ids of the objects matching the filters, sorted; {@code top < 0} means all. */
    public static synchronized List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject main : mains(entity, filters, orderBy, top)) {
            ids.add(main.getPkValue());
        }
        return ids;
    }

    private static List<DynamicObject> mains(String entity, QFilter[] filters, String orderBy, int top) {
        Set<DynamicObject> mains = new LinkedHashSet<>();
        for (Scope scope : select(entity, Collections.emptyList(), filters, orderBy)) {
            mains.add(scope.main);
            if (top >= 0 && mains.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(mains);
    }

    /** Stores the objects (upsert), giving new objects and entry rows their ids. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (!(object.getDynamicObjectType() instanceof MainEntityType)) {
                throw new KDBizException("Not an entity's object: " + object.getDynamicObjectType().getName());
            }
            store(object);
        }
        return objects;
    }

    private static void store(DynamicObject object) {
        assignIds(object);
        MainEntityType type = (MainEntityType) object.getDynamicObjectType();
        table(type.getName()).put(Values.toLong(object.getPkValue()), copyIn(object));
    }

    private static void assignIds(DynamicObject object) {
        Long id = Values.toLong(object.values().get("id"));
        if (id == null || id == 0L) {
            object.values().put("id", nextId());
        } else {
            object.values().put("id", id);
            sequence = Math.max(sequence, id + 1);
        }
        for (Object value : new ArrayList<>(object.values().values())) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                    row.values().putIfAbsent("seq", (long) seq);
                    seq++;
                }
            }
        }
    }

    /** The stored form: references as ids, texts as text, entries copied row by row. */
    private static DynamicObject copyIn(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(type);
        copy.values().put("id", object.values().get("id"));
        for (Map.Entry<String, Object> field : object.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectType itemType = type.entryType(field.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject child = copyIn(row);
                    child.setParent(copy);
                    rows.add(child);
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = Values.toLong(((DynamicObject) value).getPkValue());
            } else if (value instanceof LocaleString || value instanceof Character) {
                value = value.toString();
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values().put(field.getKey(), value);
        }
        return copy;
    }

    private static DynamicObject copyOut(DynamicObject stored) {
        DynamicObjectType type = stored.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> field : stored.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(field.getKey()), copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject child = copyOut(row);
                    child.setParent(copy);
                    rows.add(child);
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values().put(field.getKey(), value);
        }
        return copy;
    }

    /** Removes the objects with these ids; returns how many there were. */
    public static synchronized int delete(String entity, Collection<?> ids) {
        int count = 0;
        LinkedHashMap<Long, DynamicObject> table = table(entity);
        for (Object id : ids) {
            if (table.remove(Values.toLong(id)) != null) {
                count++;
            }
        }
        return count;
    }

    /** A new number for an object of the entity, unused by its billno/number values. */
    public static synchronized String nextNumber(String entity) {
        Set<Object> used = new HashSet<>();
        for (DynamicObject object : table(entity).values()) {
            used.add(object.values().get("billno"));
            used.add(object.values().get("number"));
        }
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase();
        int n = table(entity).size() + 1;
        while (used.contains(prefix + "-" + String.format("%06d", n)) || ISSUED.contains(prefix + "-" + String.format("%06d", n))) {
            n++;
        }
        ISSUED.add(prefix + "-" + String.format("%06d", n));
        return prefix + "-" + String.format("%06d", n);
    }

    // ----------------------------------------------------------------- queries

    /** A query's result: column names (the selected name or alias), their paths and the rows. */
    public static final class QueryResult {
        public final List<String> names = new ArrayList<>();
        public final List<String> paths = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    /** Rows of the selected fields of the objects (and entry rows) matching the filters. */
    public static synchronized QueryResult query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        QueryResult result = new QueryResult();
        MainEntityType type = type(entity);
        for (String item : splitList(selectFields)) {
            String[] words = item.trim().split("\\s+");
            if ("*".equals(words[0])) {
                for (IDataEntityProperty property : type.getProperties()) {
                    if (!(property instanceof DynamicCollectionProperty)) {
                        result.paths.add(property.getName());
                        result.names.add(property.getName());
                    }
                }
                continue;
            }
            result.paths.add(words[0]);
            result.names.add(words.length == 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                    : words.length == 2 ? words[1] : words[0]);
        }
        List<Scope> scopes = select(entity, result.paths, filters, orderWithPaths(orderBy, result));
        for (Scope scope : scopes) {
            if (top >= 0 && result.rows.size() >= top) {
                break;
            }
            Object[] row = new Object[result.paths.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = read(scope, result.paths.get(i));
            }
            result.rows.add(row);
        }
        return result;
    }

    /** An order-by naming selected aliases, rewritten to their paths. */
    private static String orderWithPaths(String orderBy, QueryResult result) {
        StringBuilder order = new StringBuilder();
        for (String[] key : parseOrder(orderBy)) {
            int column = result.names.indexOf(key[0]);
            order.append(order.length() > 0 ? "," : "").append(column >= 0 ? result.paths.get(column) : key[0])
                    .append(' ').append(key[1]);
        }
        return order.toString();
    }

    /** The first value the path holds in any stored object of the entity, to tell a column's type. */
    public static synchronized Object sampleValue(String entity, String path) {
        for (Scope scope : select(entity, Collections.singletonList(path), null, null)) {
            Object value = read(scope, path);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** Whether the path ends on a reference of the entity (its values are ids). */
    public static synchronized boolean isReference(String entity, String path) {
        DynamicObjectType type = type(entity);
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length && type != null; i++) {
            IDataEntityProperty property = type.getProperty(segments[i]);
            if (i == segments.length - 1) {
                return property instanceof BasedataProp;
            }
            if (property instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            } else if (property instanceof BasedataProp) {
                type = type(((BasedataProp) property).getBaseEntityId());
            } else {
                return false;
            }
        }
        return false;
    }

    /** One main object with one chosen row of each entry a query reads. */
    private static final class Scope {
        final DynamicObjectType type;
        final DynamicObject main;
        final Map<String, DynamicObject> rows;

        Scope(DynamicObjectType type, DynamicObject main, Map<String, DynamicObject> rows) {
            this.type = type;
            this.main = main;
            this.rows = rows;
        }
    }

    /**
     * Scopes of the entity matching the filters: one per combination of rows of the entries the
     * selected paths read; entries read only by filters match when any of their rows does.
     */
    private static List<Scope> select(String entity, List<String> selectPaths, QFilter[] filters, String orderBy) {
        MainEntityType type = type(entity);
        List<String[]> order = parseOrder(orderBy);
        List<String> shown = new ArrayList<>(selectPaths);
        for (String[] key : order) {
            shown.add(key[0]);
        }
        List<String> filterPaths = new ArrayList<>();
        List<QFilter> active = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    active.add(filter);
                    filter.collectProperties(filterPaths);
                }
            }
        }
        Set<String> shownEntries = entries(type, shown);
        Set<String> filterEntries = entries(type, filterPaths);
        filterEntries.addAll(shownEntries);
        List<Scope> scopes = new ArrayList<>();
        LinkedHashMap<Long, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            return scopes;
        }
        // Each query scans every stored object of the entity in the order it was first stored, and
        // joins the entry rows in memory. When no order-by is given, that storage order becomes
        // the order of the results, which a SQL database does not promise.
        for (DynamicObject main : table.values()) {
            for (Map<String, DynamicObject> rows : expand(main, type, "", shownEntries, Collections.emptyMap())) {
                Scope scope = new Scope(type, main, rows);
                boolean match = active.isEmpty();
                if (!match) {
                    for (Map<String, DynamicObject> all : expand(main, type, "", filterEntries, rows)) {
                        Scope candidate = new Scope(type, main, all);
                        if (active.stream().allMatch(f -> f.test(path -> read(candidate, path)))) {
                            match = true;
                            break;
                        }
                    }
                }
                if (match) {
                    scopes.add(scope);
                }
            }
        }
        if (!order.isEmpty()) {
            scopes.sort((a, b) -> {
                for (String[] key : order) {
                    int c = Values.compare(read(a, key[0]), read(b, key[0]));
                    if (c != 0) {
                        return "desc".equals(key[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return scopes;
    }

    /** The entry paths (from the main object down) the given field paths pass through. */
    private static Set<String> entries(DynamicObjectType mainType, List<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObjectType type = mainType;
            String prefix = "";
            for (String segment : path.split("\\.")) {
                IDataEntityProperty property = type.getProperty(segment);
                if (!(property instanceof DynamicCollectionProperty)) {
                    break;
                }
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                entries.add(prefix);
                type = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            }
        }
        return entries;
    }

    /** Every combination of rows of the needed entries under this node (a missing row is null). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject node, DynamicObjectType type, String prefix,
                                                           Set<String> needed, Map<String, DynamicObject> fixed) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String child : needed) {
            int dot = child.lastIndexOf('.');
            String parent = dot < 0 ? "" : child.substring(0, dot);
            if (!parent.equals(prefix)) {
                continue;
            }
            String segment = child.substring(dot + 1);
            DynamicObjectType itemType = ((DynamicCollectionProperty) type.getProperty(segment)).getDynamicCollectionItemPropertyType();
            List<DynamicObject> rows = new ArrayList<>();
            if (fixed.containsKey(child)) {
                rows.add(fixed.get(child));
            } else if (node != null && node.values().get(segment) instanceof List) {
                for (Object row : (List<?>) node.values().get(segment)) {
                    rows.add((DynamicObject) row);
                }
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            List<Map<String, DynamicObject>> options = new ArrayList<>();
            for (DynamicObject row : rows) {
                for (Map<String, DynamicObject> below : expand(row, itemType, child, needed, fixed)) {
                    below.put(child, row);
                    options.add(below);
                }
            }
            List<Map<String, DynamicObject>> combined = new ArrayList<>();
            for (Map<String, DynamicObject> left : result) {
                for (Map<String, DynamicObject> right : options) {
                    Map<String, DynamicObject> both = new HashMap<>(left);
                    both.putAll(right);
                    combined.add(both);
                }
            }
            result = combined;
        }
        return result;
    }

    /**
     * The value of a field path in a scope: through entries (the scope's row), references (the
     * referenced stored object) and {@code x_id}; a reference at the end gives its id (0 if empty).
     * A quoted text or a number selects that constant.
     */
    private static Object read(Scope scope, String path) {
        if (path.startsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        if (!path.isEmpty() && (Character.isDigit(path.charAt(0)) || path.charAt(0) == '-')) {
            return path.contains(".") ? (Object) new BigDecimal(path) : (Object) Long.valueOf(path);
        }
        String[] segments = path.split("\\.");
        DynamicObject current = scope.main;
        DynamicObjectType type = scope.type;
        String prefix = "";
        boolean onMain = true;
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            if (current == null) {
                return null;
            }
            IDataEntityProperty property = type.getProperty(segment);
            if (property instanceof DynamicCollectionProperty) {
                if (!onMain) {
                    return null;
                }
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                current = scope.rows.get(prefix);
                type = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (last) {
                    return current == null ? null : Values.plain(current.values().get("id"));
                }
                continue;
            }
            if (property == null && last && segment.endsWith("_id")) {
                String base = segment.substring(0, segment.length() - 3);
                if (type.getProperty(base) != null) {
                    return referenceId(current.values().get(base), type.getProperty(base));
                }
            }
            Object value = current.values().get(segment);
            if (last) {
                return property instanceof BasedataProp ? referenceId(value, property) : Values.plain(value);
            }
            if (segments.length == i + 2 && "id".equals(segments[i + 1])) {
                return referenceId(value, property);
            }
            if (value instanceof DynamicObject) {
                current = (DynamicObject) value;
                type = current.getDynamicObjectType();
            } else if (property instanceof BasedataProp) {
                String target = ((BasedataProp) property).getBaseEntityId();
                current = stored(target, Values.plain(value));
                type = type(target);
            } else {
                return null;
            }
            onMain = false;
        }
        return null;
    }

    private static Object referenceId(Object value, IDataEntityProperty property) {
        Object id = Values.plain(value);
        if (id == null) {
            return property instanceof BasedataProp ? Long.valueOf(0L) : null;
        }
        try {
            return Values.toLong(id);
        } catch (NumberFormatException e) {
            return id;
        }
    }

    /** "a desc, b" as {path, "asc"|"desc"} pairs. */
    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> keys = new ArrayList<>();
        for (String item : splitList(orderBy)) {
            String[] words = item.trim().split("\\s+");
            keys.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
        }
        return keys;
    }

    private static List<String> splitList(String text) {
        List<String> items = new ArrayList<>();
        if (text == null) {
            return items;
        }
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
