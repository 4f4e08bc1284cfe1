/*
 * Step that saves planned orders by dispatching a save event for the run context with the "po"
 * key. It adds the count the event returns to the step's data amount and is tied to the
 * mrp_planorder form.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IDispatchEvent;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.DispatchMRPSavePlanOrderDataEvent;

public class MRPMSavePlanOrderDatas extends AbstractMRPStep {

	public MRPMSavePlanOrderDatas(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getAssociateForm() {
		return "mrp_planorder";
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getGenPlanorders();
	}

	@Override
	protected void innerExecute() {
		// Adds to any amount already on the step instead of replacing it.
		dataAmount += savePlanOrders();
	}

	private int savePlanOrders() {
		IDispatchEvent iDispatchEvent = new DispatchMRPSavePlanOrderDataEvent(ctx, "po");
		return iDispatchEvent.dispatchEvent();
	}

}
