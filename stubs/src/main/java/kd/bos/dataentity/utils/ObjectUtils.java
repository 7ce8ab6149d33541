package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/** Stand-in of the platform's object helpers: null, empty text, collection, map or array count as empty. */
public class ObjectUtils {
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.getClass().isArray() && java.lang.reflect.Array.getLength(value) == 0;
    }
}
