/*
 * Describes one replacement plan in one of two shapes: a list of material ids, or a main material
 * with its ordered substitutes. Each constructor fills only its own shape, so the getters of the
 * other shape return null and callers must know which form they hold.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.List;

/**
 * 替代结构：同一替代方案的物料，按替代优先级排列，主料为优先级最小的物料
 */
public class ReplaceStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String replacePlan;
    private final List<String> materials;

    public ReplaceStruct(String replacePlan, List<String> materials) {
        this.replacePlan = replacePlan;
        this.materials = materials;
    }

    public List<String> getMaterials() {
        return materials;
    }

    private ReplaceMaterialStruct mainReplaceM;
    private List<ReplaceMaterialStruct> replaceMs;

    /** 主料与替代料（按替代优先级）的替代结构 */
    public ReplaceStruct(String replacePlan, ReplaceMaterialStruct mainReplaceM, List<ReplaceMaterialStruct> replaceMs) {
        // Chains to the list constructor with null, so getMaterials returns null for this shape.
        this(replacePlan, null);
        this.mainReplaceM = mainReplaceM;
        this.replaceMs = replaceMs;
    }

    public ReplaceMaterialStruct getMainReplaceM() {
        return mainReplaceM;
    }

    public List<ReplaceMaterialStruct> getReplaceMs() {
        return replaceMs;
    }

    /** 替代策略：BOM数据中没有，为空（按混合替代计算） */
    public String getReplaceStra() {
        // Always null, as is getReplaceMethod, for both shapes.
        return null;
    }

    /** 替代方式：BOM数据中没有，为空 */
    public String getReplaceMethod() {
        return null;
    }
}
