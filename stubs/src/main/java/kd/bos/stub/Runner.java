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
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.db.DB;
import kd.bos.schedule.executor.AbstractTask;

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
        System.setProperty("log4j2.statusLoggerLevel", "OFF"); // POI logs through Log4j, which has no provider here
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
        DB.reset();
        Scheduler.reset();
        SearchIndex.reset();
        Settings.reset(scenario.getJSONObject("settings"));
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        JSONArray seeds = scenario.getJSONArray("seed");
        if (seeds != null) {
            for (Object seed : seeds) {
                JSONObject data = JSON.parseObject(Files.readString(baseDir.resolve(seed.toString()), StandardCharsets.UTF_8));
                Object sql = data.remove("sql");
                Store.seed(data);
                if (sql != null) {
                    DB.seed((JSONArray) sql);
                }
            }
        }
        Store.takeWritten();
        DB.takeWritten();
        if (scenario.containsKey("call")) {
            JSONObject snapshot = new JSONObject(true);
            snapshot.put("call", scenario.getString("call"));
            FormView.closeAll();
            try {
                snapshot.put("result", toJson(call(scenario.getString("call"), scenario.getJSONArray("args"))));
                snapshot.put("ok", true);
            } catch (Exception e) {
                snapshot.put("error", message(e));
            }
            FormView.getOpenViews().forEach(view -> Forms.describe(view, "view", snapshot));
            snapshot(snapshot);
        }
        if (scenario.containsKey("task")) {
            JSONObject snapshot = task(scenario.getString("task"), scenario.getJSONObject("params"));
            if (scenario.containsKey("saveAs") && snapshot.containsKey("file")) {
                Files.copy(Paths.get(snapshot.getString("file")), baseDir.resolve(scenario.getString("saveAs")), StandardCopyOption.REPLACE_EXISTING);
            }
            snapshot(snapshot);
        }
        if (scenario.containsKey("open")) {
            runForm(scenario);
        }
        if (scenario.containsKey("list")) {
            snapshot(Lists.run(scenario));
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
            JSONObject step = steps.getJSONObject(i);
            if (step.containsKey("upload")) {
                step = new JSONObject(step);
                step.put("file", baseDir.resolve(step.getString("file")).toString());
            }
            try {
                Forms.step(view, step);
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

    /**
     * Runs a background task as the platform would: the snapshot shows the progress it reported,
     * its custom data and the saved file each custom data value leads to.
     */
    private static JSONObject task(String className, JSONObject params) {
        JSONObject snapshot = new JSONObject(true);
        snapshot.put("task", className);
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).getConstructor().newInstance();
            snapshot.put("progress", task.getProgress());
            task.execute(RequestContext.get(), params == null ? new JSONObject() : params);
            snapshot.put("customdata", task.getCustomData());
            for (Object value : task.getCustomData().values()) {
                Path file = value instanceof String ? TempFileCache.pathOf((String) value) : null;
                if (file != null) {
                    snapshot.put("file", file.toString());
                }
            }
            snapshot.put("ok", true);
        } catch (Exception e) {
            snapshot.put("error", message(e));
        }
        return snapshot;
    }

    /** Adds what the store and DB wrote during the step ("stored", "db"), and keeps the snapshot. */
    public void snapshot(JSONObject snapshot) {
        snapshot.put("stored", Store.takeWritten());
        Map<String, List<Object>> db = DB.takeWritten();
        if (!db.isEmpty()) {
            snapshot.put("db", db);
        }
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

    /**
     * An argument: a DynamicObject is written {"entity": number, "value": {...}}, a model {"form": id,
     * "values": {...}} (entries as lists of rows), a page cache {"pageCache": {...}}, a view {"open": formId, ...}
     * (opened as a scenario's form is).
     */
    public static Object toArg(Object raw, Type type) {
        if (type == DynamicObject.class && raw instanceof JSONObject) {
            JSONObject spec = (JSONObject) raw;
            return Store.fromJson(spec.getString("entity"), spec.getJSONObject("value"));
        }
        if (type == IDataModel.class && raw instanceof JSONObject) {
            String form = ((JSONObject) raw).getString("form");
            AbstractFormDataModel model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(form), e -> { });
            model.createNewData(Store.fromJson(form, ((JSONObject) raw).getJSONObject("values")));
            return model;
        }
        if (type == IFormView.class && raw instanceof JSONObject) {
            return Forms.open((JSONObject) raw, null);
        }
        if (type == IPageCache.class && raw instanceof JSONObject) {
            PageCache cache = new PageCache();
            ((JSONObject) raw).getJSONObject("pageCache").forEach((k, v) -> cache.put(k, v == null ? null : v.toString()));
            return cache;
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
