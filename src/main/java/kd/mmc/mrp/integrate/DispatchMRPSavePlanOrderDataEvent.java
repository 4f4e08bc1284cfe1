/*
 * Sends an MRPPlanOrderSaveEvent for each material that has new plan orders in the calculation
 * cache.
 */
package kd.mmc.mrp.integrate;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPSaveDataEvent;

/**
 * 保存计划订单：运算缓存中有新计划订单的每个物料一个保存事件
 */
public class DispatchMRPSavePlanOrderDataEvent extends DispatchMRPSaveDataEvent {

    public DispatchMRPSavePlanOrderDataEvent(IMRPEnvProvider ctx, String tag) {
        super(ctx, tag);
    }

    @Override
    protected Collection<String> getMaterialIds() {
        MRPCacheManager cache = MRPCacheManager.getInst();
        // Copied into a TreeSet so materials are dispatched in string order ("10" before "9") and
        // removeIf changes only the copy, not the cache's collection.
        Set<String> materialIds = new TreeSet<>(cache.getDetailMaterials(ctx));
        // Materials whose cached plan order list is empty get no event.
        materialIds.removeIf(materialId -> cache.getPlanOrders(ctx, materialId).isEmpty());
        return materialIds;
    }

    @Override
    protected MRPSaveDataEvent createEvent() {
        return new MRPPlanOrderSaveEvent();
    }
}
