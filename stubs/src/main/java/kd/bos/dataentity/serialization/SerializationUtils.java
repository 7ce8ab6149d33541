package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Stand-in of the platform's JSON serialization. */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
