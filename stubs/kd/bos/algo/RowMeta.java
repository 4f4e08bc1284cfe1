// Stand-in for the Kingdee Cosmic platform (kd.bos): the field names of a DataSet read from the in-memory H2 database.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final String[] fieldNames;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
        for (int i = fieldNames.length - 1; i >= 0; i--) {
            indexes.put(fieldNames[i].toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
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
