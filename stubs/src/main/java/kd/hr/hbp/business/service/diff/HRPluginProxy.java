package kd.hr.hbp.business.service.diff;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Settings;

/**
 * Stand-in of the HR base layer's extension proxy. The extensions of an extension point are the
 * classes the setting "extensions" names under the point's name. callReplace calls them, or with none
 * the interface's own default methods; callAfter calls the default plug-in, then them.
 */
public class HRPluginProxy<T> {
    private final Object defaultPlugin;
    private final Class<T> type;
    private final String point;

    public HRPluginProxy(Object defaultPlugin, Class<T> type, String point, Object filter) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.point = point;
    }

    /** Calls the default plug-in (when it is of the interface), then each extension. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (type.isInstance(defaultPlugin)) {
            results.add(call.apply(type.cast(defaultPlugin)));
        }
        for (T extension : extensions()) {
            results.add(call.apply(extension));
        }
        return results;
    }

    /** Calls every extension in turn and returns the last one's result. */
    public <R> R callReplace(Function<T, R> call) {
        R result = null;
        for (T plugin : plugins()) {
            result = call.apply(plugin);
        }
        return result;
    }

    private List<T> plugins() {
        List<T> plugins = extensions();
        if (plugins.isEmpty()) {
            plugins.add(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (proxy, method, args) -> InvocationHandler.invokeDefault(proxy, method, args))));
        }
        return plugins;
    }

    private List<T> extensions() {
        List<T> plugins = new ArrayList<>();
        Object extensions = Settings.get("extensions");
        Object names = extensions instanceof Map ? ((Map<?, ?>) extensions).get(point) : null;
        try {
            for (Object name : names instanceof List ? (List<?>) names : List.of()) {
                plugins.add(type.cast(Class.forName(name.toString()).getConstructor().newInstance()));
            }
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("扩展插件无法加载：" + e.getMessage());
        }
        return plugins;
    }
}
