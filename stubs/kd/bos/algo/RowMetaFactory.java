// Stand-in for the Kingdee Cosmic platform (kd.bos): makes the field names and types of a DataSet.
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        return new RowMeta(fieldNames, dataTypes);
    }
}
