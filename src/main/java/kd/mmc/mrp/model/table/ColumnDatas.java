package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 运算数据表一列的值索引：列值 -> 该值所在的行号（升序）
 */
public class ColumnDatas {

    private final Map<Object, List<Integer>> rows = new HashMap<>();

    public ColumnDatas(GridData.Grid datas, int colIdx) {
        int rowIdx = 0;
        for (Object[] row : datas) {
            if (row[colIdx] != null) {
                rows.computeIfAbsent(row[colIdx], k -> new ArrayList<>()).add(rowIdx);
            }
            rowIdx++;
        }
    }

    /** 值所在的行号；没有时为空列表 */
    public List<Integer> get(Object value) {
        List<Integer> lines = rows.get(value);
        return lines == null ? Collections.emptyList() : lines;
    }
}
