/*
 * Views one row by holding the row array and the table's column map, so reads and writes go
 * straight to the table's storage. getBigDecimal and getLong turn null into zero; the other
 * getters return null.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;

/**
 * 运算数据表的一行：直接读写表中的行数组
 */
public class RowData {

    protected final GridData src;
    protected final Map<String, Integer> colIdx;
    protected final Object[] data;
    protected final int rowIdx;
    protected final ResType type;

    public RowData(GridData src, Map<String, Integer> colIdx, Object[] data, int rowIdx, ResType type) {
        this.src = src;
        this.colIdx = colIdx;
        this.data = data;
        this.rowIdx = rowIdx;
        this.type = type;
    }

    /** 列的值；没有该列时为空 */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String col) {
        Integer idx = colIdx.get(col);
        // An unknown column gives null, indistinguishable from an empty cell.
        return idx == null ? null : (T) data[idx];
    }

    public void update(String col, Object value) {
        // An unknown column makes colIdx.get return null, and unboxing it throws
        // NullPointerException.
        data[colIdx.get(col)] = value;
    }

    public BigDecimal getBigDecimal(String col) {
        Object v = getValue(col);
        // Converts through toString, so a Double 0.1 becomes exactly 0.1 rather than its binary
        // expansion.
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public Long getLong(String col) {
        Object v = getValue(col);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public String getString(String col) {
        Object v = getValue(col);
        return v == null ? null : v.toString();
    }

    public Integer getRowIdx() {
        return rowIdx;
    }

    public Double getDouble(String col) {
        Object v = getValue(col);
        return v == null ? null : ((Number) v).doubleValue();
    }

    /** 行数组本身 */
    public Object[] getData() {
        return data;
    }

    public Boolean getBoolean(String col) {
        Object v = getValue(col);
        // Non-Boolean values are true only for "1" or "true" in any case; e.g. Integer 2 gives
        // false, unlike convert in the table class, which treats any non-zero number as true.
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }
}
