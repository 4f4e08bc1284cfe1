package kd.mmc.mrp.model.table;

import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;

/**
 * 需求数据表的一行
 */
public class RequireRowData extends RowData {

    public RequireRowData(GridData src, int rowIdx, Map<String, Integer> colIdx, Object[] data) {
        super(src, colIdx, data, rowIdx, ResType.REQUIRE);
    }
}
