/*
 * Applies a forecast operation to entries chosen by id; release is the only operation accepted.
 * The matching headers are loaded with their published flags, the chosen entries are marked
 * published, and each header is added to the result both as data and as a success id. Nothing is
 * saved here.
 */
package kd.mmc.mrp.common.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.common.result.PurForecastOperationPram;
import kd.mmc.mrp.common.result.PurForecastOperationResult;

/**
 * 采购预测（mrp_pur_fctdata）的操作：release 下达，将所选分录标为已发布
 */
public class PurForecastOperate {

    public static PurForecastOperationResult execute(String operation, Map<String, Object> params, List<Object> pkIds,
        PurForecastOperationPram pram) {
        // Any other operation name, including null, throws IllegalArgumentException with a
        // localised message before anything is loaded.
        if (!"release".equals(operation)) {
            throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("采购预测不支持操作：%s", "PurForecastOperate_0", "mmc-mrp-common"), operation));
        }
        PurForecastOperationResult result = new PurForecastOperationResult();
        Set<Object> entryIds = new HashSet<>();
        // Ids are parsed from their string form to Long, so a non-numeric id throws
        // NumberFormatException. Duplicate ids collapse in the set.
        pkIds.forEach(id -> entryIds.add(Long.valueOf(id.toString())));
        // Loads only the header id and the entries' published flag, selecting headers that contain
        // at least one of the chosen entries.
        DynamicObject[] heads = BusinessDataServiceHelper.load("mrp_pur_fctdata", "id,entryentity.published",
            new QFilter[] {new QFilter("entryentity.id", "in", entryIds)});
        for (DynamicObject head : heads) {
            for (DynamicObject entry : head.getDynamicObjectCollection("entryentity")) {
                // Other entries on the same header are left unchanged; only the chosen entry ids
                // are marked.
                if (entryIds.contains(entry.getLong("id"))) {
                    entry.set("published", true);
                }
            }
            result.getData().add(head);
            // Every loaded header counts as a success; no per-entry failure is recorded.
            result.getOperationResult().getSuccessPkIds().add(head.getPkValue());
        }
        return result;
    }
}
