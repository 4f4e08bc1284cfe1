package kd.mmc.mrp.model.table.res;

import java.util.Collection;

import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.RowData;

/**
 * 供给数据表：标准供给字段、数据来源编码，以及启用的数据源映射的其他字段
 */
public class SupplymentDataTable extends AbstractResModelDataTable {

    public SupplymentDataTable(Collection<String> extraCols) {
        for (DefaultField.SupplyField f : DefaultField.SupplyField.values()) {
            addColumn(f.getName(), f.getType());
        }
        addColumn(DefaultField.CommonField.__MODEL_NUMBER__.getName(), DefaultField.CommonField.__MODEL_NUMBER__.getType());
        extraCols.forEach(c -> addColumn(c, null));
    }

    /** 行号处的行（直接读写表中的行） */
    public RowData fetchRow(int rowIdx) {
        return new RowData(srcDatas, colIdx, srcDatas.getRow(rowIdx), rowIdx, ResType.SUPPLY);
    }
}
