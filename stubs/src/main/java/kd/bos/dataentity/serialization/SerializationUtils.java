package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/** Stand-in of the platform's JSON serialization, done with fastjson (maps keep their key order). */
public class SerializationUtils {

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (Map.class == type) {
            return (T) JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);
        }
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
