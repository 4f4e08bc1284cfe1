/*
 * Step that saves the simulation data held by the run context and adds the number saved to the
 * step's data amount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

public class MRPMSaveSimulateDatas extends AbstractMRPStep {

	public MRPMSaveSimulateDatas(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected void innerExecute() {
		dataAmount += ctx.saveSimulateDatas();
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getSaveRecords();
	}
}
