/*
 * Step that clears cached plan orders per material: first every material in each BOM
 * low-level-code set, then the requirement materials outside all of those sets.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * 释放物料计划订单的缓存数据。
 */
public class MRPMRedisClear4PlanOrders extends AbstractMRPStep {

    public MRPMRedisClear4PlanOrders(IMRPEnvProvider ctx) {
        super(ctx);
    }

    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("释放计划订单缓存数据", "MRPMRedisClear4PlanOrders_0", "mmc-mrp-mservice-controlnode", new Object[0]);
    }

    protected void innerExecute() {
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        // This is a copy because removeAll below would otherwise change the BOM data's set; a
        // level's materials drop out of it once that level is visited.
        Set<String> requireLlc2m = new HashSet<>(ctx.bomDatas().getRequireMaterials());
        for (Set<String> ids : llc2m) {
            for (String id : ids) {
                //清理物料的计划订单缓存
                MRPCacheManager.getInst().clearPlanOrders(ctx, id);
                //已清理的bom结构物料不再重复清理
                requireLlc2m.removeAll(ids);
            }
        }
        // What remains here are requirement materials that sit in no level; if the level list is
        // empty, that is all of them.
        for (String id : requireLlc2m) {
            MRPCacheManager.getInst().clearPlanOrders(ctx, id);
        }
    }

}
