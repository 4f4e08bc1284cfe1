/*
 * Stores a table's rows in an ArrayList-backed grid; the Grid interface is met by ArrayList's own
 * methods.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 运算数据表的行数据：每行一个按列序排列的 Object[]，保存在内存中
 */
public class GridData {

    /** 数据网格 */
    public interface Grid extends Iterable<Object[]> {

        int size();

        boolean isEmpty();

        /** 行数组本身 */
        Object[] get(int idx);

        @Override
        Iterator<Object[]> iterator();
    }

    private static class MemoryGrid extends ArrayList<Object[]> implements Grid {

        private static final long serialVersionUID = 1L;
    }

    private final MemoryGrid datas = new MemoryGrid();

    public Grid getDatas() {
        // Returns the live grid, not a copy.
        return datas;
    }

    /** 追加一行，返回行号 */
    public int addRow(Object[] row) {
        // The array itself is stored, so later edits to it show in the table; the returned index
        // stays valid until clear.
        datas.add(row);
        return datas.size() - 1;
    }

    public Object[] getRow(int rowIdx) {
        return datas.get(rowIdx);
    }

    public void clear() {
        datas.clear();
    }
}
