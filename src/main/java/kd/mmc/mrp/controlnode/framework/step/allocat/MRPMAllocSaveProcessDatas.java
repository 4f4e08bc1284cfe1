/*
 * Reports how many allocation records were saved by reading the running total that
 * MRPAllocDataBalanceResolver accumulated in the "allocationplans" cache entry; it saves nothing
 * itself.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import com.alibaba.fastjson.JSON;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

public class MRPMAllocSaveProcessDatas extends AbstractMRPStep
{

    public MRPMAllocSaveProcessDatas(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        dataAmount = saveCmpl();
    }
    
    private int saveCmpl() {
        String countStr = MRPCacheManager.getInst().getData(ctx, "allocationplans");
        // A null entry, where no resolver stored a count, yields 0.
        return countStr == null ? 0 : JSON.parseObject(countStr, Integer.class);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSaveRecords();
    }

}
