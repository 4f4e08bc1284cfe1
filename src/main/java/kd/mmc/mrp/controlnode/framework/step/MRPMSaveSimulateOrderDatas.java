/*
 * Reuses the plan-order save step unchanged: same event, form and description.
 */
package kd.mmc.mrp.controlnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPMSaveSimulateOrderDatas extends MRPMSavePlanOrderDatas {

	public MRPMSaveSimulateOrderDatas(IMRPEnvProvider ctx) {
		super(ctx);
	}

}
