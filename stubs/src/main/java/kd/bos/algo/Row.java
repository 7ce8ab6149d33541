package kd.bos.algo;

/** Stand-in of the platform's query result row: the values by column index (from 0). */
public class Row {
    private final Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }
}
