// Stand-in for the Kingdee Cosmic platform (kd.bos): organisation view relations (bos_orgrelation rows: from org in a view, to org in a view) on the in-memory H2 database.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /** The orgs of view viewType related to orgId of view toViewType (e.g. the accounting org "04" of a production org "10"). */
    public static List<Long> getFromOrgs(String viewType, Long orgId, String toViewType) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : EntityStore.query("bos_orgrelation", "fromorg", new QFilter[] { new QFilter("fromviewtype", "=", viewType),
                new QFilter("toorg", "=", orgId), new QFilter("toviewtype", "=", toViewType) }, "id")) {
            orgs.add(row.getLong("fromorg"));
        }
        return orgs;
    }
}
