/*
 * Base for run data tables: columns are declared through the protected addColumn, which fixes each
 * column's position and value type, and rows are then coerced to those types and kept in the
 * in-memory GridData. Positions are shared by newRow, the colIdx map given to row views and
 * ColumnDatas indexes, so all columns must exist before rows are added.
 */
package kd.mmc.mrp.model.table.res;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;

/**
 * 运算数据表：列名 -> 列序，列的值类型，内存中的行数据
 */
public abstract class AbstractResModelDataTable {

    protected final Map<String, Integer> colIdx = new LinkedHashMap<>();
    protected final List<Class<?>> colTypes = new ArrayList<>();
    protected final GridData srcDatas = new GridData();

    /** 增加一列；类型为空的列按原值保存 */
    protected void addColumn(String col, Class<?> type) {
        if (!colIdx.containsKey(col)) {
            // A column's index is the count of columns before it; a repeated name is ignored,
            // keeping its first type.
            colIdx.put(col, colTypes.size());
            colTypes.add(type);
        }
    }

    public Map<String, Integer> getColIdx() {
        return colIdx;
    }

    public GridData getSrcDatas() {
        return srcDatas;
    }

    public Integer size() {
        return srcDatas.getDatas().size();
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String col, int rowIdx) {
        // An unknown column name throws NullPointerException on unboxing.
        return (T) srcDatas.getRow(rowIdx)[colIdx.get(col)];
    }

    public Class<?> getColType(int idx) {
        return colTypes.get(idx);
    }

    public Object[] newRow() {
        return new Object[colIdx.size()];
    }

    /** 追加一行，各值转换为列的类型，返回行号 */
    public int addRow(Object[] row) {
        // Converts in place only up to the shorter of the row and the column list; extra cells in
        // a longer row are stored unconverted.
        for (int i = 0; i < row.length && i < colTypes.size(); i++) {
            row[i] = convert(colTypes.get(i), row[i]);
        }
        return srcDatas.addRow(row);
    }

    public void clear() {
        srcDatas.clear();
    }

    /** 值转换为列的类型：日期为毫秒数，数量为 BigDecimal */
    public static Object convert(Class<?> type, Object v) {
        if (v == null || type == null || type.isInstance(v)) {
            return v;
        }
        if (type == Long.class) {
            if (v instanceof Date) {
                return ((Date) v).getTime();
            }
            // Text goes through BigDecimal, so "12.7" becomes 12 (fraction dropped) and "1e3"
            // becomes 1000.
            return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue();
        }
        if (type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString()).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(v.toString());
        }
        if (type == Boolean.class) {
            // Numbers are true when non-zero; text is true only for "1" or "true" in any case.
            return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        return v.toString();
    }

    public void updateValue(String col, int rowIdx, Object value) {
        // Stores the value without convert, so the caller must pass the column's type.
        srcDatas.getRow(rowIdx)[colIdx.get(col)] = value;
    }

    /** 一列的索引：值 -> 行号 */
    public ColumnDatas getCol(String col) {
        // Builds a fresh index on every call, scanning all rows.
        return new ColumnDatas(srcDatas, colIdx.get(col));
    }
}
