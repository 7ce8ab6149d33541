package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.container.Container;

/** Stand-in of the platform's grid: the entry it shows, column properties, and its state. */
public class AbstractGrid extends Container {
    private String entryKey;

    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setColumnProperty(String column, String property, Object value) {
        record(column + "." + property, value);
    }

    /** The grid's client state: paging and selection. */
    public static class GridState {
        private final Map<String, Object> state = new HashMap<>();

        public Map<String, Object> getState() {
            return state;
        }
    }
}
