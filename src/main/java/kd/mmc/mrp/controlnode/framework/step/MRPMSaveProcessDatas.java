/*
 * MRP step that saves calculation details through the environment provider and adds the returned
 * count to dataAmount. When the simulationbillid custom parameter is present, it then updates that
 * simulation record's status.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

public class MRPMSaveProcessDatas extends AbstractMRPStep {

	public MRPMSaveProcessDatas(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected void innerExecute() {
		dataAmount += ctx.saveCalcDetails();
		// 仿真运算 修改状态
		if (ctx.getCustomParams("simulationbillid") != null) {
			// Only the id and simulationstatus fields are loaded. The status is set only after the
			// details have been saved.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(ctx.getCustomParams("simulationbillid"), "mrp_simulation",
					"id,simulationstatus");
			obj.set("simulationstatus", "C");
			SaveServiceHelper.update(obj);
		}
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getSaveRecords();
	}

	@Override
	public String getAssociateForm() {
		return "mrp_calcdetail";
	}
}
