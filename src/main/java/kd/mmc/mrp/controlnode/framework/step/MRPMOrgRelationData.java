/*
 * Step that has the context build the organization relation data and records how many entries it
 * returned.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * 初始化组织关系缓存
 */
public class MRPMOrgRelationData extends AbstractMRPStep {

    public MRPMOrgRelationData(IMRPEnvProvider ctx) {
        super(ctx);
    }

    protected void innerExecute() {
        // Only the size is kept as dataAmount; this step does not hold on to the built collection.
        dataAmount = ctx.createOrgRelationDatas().size();
    }

    public String getStepDesc(Locale locale) {
        return Tips.getGetOrgRelationDatas();
    }

}
