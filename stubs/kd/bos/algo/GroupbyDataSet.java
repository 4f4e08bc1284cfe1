// Stand-in for the Kingdee Cosmic platform (kd.bos): a DataSet being grouped.
package kd.bos.algo;

public interface GroupbyDataSet {

    /** With no aggregate, the distinct groups of the group fields. */
    DataSet finish();
}
