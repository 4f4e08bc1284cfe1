/*
 * Narrows the net-demand calculation to one material for a real-time report. It replaces the
 * shared low-level-code list and required-material set with the material named by the local
 * parameter. It then sets up the calculate plugins and runs level 0, emitting balance events of
 * the report-specific type.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent4RealTimeRpt;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.plugin.IMRPCalculatePlugIn;
import kd.mmc.mrp.framework.plugin.MRPMPlugInFactory;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPMCalcNetDemand4RealTimeRpt extends MRPMCalcNetDemand {

    public MRPMCalcNetDemand4RealTimeRpt(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        Set<String> mIds = new HashSet<String>();
        // Both collections are emptied and refilled in place, so llc2m ends with exactly one
        // level, at index 0, which is the level passed to calc below.
        llc2m.clear();
        Set<String> requireMaterials = ctx.bomDatas().getRequireMaterials();
        requireMaterials.clear();
        llc2m.add(mIds);
        mIds.add(ctx.getLocalParams("real_time_rpt_material_id")); // 物料ID
        requireMaterials.add(ctx.getLocalParams("real_time_rpt_material_id"));

        // Every plugin gets setup(ctx) before the array reaches calc.
        IMRPCalculatePlugIn[] plugins = MRPMPlugInFactory.createCalculatePlugins(ctx);
        for (IMRPCalculatePlugIn plugin : plugins)
            plugin.setup(ctx);

        calc(0, mIds, plugins);
    }

    protected MRPEvent createEvent(int llc) {
        MRPEvent ret = new MRPDataBalanceEvent4RealTimeRpt();
        ret.setMrpContextId(ctx.getMRPContextId());
        ret.setParam(MultiThreadCacheKey.KEY_LLC, llc);
        return ret;
    }

}
