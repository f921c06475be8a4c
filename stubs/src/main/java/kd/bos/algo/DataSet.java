package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host platform's data set: rows of the fields its row meta names, read once,
 * front to back, as they are asked for.
 */
public class DataSet implements AutoCloseable {

    private final RowMeta rowMeta;
    private Iterator<Object[]> rows;

    public DataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rowMeta, rows.next());
    }

    /** A second data set over the rows not read yet; this one still reads them too. */
    public DataSet copy() {
        List<Object[]> rest = new ArrayList<>();
        rows.forEachRemaining(rest::add);
        rows = rest.iterator();
        return new DataSet(rest.iterator(), rowMeta);
    }

    @Override
    public void close() {
        rows = Collections.emptyIterator();
    }
}
