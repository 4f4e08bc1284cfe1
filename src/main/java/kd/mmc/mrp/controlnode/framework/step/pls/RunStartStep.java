/*
 * Start step of a production-line plan run. It takes all of its initialization from MRPMRunStart
 * and changes only the step description.
 */
package kd.mmc.mrp.controlnode.framework.step.pls;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunStart;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 生产线计算方案运算的开始步骤：初始化同运算开始步骤
 */
public class RunStartStep extends MRPMRunStart {

	public RunStartStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(Locale locale) {
		// The locale argument is not used; the text comes from the resource key in the controlnode
		// resource project.
		return ResManager.loadKDString("生产线方案运算开始", "RunStartStep_0", "mmc-mrp-mservice-controlnode");
	}
}
