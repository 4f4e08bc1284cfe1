// Stand-in for the maker's planning module (kd.mpscmm.msplan): the check of materials that incur no inventory level, kept as mpdm_noinvlevel rows (org, material).
package kd.mpscmm.msplan.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IMPDMCheckInvLevelService {

    /** The materials of the set that incur no inventory level in the org. */
    public Set<Long> isexist(Long org, Set<Long> materials) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("mpdm_noinvlevel", "material",
                new QFilter[] { new QFilter("org", "=", org), new QFilter("material", "in", materials) })) {
            ids.add(row.getLong("material"));
        }
        return ids;
    }
}
