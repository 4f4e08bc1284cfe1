// Stand-in for Kingdee's supply chain planning module (kd.mpscmm.msplan): an inventory level (库存层级), its base
// entries and the materials of each.
package kd.mpscmm.msplan.business.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InvLevel {

    private final List<InvLevelEntry> baseEntries;

    public InvLevel(List<InvLevelEntry> baseEntries) {
        this.baseEntries = new ArrayList<>(baseEntries);
    }

    public List<InvLevelEntry> getAllBaseEntry() {
        return baseEntries;
    }

    public Set<Object> getEntryMaterials(InvLevelEntry entry) {
        return entry.getMaterials();
    }

    /** The materials of all base entries. */
    public Collection<Object> getAllMaterials() {
        Set<Object> materials = new LinkedHashSet<>();
        baseEntries.forEach(e -> materials.addAll(e.getMaterials()));
        return materials;
    }
}
