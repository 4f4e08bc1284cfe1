// Stand-in for the Kingdee Cosmic platform (kd.bos): one row of a DataSet read from the in-memory H2 database.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    /** Index into the select list; an empty value gives 0L. */
    Long getLong(int index);
}
