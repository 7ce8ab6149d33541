package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in of the platform's background task base: the platform runs {@link #execute} and shows
 * the progress the task reports; the caller reads the task's custom data.
 */
public abstract class AbstractTask {
    private final List<String> progress = new ArrayList<>();
    private final Map<String, Object> customData = new LinkedHashMap<>();

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc) {
        progress.add(percent + "% " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    /** The progress steps reported so far, e.g. "40% 解析中". */
    public List<String> getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
