package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

/** Stand-in of the HR base layer's JSON helpers: parse failures throw. */
public class HRJSONUtils {
    public static <T> T cast(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
