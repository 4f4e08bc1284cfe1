/*
 * Runs as an MRP step that logs a warning when the plan model has reservation turned off, then
 * adds the cached selected-bill count for the current MRP context to dataAmount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;

/**
 * 检查预留设置并累计缓存中的选单数据量
 */
public class MRPGetSimulationRequireList extends AbstractMRPStep {
    public MRPGetSimulationRequireList(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        if (!isReserve) {
            // 未启用预留时，记录计算结果可能不准确的提示
            lr.updateStepLog("entrydetailmsg", ResManager.loadKDString("未启用预留进行选单计算，计算结果可能不准确。",
                    "MRPGetSimulationRequireList_0", "mmc-mrp-mservice-controlnode", new Object[0]));
            // Saving the warning does not stop the step, so the count is still added below.
            lr.saveStepLog(false);
        }
        // The cache key comes from the context id, so each run reads only its own count; a missing
        // entry leaves dataAmount unchanged.
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        if (json != null) {
            // A cached "120" adds 120; non-numeric text makes parseInt throw.
            dataAmount += Integer.parseInt(json);
        }
    }

    @Override
    public String getStepDesc(Locale locale) {
        // The locale argument is ignored here.
        return Tips.getSimulationRequireList();
    }
}
