package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/** Stand-in of the platform's query result set: the rows of a query, held in memory. */
public class DataSet implements Iterable<Row> {
    private final RowMeta rowMeta;
    private final List<Row> rows;

    public DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** Nothing to free: the rows are in memory. */
    public void close() {
    }
}
