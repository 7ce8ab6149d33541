package kd.bos.algo;

/** Stand-in of the platform's data set row: the values of one result row by column index (from 0). */
public class Row {
    private final Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }
}
