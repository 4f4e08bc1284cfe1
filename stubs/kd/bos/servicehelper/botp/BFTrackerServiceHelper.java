// Stand-in for the Kingdee Cosmic platform (kd.bos): bill tracking (botp_billtracker rows: source entity and bill, target bill's table) on the in-memory H2 database.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    /** The direct target bills of each source bill that has any. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> targets = new LinkedHashMap<>();
        for (DynamicObject row : EntityStore.query("botp_billtracker", "srcbillid, targettableid",
                new QFilter[] { new QFilter("srcentity", "=", entityNumber), new QFilter("srcbillid", "in", billIds) }, "id")) {
            targets.computeIfAbsent(row.getLong("srcbillid"), k -> new ArrayList<>())
                    .add(new BFRow(new BFRowId(row.getLong("targettableid"))));
        }
        return targets;
    }
}
