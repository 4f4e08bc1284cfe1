// Stand-in for the Kingdee Cosmic platform (kd.bos): a query result read from the in-memory H2 database; it is its own iterator.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    boolean hasNext();

    @Override
    Row next();

    /** Returns this DataSet: for-each and hasNext()/next() read the same rows. */
    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    RowMeta getRowMeta();

    GroupbyDataSet groupBy(String... fields);
}
