/*
 * Step that has the context load the material extension data and records how many entries it
 * returned.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * 加载物料扩展数据
 */
public class MRPMPrepareMaterialExData extends AbstractMRPStep {

    public MRPMPrepareMaterialExData(IMRPEnvProvider ctx) {
        super(ctx);
    }

    protected void innerExecute() {
        // dataAmount becomes the size of the returned collection, which this step does not keep.
        dataAmount = ctx.createMaterialExtDatas().size();
    }

    public String getStepDesc(Locale locale) {
        return Tips.getGetMaterialExtendDatas();
    }

}
