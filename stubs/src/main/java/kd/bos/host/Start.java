package kd.bos.host;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * Stand-in of the host platform's part: loads seed data into the in-memory store, calls services
 * the way the platform does and prints what they return.
 * <pre>
 *   --data FILE                       seed JSON (repeatable)
 *   --call CLOUD.APP.SERVICE.METHOD   through DispatchServiceHelper.invokeBizService
 *   --call package.Class.METHOD       the host creates the class and calls the method
 *   --args JSON-ARRAY                 arguments of the --call before it
 *   --dump ENTITY,ENTITY              prints those entities from the store after the calls
 * </pre>
 * A result that is or holds the id of a cached row set (DataSet.cache) is followed by that row set's rows.
 */
public class Start {

    public static void main(String[] argv) throws Exception {
        List<String[]> calls = new ArrayList<>();
        String dump = null;
        for (int i = 0; i < argv.length; i++) {
            String option = argv[i];
            String value = i + 1 < argv.length ? argv[++i] : "";
            if ("--data".equals(option)) {
                MemoryStore.load(new String(Files.readAllBytes(Paths.get(value)), StandardCharsets.UTF_8));
            } else if ("--call".equals(option)) {
                calls.add(new String[]{value, "[]"});
            } else if ("--args".equals(option) && !calls.isEmpty()) {
                calls.get(calls.size() - 1)[1] = value;
            } else if ("--dump".equals(option)) {
                dump = value;
            } else {
                throw new IllegalArgumentException("Unknown option: " + option);
            }
        }
        for (String[] call : calls) {
            Object result = call(call[0], JSON.parseArray(call[1]));
            System.out.println(call[0] + " =>");
            String json = toJson(result);
            System.out.println(json);
            printCachedRows(JSON.parse(json, Feature.DisableSpecialKeyDetect));
        }
        if (dump != null) {
            for (String entity : dump.split(",")) {
                System.out.println(entity.trim() + " :");
                System.out.println(MemoryStore.dump(entity.trim()));
            }
        }
    }

    /** Calls one target with JSON arguments converted to the method's parameter types. */
    public static Object call(String target, JSONArray args) throws Exception {
        int dot = target.lastIndexOf('.');
        String owner = target.substring(0, dot);
        String methodName = target.substring(dot + 1);
        Object service;
        String[] parts = owner.split("\\.");
        if (parts.length == 3 && !Character.isUpperCase(parts[1].charAt(0))) {
            // CLOUD.APP.SERVICE: the app's registry serves the service by name.
            String factory = "kd." + parts[0] + "." + parts[1] + ".servicehelper.ServiceFactory";
            service = Class.forName(factory).getMethod("getService", String.class).invoke(null, parts[2]);
            return DispatchServiceHelper.invoke(service, parts[2], methodName, convert(service, methodName, args));
        }
        service = Class.forName(owner).getDeclaredConstructor().newInstance();
        return DispatchServiceHelper.invoke(service, owner, methodName, convert(service, methodName, args));
    }

    private static Object[] convert(Object service, String methodName, JSONArray args) {
        RuntimeException failure = null;
        for (Method method : service.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.size()) {
                continue;
            }
            try {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (method.getParameterTypes()[i] == Consumer.class) {
                        values[i] = (Consumer<Object>) piece -> System.out.println(piece);
                    } else if (method.getParameterTypes()[i] == KDBizEvent.class) {
                        // As the event center does: an event naming business keys is an entity event.
                        JSONObject event = args.getJSONObject(i);
                        values[i] = event.toJavaObject(event.containsKey("businesskeys") ? EntityEvent.class : KDBizEvent.class);
                    } else {
                        values[i] = TypeUtils.cast(args.get(i), types[i], ParserConfig.getGlobalInstance());
                        resolveRefs(values[i]);
                    }
                }
                return values;
            } catch (RuntimeException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
        return args.toArray();
    }

    /**
     * As the platform passes data objects to a service: a value of a map argument written
     * {"$ref": ENTITY, "id": ID} becomes that object from the store.
     */
    @SuppressWarnings("unchecked")
    private static void resolveRefs(Object value) {
        if (!(value instanceof Map)) {
            return;
        }
        for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
            if (entry.getValue() instanceof JSONObject && ((JSONObject) entry.getValue()).containsKey("$ref")) {
                JSONObject ref = (JSONObject) entry.getValue();
                entry.setValue(BusinessDataServiceHelper.loadSingle(ref.getLong("id"), ref.getString("$ref")));
            }
        }
    }

    /** The rows of each cached row set whose id a result is or holds: the cache ends with the process. */
    private static void printCachedRows(Object value) {
        if (value instanceof Map || value instanceof Collection) {
            (value instanceof Map ? ((Map<?, ?>) value).values() : (Collection<?>) value).forEach(Start::printCachedRows);
        } else if (value instanceof String) {
            CachedDataSet cached;
            try {
                cached = Algo.getCacheDataSet((String) value);
            } catch (IllegalStateException notCached) {
                return;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Row row : cached.toDataSet(0, cached.getRowCount())) {
                Map<String, Object> fields = new LinkedHashMap<>();
                for (String name : cached.getRowMeta().getFieldNames()) {
                    fields.put(name, row.get(name));
                }
                rows.add(fields);
            }
            System.out.println("cached " + value + " =>");
            System.out.println(toJson(rows));
        }
    }

    public static String toJson(Object result) {
        return JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteDateUseDateFormat);
    }
}
