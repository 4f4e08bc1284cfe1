/*
 * Gathers the distinct, non-zero flexible property ids seen in a run's BOM structure, require and
 * supply tables into one set; each load adds to the set, so calling both methods merges their ids.
 */
package kd.mmc.mrp.model.table.res;

import java.util.HashSet;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;

/**
 * 弹性域（物料辅助属性）数据：运算中出现的辅助属性值
 */
public class FlexDataTable {

    private final IMRPEnvProvider ctx;
    private final Set<Long> flexIds = new HashSet<>();

    public FlexDataTable(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** 加载BOM父项与子项的辅助属性 */
    public void loadFlexDatasByBOM() {
        BOMStructDataTable bom = ctx.bomDatas();
        int parentIdx = bom.getColIdx().get(BOMField.MATERIALFLEXPROPS.getName());
        int childIdx = bom.getColIdx().get(BOMField.ENTRYMATERIALFLEXPROP.getName());
        for (Object[] row : bom.getSrcDatas().getDatas()) {
            for (Object flex : new Object[] { row[parentIdx], row[childIdx] }) {
                // The cast assumes BOM cells hold Long; null and 0 are skipped as meaning no
                // property.
                if (flex != null && (Long) flex != 0L) {
                    flexIds.add((Long) flex);
                }
            }
        }
    }

    /** 加载需求、供给数据表中出现的辅助属性 */
    public void loadFlexValues() {
        for (AbstractResModelDataTable table : new AbstractResModelDataTable[] { ctx.requireDatas(), ctx.supplyDatas() }) {
            // The RequireField name "ENTRYENTITY.MATERIALFLEXPROPS" equals SupplyField's, so one
            // lookup serves both tables; a table lacking the column would throw on unboxing below.
            Integer idx = table.getColIdx().get(RequireField.MATERIALFLEXPROPS.getName());
            for (Object[] row : table.getSrcDatas().getDatas()) {
                // Going through Number accepts any numeric cell type, e.g. an Integer 7 is stored
                // as 7L.
                if (row[idx] != null && ((Number) row[idx]).longValue() != 0L) {
                    flexIds.add(((Number) row[idx]).longValue());
                }
            }
        }
    }
}
