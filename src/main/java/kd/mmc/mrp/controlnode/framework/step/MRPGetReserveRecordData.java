/*
 * When the plan model enables reservation, loads reserve records for the context's enabled
 * materials, grouped by map key. It caches each group as a JSON array in the "reserve_record"
 * sub-map, under a key built from the context id and the group key. dataAmount grows by the total
 * number of records.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.utils.ReserveUtil;

/**
 * MRP获取预留记录数据
 */
public class MRPGetReserveRecordData extends AbstractMRPStep {

    public MRPGetReserveRecordData(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        PlanModel planModel = this.ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        if (isReserve) {
            Set<String> enableMaterials = new HashSet<>(this.ctx.getEnableMaterialIds());
            // The material ids are copied into a set, so duplicate ids are passed only once.
            Map<String, List<Object[]>> rowDataMap = ReserveUtil.getReserveRecordByMaterials(this.ctx, enableMaterials);
            for (Map.Entry<String, List<Object[]>> entry : rowDataMap.entrySet()) {
                String cacheKey = MRPRuntimeConsts.getReserveRecordSplitKey(this.ctx.getMRPContextId(), entry.getKey());
                this.dataAmount += entry.getValue().size();
                // DisableCircularReferenceDetect makes fastjson write repeated object references
                // in full rather than as "$ref" markers.
                MRPCacheManager.getInst().putSubData(this.ctx, "reserve_record", cacheKey,
                        JSON.toJSONString(entry.getValue(), new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
            }
        }
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getReserveRecordData();
    }
}
