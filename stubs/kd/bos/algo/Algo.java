// Stand-in for the Kingdee Cosmic platform (kd.bos): the entry point of the DataSet engine.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

public abstract class Algo {

    public static Algo create(String algoKey) {
        return new Algo() { };
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> rows = new ArrayList<>();
        DataType[] types = rowMeta.getDataTypes();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object... values) {
                Object[] row = new Object[types.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = values[i] == null || types[i] == null ? values[i] : DataType.convertValue(types[i], values[i]);
                }
                rows.add(row);
                return this;
            }

            @Override
            public DataSet build() {
                return new MemDataSet(rowMeta, new ArrayList<>(rows));
            }
        };
    }

    /** Closes every DataSet this thread made and has not closed. */
    public static void closeAllDataSet() {
        MemDataSet.closeAll();
    }

    /** The stand-in caches no DataSet: nothing to remove. */
    public static void removeCacheDataSet(String cacheId) {
    }
}
