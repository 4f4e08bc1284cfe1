/*
 * Step that clears cached calculation details for every material in the BOM low-level-code sets,
 * then for the requirement materials found in none of those sets, so each listed material is
 * cleared by one of the two loops.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * 清除物料计算过程缓存
 */
public class MRPMRedisClear4BalanceDatas extends AbstractMRPStep {

    public MRPMRedisClear4BalanceDatas(IMRPEnvProvider ctx) {
        super(ctx);
    }

    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("释放计算明细表缓存数据", "MRPMRedisClear4BalanceDatas_0", "mmc-mrp-mservice-controlnode",
            new Object[0]);
    }

    protected void innerExecute() {
        List<Set<String>> llc2m = new ArrayList<>(ctx.bomDatas().getLLC());
        // The set is copied so the removals below leave the BOM data's own set untouched; for
        // example, levels [{A,B},{C}] and requirements {A,D} clear A, B and C, then only D.
        Set<String> requireLlc2m = new HashSet<>(ctx.bomDatas().getRequireMaterials());
        for (Set<String> ids : llc2m) {
            for (String id : ids) {
                //清除物料的计算明细缓存
                MRPCacheManager.getInst().clearMaterialDetails(ctx, id);
                //已在bom结构中清除的物料从需求物料中移除，剩余的是不在bom结构中的需求物料
                requireLlc2m.removeAll(ids);
            }
        }
        // If the level list is empty, every requirement material is cleared here.
        for (String id : requireLlc2m) {
            MRPCacheManager.getInst().clearMaterialDetails(ctx, id);
        }

    }

}
