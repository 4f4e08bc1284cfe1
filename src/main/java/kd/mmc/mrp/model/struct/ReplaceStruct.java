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
}
