// Stand-in for the maker's planning module (kd.mpscmm.msplan): the drop log of plan orders, kept as mrp_droplog rows.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlanOrderHelper {

    /** Adds the plan order's org and material to its drop log. */
    public static void updateDropLogInfo(Map<String, Object> dropLog, DynamicObject planOrder) {
        dropLog.put("org", planOrder.getLong("org"));
        dropLog.put("material", planOrder.getLong("material"));
    }

    /** One drop log row per plan order: its log values, the drop number and the drop type. */
    public static void recordDropPlanorderLog(Map<Long, Map<String, Object>> dropLogs, String dropNumber, String dropType) {
        List<DynamicObject> rows = new ArrayList<>(dropLogs.size());
        for (Map<String, Object> dropLog : dropLogs.values()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("mrp_droplog");
            row.set("billno", dropLog.get("billno"));
            row.set("planorderid", dropLog.get("planorderid"));
            row.set("sourceorder", dropLog.get("PROP_SOUREORDER"));
            row.set("schedule", dropLog.get("schedule"));
            row.set("failtype", dropLog.get("failtype"));
            row.set("org", dropLog.get("org"));
            row.set("material", dropLog.get("material"));
            row.set("dropnumber", dropNumber);
            row.set("droptype", dropType);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
