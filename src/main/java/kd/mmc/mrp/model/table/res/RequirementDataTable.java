/*
 * Holds requirement rows in a table whose columns are, in order, the standard requirement fields,
 * the model number column, then any extra columns the caller names (added with no type). Rows are
 * appended from other row objects' arrays and read back as wrappers over the stored row arrays.
 */
package kd.mmc.mrp.model.table.res;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

/**
 * 需求数据表：标准需求字段、数据来源编码，以及启用的数据源映射的其他字段
 */
public class RequirementDataTable extends AbstractResModelDataTable {

    public RequirementDataTable(Collection<String> extraCols) {
        for (DefaultField.RequireField f : DefaultField.RequireField.values()) {
            addColumn(f.getName(), f.getType());
        }
        addColumn(DefaultField.CommonField.__MODEL_NUMBER__.getName(), DefaultField.CommonField.__MODEL_NUMBER__.getType());
        extraCols.forEach(c -> addColumn(c, null));
    }

    /** 行号处的行（直接读写表中的行） */
    public RequireRowData fetchRow(int rowIdx) {
        return new RequireRowData(srcDatas, rowIdx, colIdx, srcDatas.getRow(rowIdx));
    }

    /** 以这些行（的行数组）为表的行 */
    public void fill(RowData[] rows) {
        for (RowData row : rows) {
            srcDatas.addRow(row.getData());
        }
    }

    /**
     * Wraps each index in list order, so the result lines up one to one with rowIdxs, duplicates
     * included.
     */
    public List<RequireRowData> fetchRow(List<Integer> rowIdxs) {
        List<RequireRowData> rows = new ArrayList<>(rowIdxs.size());
        rowIdxs.forEach(i -> rows.add(fetchRow(i)));
        return rows;
    }
}
