/*
 * Builds, once at construction, an index from each value of one column to its row numbers; rows
 * appended to the table later are not reflected.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * 数据表一列的索引：列值（空值在最前）-> 该值所在的行号（升序）
 */
public class ColumnDatas {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private final TreeMap<Comparable<?>, List<Integer>> rows = new TreeMap<>(Comparator.nullsFirst((Comparator) Comparator.naturalOrder()));

    public ColumnDatas(GridData src, int colIdx) {
        int i = 0;
        for (Object[] row : src.getDatas()) {
            // Example: column values 5, null, 3, 5 give {null: [1], 3: [2], 5: [0, 3]}.
            rows.computeIfAbsent((Comparable<?>) row[colIdx], k -> new ArrayList<>()).add(i++);
        }
    }

    /** 值所在的行号，没有时为空列表 */
    public List<Integer> get(Object value) {
        List<Integer> idxs = rows.get(value);
        // The empty list is immutable, while a found list is the index's own list.
        return idxs == null ? Collections.emptyList() : idxs;
    }

    public Iterator<Comparable<?>> ascendingIterator() {
        return rows.keySet().iterator();
    }

    public Iterator<Comparable<?>> descendingIterator() {
        return rows.descendingKeySet().iterator();
    }
}
