// Stand-in for the Kingdee Cosmic platform (kd.bos): a set of rows held in memory; it is its own iterator, and its operations run in the in-memory H2 database.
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

    /** The same rows, read independently of this one. */
    DataSet copy();

    /** The rows for which the expression is true. */
    DataSet where(String expr);

    DataSet filter(String expr);

    /** A comma list of "expr", "expr alias" or "expr as alias". */
    DataSet select(String exprs);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet updateField(String field, String expr);

    DataSet removeFields(String... fields);

    /** These rows, then the others' rows, by field position. */
    DataSet union(DataSet... others);

    GroupbyDataSet groupBy(String... fields);

    JoinDataSet leftJoin(DataSet right);
}
