/*
 * Persists the calculation details through the provider and reports the saved count as the step's
 * data amount.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

public class MRPMAllocSaveDetails extends AbstractMRPStep
{

    public MRPMAllocSaveDetails(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        dataAmount = this.saveCmpl();
    }
    
    private int saveCmpl() {
        // saveCmpl also assigns dataAmount itself, so the field is set to the same value twice.
        dataAmount = ctx.saveCalcDetails();
        return dataAmount;
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("调拨计算明细保存。", "MRPMAllocSaveDetails_1", "mmc-mrp-mservice-controlnode", new Object[0]);
    }

}
