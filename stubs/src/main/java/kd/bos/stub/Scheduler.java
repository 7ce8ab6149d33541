package kd.bos.stub;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in of the platform's scheduler: jobs (a task class and its params), each with one plan that
 * runs it once at its time. The runner's "runDuePlans" step runs the plans that are due.
 */
public final class Scheduler {
    private static final Map<String, JSONObject> JOBS = new LinkedHashMap<>();

    private Scheduler() {
    }

    /** What a job runs: a class with a public no-argument constructor. */
    public interface Task {
        void execute(Map<String, Object> params);
    }

    public static synchronized void reset() {
        JOBS.clear();
    }

    /** Keeps the job, replacing one of the same number, with its plan to run once at the time. */
    public static synchronized void schedule(String job, Class<? extends Task> task, Map<String, Object> params, Date time) {
        JSONObject plan = new JSONObject(true);
        plan.put("job", job);
        plan.put("task", task.getName());
        plan.put("params", new JSONObject(new LinkedHashMap<>(params)));
        plan.put("runAt", time);
        plan.put("status", "planned");
        JOBS.put(job, plan);
    }

    /** Deletes the job and its plan; false when there is none. */
    public static synchronized boolean delete(String job) {
        return JOBS.remove(job) != null;
    }

    /** Runs, in time order, the plans not yet run whose time is not after the given one. */
    public static void runDue(Date time) {
        List<JSONObject> due;
        synchronized (Scheduler.class) {
            due = JOBS.values().stream().filter(p -> "planned".equals(p.get("status")) && !((Date) p.get("runAt")).after(time))
                    .sorted(Comparator.comparing(p -> (Date) p.get("runAt"))).collect(Collectors.toList());
        }
        for (JSONObject plan : due) {
            plan.put("status", "done");
            try {
                Task task = (Task) Class.forName(plan.getString("task")).getDeclaredConstructor().newInstance();
                task.execute(plan.getJSONObject("params"));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("task " + plan.getString("task") + " cannot be made", e);
            }
        }
    }

    /** The jobs with their plans, for the runner's snapshot. */
    public static synchronized List<JSONObject> plans() {
        return JOBS.values().stream().map(p -> new JSONObject(new LinkedHashMap<>(p))).collect(Collectors.toList());
    }
}
