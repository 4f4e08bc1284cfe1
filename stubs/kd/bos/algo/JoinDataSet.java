// Stand-in for the Kingdee Cosmic platform (kd.bos): a left outer join of two DataSets being set up.
package kd.bos.algo;

public interface JoinDataSet {

    /** One more pair of key fields; the pairs are ANDed. */
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    /** Every left row with each matching right row, or with nulls for the right fields where nothing matches. */
    DataSet finish();
}
