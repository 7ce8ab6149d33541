package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.stub.Settings;

/**
 * Stand-in of the HR base layer's extension-point proxy. The extensions of a point are the classes
 * the scenario names in setting "extensions": {point name: [class names]}.
 */
public class HRPluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> type;
    private final String point;

    public HRPluginProxy(T defaultPlugin, Class<T> type, String point, Object filter) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.point = point;
    }

    /** Calls the default plug-in (the interface's default methods unless it overrides them), then each extension. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        for (T extension : extensions()) {
            results.add(call.apply(extension));
        }
        return results;
    }

    private List<T> extensions() {
        List<T> found = new ArrayList<>();
        Object names = Settings.get("extensions") instanceof Map ? ((Map<?, ?>) Settings.get("extensions")).get(point) : null;
        for (Object name : names instanceof List ? (List<?>) names : List.of()) {
            try {
                found.add(type.cast(Class.forName(name.toString()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension " + name + " cannot be made", e);
            }
        }
        return found;
    }
}
