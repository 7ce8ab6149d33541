package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the platform's session: text values kept across the pages of the current user. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, String> values = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void clear() {
        values.clear();
    }
}
