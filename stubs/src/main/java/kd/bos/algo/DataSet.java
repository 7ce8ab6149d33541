package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/** Stand-in of the platform's query result set: the rows of a query, held in memory, read one after another. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Row> rows;
    private final Iterator<Row> cursor;

    public DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.cursor = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        return cursor.next();
    }

    /** Nothing to free: the rows are in memory. */
    @Override
    public void close() {
    }
}
