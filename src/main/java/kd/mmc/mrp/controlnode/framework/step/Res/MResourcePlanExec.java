/*
 * MRP step whose execution has the environment provider build BOM data from the inherited lr
 * field.
 */
package kd.mmc.mrp.controlnode.framework.step.Res;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.res.RESErrorMessageUtil;

public class MResourcePlanExec extends AbstractMRPStep {
    public MResourcePlanExec(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale){
        // The locale argument is unused, so every locale gets the same step name.
        return RESErrorMessageUtil.getDevStepName();
    }

    @Override
    protected void innerExecute() {
        ctx.createBOMDatas(lr);
    }
}
