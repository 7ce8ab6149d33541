package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** Stand-in of the platform's group of entry columns under one caption. */
public class EntryFieldGroupAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("columns", EntryAp.columns(items));
        return control;
    }

    @Override
    public void buildRuntime(List<Control> controls) {
        items.forEach(item -> item.buildRuntime(controls));
    }
}
