/*
 * Sends an MRPReserveRelationSaveEvent for each material that has reserve relations in the
 * calculation cache.
 */
package kd.mmc.mrp.integrate;

import java.util.Collection;
import java.util.TreeSet;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPReserveRelationSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPSaveDataEvent;

/**
 * 保存预留关系：运算缓存中有预留关系的每个物料一个保存事件
 */
public class DispatchMRPSaveReserveRelationDataEvent extends DispatchMRPSaveDataEvent {

    public DispatchMRPSaveReserveRelationDataEvent(IMRPEnvProvider ctx, String tag) {
        super(ctx, tag);
    }

    @Override
    protected Collection<String> getMaterialIds() {
        // Keys of this context's reserve-relation sub map, copied into a sorted set so the
        // dispatch order is stable and the cache map is left untouched.
        return new TreeSet<>(MRPCacheManager.getInst()
                .getSubDataMap(ctx, MRPRuntimeConsts.getReserveRelationKey(ctx.getMRPContextId())).keySet());
    }

    @Override
    protected MRPSaveDataEvent createEvent() {
        return new MRPReserveRelationSaveEvent();
    }
}
