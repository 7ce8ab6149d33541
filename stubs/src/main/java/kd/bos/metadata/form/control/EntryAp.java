package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

/** Stand-in of the platform's entry grid design: its columns (fields and field groups). */
public class EntryAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();
    private boolean showSeq;

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public List<ControlAp> getItems() {
        return items;
    }

    /** The grid's client metadata, its columns under "columns". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("showSeq", showSeq);
        control.put("columns", columns(items));
        return control;
    }

    static List<Map<String, Object>> columns(List<ControlAp> items) {
        List<Map<String, Object>> columns = new ArrayList<>();
        items.forEach(item -> columns.add(item.createControl()));
        return columns;
    }

    /** A grid whose items are the field editors of the columns. */
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        buildRuntime(grid.getItems());
        return grid;
    }

    @Override
    public void buildRuntime(List<Control> controls) {
        items.forEach(item -> item.buildRuntime(controls));
    }
}
