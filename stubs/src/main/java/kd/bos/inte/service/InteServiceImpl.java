package kd.bos.inte.service;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.stub.Settings;

/** Stand-in of the platform's language service: enabled languages from the setting "enabledLangs" (zh_CN alone when unset). */
public class InteServiceImpl {
    /** The languages, e.g. ["zh_CN", "en_US"], each named in Chinese by Java's locale data. */
    public List<EnabledLang> getEnabledLang() {
        Object setting = Settings.get("enabledLangs");
        List<?> numbers = setting instanceof List ? (List<?>) setting : List.of(LocaleString.DEFAULT_LANG);
        return numbers.stream().map(Object::toString).map(number -> new EnabledLang(number,
                Locale.forLanguageTag(number.replace('_', '-')).getDisplayName(Locale.SIMPLIFIED_CHINESE))).collect(Collectors.toList());
    }
}
