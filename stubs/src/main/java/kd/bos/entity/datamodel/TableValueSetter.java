package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the platform's batch of entry rows: field names and one value list per row. */
public class TableValueSetter {
    private final String[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public String[] getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public int getCount() {
        return rows.size();
    }
}
