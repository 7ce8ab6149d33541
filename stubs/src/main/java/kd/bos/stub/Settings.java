package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

/** The switches a scenario's "settings" part sets, read by the stand-ins (e.g. enableValidateTime). */
public final class Settings {
    private static final Map<String, Object> VALUES = new HashMap<>();

    private Settings() {
    }

    public static void reset(Map<String, Object> values) {
        VALUES.clear();
        if (values != null) {
            VALUES.putAll(values);
        }
    }

    public static Object get(String key) {
        return VALUES.get(key);
    }

    public static boolean isOn(String key) {
        Object value = VALUES.get(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
