package kd.bos.stub;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/**
 * The runner: does the platform's part in starting the plug-ins. It reads a scenario (seed data,
 * the current user, settings, and what to start), runs it and prints one JSON snapshot per step.
 */
public class Runner {
    private final Path baseDir;
    private final List<JSONObject> snapshots = new ArrayList<>();

    public Runner(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args[0]).toAbsolutePath();
        JSONObject scenario = JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8), Feature.OrderedField);
        new Runner(file.getParent()).run(scenario).forEach(s -> System.out.println(print(s)));
    }

    public static String print(Object snapshot) {
        return JSON.toJSONString(snapshot, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Runs the scenario and returns its snapshots. */
    public List<JSONObject> run(JSONObject scenario) throws IOException {
        Store.reset();
        Scheduler.reset();
        SearchIndex.reset();
        Settings.reset(scenario.getJSONObject("settings"));
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        JSONArray seeds = scenario.getJSONArray("seed");
        if (seeds != null) {
            for (Object seed : seeds) {
                Store.seed(JSON.parseObject(Files.readString(baseDir.resolve(seed.toString()), StandardCharsets.UTF_8)));
            }
        }
        Store.takeWritten();
        if (scenario.containsKey("call")) {
            JSONObject snapshot = new JSONObject(true);
            snapshot.put("call", scenario.getString("call"));
            try {
                snapshot.put("result", toJson(call(scenario.getString("call"), scenario.getJSONArray("args"))));
                snapshot.put("ok", true);
            } catch (Exception e) {
                snapshot.put("error", message(e));
            }
            snapshot(snapshot);
        }
        if (scenario.containsKey("open")) {
            runForm(scenario);
        }
        return snapshots;
    }

    private void runForm(JSONObject scenario) {
        FormView.closeAll();
        SessionManager.getCurrent().clear();
        FormView parent = scenario.containsKey("parent") ? Forms.open(scenario.getJSONObject("parent"), null) : null;
        FormView view;
        JSONObject snapshot = new JSONObject(true);
        snapshot.put("step", "open");
        try {
            view = Forms.open(scenario, parent);
        } catch (RuntimeException e) {
            snapshot.put("exception", message(e));
            snapshot(snapshot);
            return;
        }
        formSnapshot(snapshot, view, parent);
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            snapshot = new JSONObject(true);
            snapshot.put("step", steps.get(i));
            try {
                Forms.step(view, steps.getJSONObject(i));
            } catch (RuntimeException e) {
                snapshot.put("exception", message(e));
            }
            formSnapshot(snapshot, view, parent);
        }
    }

    private void formSnapshot(JSONObject snapshot, FormView view, FormView parent) {
        Forms.describe(view, "view", snapshot);
        if (parent != null) {
            Forms.describe(parent, "parent", snapshot);
        }
        snapshot(snapshot);
    }

    /** Adds what the store and DB wrote during the step, and keeps the snapshot. */
    public void snapshot(JSONObject snapshot) {
        snapshot.put("stored", Store.takeWritten());
        if (!Scheduler.plans().isEmpty()) {
            snapshot.put("plans", Scheduler.plans());
        }
        if (!SearchIndex.counts().isEmpty()) {
            snapshot.put("index", SearchIndex.counts());
        }
        snapshots.add(snapshot);
    }

    public static String message(Throwable e) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        return cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }

    /** A public static call "pkg.Class.method" with the args converted to the parameter types. */
    public static Object call(String target, JSONArray args) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> clazz = Class.forName(target.substring(0, dot));
        int count = args == null ? 0 : args.size();
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == count) {
                Object[] values = new Object[count];
                Type[] types = method.getGenericParameterTypes();
                for (int i = 0; i < count; i++) {
                    values[i] = toArg(args.get(i), types[i]);
                }
                return method.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(target + " with " + count + " args");
    }

    /** An argument: a DynamicObject is written {"entity": number, "value": {...}}. */
    public static Object toArg(Object raw, Type type) {
        if (type == DynamicObject.class && raw instanceof JSONObject) {
            JSONObject spec = (JSONObject) raw;
            return Store.fromJson(spec.getString("entity"), spec.getJSONObject("value"));
        }
        return raw == null ? null : TypeUtils.cast(raw, type, ParserConfig.getGlobalInstance());
    }

    /** A value as the snapshot shows it. */
    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            return Store.toJson((DynamicObject) value);
        }
        return value;
    }
}
