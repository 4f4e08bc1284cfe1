/*
 * Require-table row view that adds typed getters and a lazily created list of supplies occupied
 * during balancing.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;

/**
 * 需求数据表的一行
 */
public class RequireRowData extends RowData {

    public RequireRowData(GridData src, int rowIdx, Map<String, Integer> colIdx, Object[] data) {
        // The parent takes colIdx before rowIdx, the reverse of this constructor's order.
        super(src, colIdx, data, rowIdx, ResType.REQUIRE);
    }

    private List<RowData> occupys;

    /** 平衡中本需求占用的供给；未占用时为空 */
    public Object getOccupys() {
        return occupys;
    }

    public void addOccupy(RowData supply) {
        // Created on first add, so getOccupys stays null until a supply is occupied.
        if (occupys == null) {
            occupys = new ArrayList<>();
        }
        occupys.add(supply);
    }

    public Object get(String col) {
        return getValue(col);
    }

    public Integer getInteger(String col) {
        Object v = getValue(col);
        // Any non-Number value throws ClassCastException; e.g. 2.7 gives 2.
        return v == null ? null : ((Number) v).intValue();
    }
}
