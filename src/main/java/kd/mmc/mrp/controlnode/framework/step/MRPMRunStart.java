/*
 * First step of an MRP run: it builds the runtime environment and takes the count that setup
 * returns as this step's data amount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

public class MRPMRunStart extends AbstractMRPStep {

	public MRPMRunStart(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected void innerExecute() {
		// 初始化
		dataAmount = ctx.initRuntimeEnv();
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getCalcStart();
	}
}
