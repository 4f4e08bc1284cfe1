// Stand-in for the Kingdee Cosmic platform (kd.bos): builds a DataSet row by row.
package kd.bos.algo;

public interface DataSetBuilder {

    /** One row: the values in field order, converted to the field types. */
    DataSetBuilder append(Object... values);

    DataSet build();
}
