// Stand-in for the Kingdee Cosmic platform (kd.bos): the field names (and types, where known) of a DataSet.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final String[] fieldNames;
    private final DataType[] dataTypes;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(String[] fieldNames) {
        this(fieldNames, new DataType[fieldNames.length]);
    }

    /** A null type is unknown: taken from the values where needed. */
    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this.fieldNames = fieldNames.clone();
        this.dataTypes = dataTypes.clone();
        for (int i = fieldNames.length - 1; i >= 0; i--) {
            indexes.put(fieldNames[i].toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public DataType[] getDataTypes() {
        return dataTypes.clone();
    }

    /** Case-insensitive; -1 for a missing field unless throwIfMissing. */
    public int getFieldIndex(String field, boolean throwIfMissing) {
        Integer index = indexes.get(field.toLowerCase(Locale.ROOT));
        if (index == null && throwIfMissing) {
            throw new IllegalArgumentException("No field " + field + " in " + String.join(",", fieldNames));
        }
        return index == null ? -1 : index;
    }
}
