/*
 * Turns one material's reserve relations, held as a JSON array in the MRP run cache, into new
 * reserve-record objects and saves them in one call. The relation map is found by the run's
 * context id and then by the event's material id. Afterwards the number of records saved is
 * reported on the event under its tag.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPSaveDataEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;

/**
 * 保存预留关系事件的解析器：物料在运算缓存中的每条预留关系保存为一条预留记录（msmod_reserverecord，数据来源MRP运算）
 */
public class MRPReserveRelationSaveResolver implements IEventResolver {

    private static final String RESERVE_RECORD = "msmod_reserverecord";
    /** 数据来源：MRP运算 */
    private static final String DATASOURCE_MRP = "B";

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // The resolver only accepts save-data events; any other MRPEvent subclass makes this cast
        // throw ClassCastException.
        MRPSaveDataEvent saveEvent = (MRPSaveDataEvent) event;
        // The sub-map is keyed by material id, and each value is a JSON array with one object per
        // reserve relation of that material.
        Map<String, String> relations = MRPCacheManager.getInst().getSubDataMap(ctx,
                MRPRuntimeConsts.getReserveRelationKey(ctx.getMRPContextId()));
        // Each array element becomes one record in order, so an empty array yields zero records
        // and a reply count of 0.
        List<JSONObject> rows = JSON.parseArray(relations.get(saveEvent.getMaterialId()), JSONObject.class);
        DynamicObject[] records = new DynamicObject[rows.size()];
        for (int i = 0; i < records.length; i++) {
            records[i] = BusinessDataServiceHelper.newDynamicObject(RESERVE_RECORD);
            // Copies these six keys by the same name from the JSON object onto the record; a key
            // missing from the JSON is set as null.
            for (String field : new String[] { "bill_id", "billentry_id", "bal_id", "bal_entryid", "material", "base_qty" }) {
                records[i].set(field, rows.get(i).get(field));
            }
            records[i].set("datasource", DATASOURCE_MRP);
        }
        SaveServiceHelper.save(records);
        // Reports exactly the number of records passed to save, so the event's tally matches the
        // rows written for this material.
        event.addReplyCount(saveEvent.getTag(), records.length);
    }
}
