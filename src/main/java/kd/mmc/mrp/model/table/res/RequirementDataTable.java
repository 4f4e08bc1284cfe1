package kd.mmc.mrp.model.table.res;

import java.util.Collection;

import kd.mmc.mrp.model.enums.DefaultField;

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
}
