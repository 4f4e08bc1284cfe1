// Stand-in for Kingdee's supply chain planning module (kd.mpscmm.msplan): one entry of an inventory level: its row,
// its dimension values by dimension entity (bos_org, ...) and its materials.
package kd.mpscmm.msplan.business.inventory;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class InvLevelEntry {

    private final DynamicObject entry;
    private final Map<String, Object> dimensions;
    private final Set<Object> materials;

    public InvLevelEntry(DynamicObject entry, Map<String, Object> dimensions, Set<Object> materials) {
        this.entry = entry;
        this.dimensions = dimensions;
        this.materials = materials;
    }

    public boolean isExistDimension(String dimEntity) {
        return dimensions.containsKey(dimEntity);
    }

    public Object getDimensionValue(String dimEntity) {
        return dimensions.get(dimEntity);
    }

    public DynamicObject getEntry() {
        return entry;
    }

    Set<Object> getMaterials() {
        return materials;
    }
}
