package kd.bos.dataentity.entity;

import java.util.HashMap;

/** Stand-in of the platform's multi-language text: one value per language, zh_CN by default. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(DEFAULT_LANG, value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        // Reads zh_CN, not the current language as the platform's LocaleString does.
        String value = get(DEFAULT_LANG);
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
