package kd.bos.algo;

import java.util.Iterator;

/**
 * Stand-in for the host platform's data set engine: it makes in-memory data sets from rows. The
 * key names the work for the platform's own bookkeeping and changes nothing here.
 */
public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** A data set that reads the rows from the iterator as it is read, each row's values in the fields' order. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rows, rowMeta);
    }
}
