package kd.hr.hbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/** Stand-in of the HR base layer's JSON helpers: text that is not JSON throws IOException. */
public class HRJSONUtils {
    public static <T> T cast(String text, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(text, clazz);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
