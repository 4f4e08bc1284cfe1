/*
 * Ties one material of a replacement plan to its require row and priority, plus the attached
 * materials that are replaced together with it.
 */
package kd.mmc.mrp.model.struct;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 替代方案中的一个物料：它的需求行、替代优先级，以及与它一起替代的附属物料（物料 -> 需求行）
 */
public class ReplaceMaterialStruct {

    private final RequireRowData requireRowData;
    private final Object material;
    private final Object priority;
    /**
     * LinkedHashMap keeps attached materials in insertion order; putting the same material twice
     * keeps its first position but replaces the row.
     */
    private final Map<Object, RequireRowData> repMaterials = new LinkedHashMap<>();

    public ReplaceMaterialStruct(RequireRowData requireRowData, Object material, Object priority) {
        this.requireRowData = requireRowData;
        this.material = material;
        this.priority = priority;
    }

    public RequireRowData getRequireRowData() {
        return requireRowData;
    }

    /**
     * Returns the live map, so callers add attached materials through it.
     */
    public Map<Object, RequireRowData> getRepMaterials() {
        return repMaterials;
    }

    public Object getPriority() {
        return priority;
    }

    public Object getMaterial() {
        return material;
    }
}
