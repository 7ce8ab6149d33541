package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Stand-in of the platform's JSON serialization. */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** Nested objects and arrays come as LinkedHashMaps and ArrayLists, as the platform's serialization gives them. */
    public static <T> T fromJsonString(String text, Class<T> clazz) {
        return com.alibaba.fastjson2.JSON.parseObject(text, clazz);
    }
}
