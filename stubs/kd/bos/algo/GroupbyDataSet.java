// Stand-in for the Kingdee Cosmic platform (kd.bos): a DataSet being grouped; finish() gives the group fields, then the aggregates.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet max(String field);

    GroupbyDataSet sum(String field);

    GroupbyDataSet min(String expr, String alias);

    /** The group fields, then each aggregate under its field name (or alias); with no aggregate, the distinct groups. */
    DataSet finish();
}
