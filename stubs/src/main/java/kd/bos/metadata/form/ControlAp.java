package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** Stand-in of the platform's control design: id, key, caption and visibility; the client metadata and runtime controls it makes. */
public abstract class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private boolean invisible;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** What the client gets: key, caption and, when hidden, "visible": false. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("caption", name == null ? null : name.getLocaleValue());
        if (invisible) {
            control.put("visible", false);
        }
        return control;
    }

    /** Adds the runtime controls of this design. */
    public abstract void buildRuntime(List<Control> controls);
}
