/*
 * Runs a production-line scheme calculation under a data mutex keyed by the plan id. The context
 * is registered with MRPCalcManager only while the lock is held. The first configured step is
 * swapped for a dedicated start step.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import kd.bos.mutex.impl.MutexFactory;
import kd.mmc.mrp.controlnode.framework.step.pls.RunStartStep;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

/**
 * 生产线计算方案的运行器
 *
 *
 **/

public class MRPRunner4Pls extends MRPRunner4Config {
	protected void requireMutex() {
		String planId = ctx.getPlanId();
		// If the lock is not obtained, the run log is deleted before throwing, and the context is
		// never registered.
		if(!MutexFactory.createDataMutex().require(planId, "mmc.mrp", "mrp_pls_scheme", "edit",true)){
			ctx.createLogRecorder().deleteRunLog();
			throw new MRPBizException(Errors.getFailedRequestMutex(), ctx.getRunLogNumber());
		}
		MRPCalcManager.setContext(ctx);
	}

	@Override
	public void releaseMutex() {
		// Undoes requireMutex in reverse order: the context is unregistered, then the lock is
		// released on the same scheme key.
		MRPCalcManager.removeContext(ctx.getMRPContextId());
		String planId = ctx.getPlanId();
		MutexFactory.createDataMutex().release(planId, "mrp_pls_scheme", "edit");
	}

	@Override
	protected void initSteps(IMRPEnvProvider ctx) {
		// The swap happens only when there is more than one step, so a single-step list keeps its
		// only step.
		super.initSteps(ctx);
		//第一步替换为专用的开始步骤
		if(steps.size()>1)
			steps.set(0, new RunStartStep(ctx));
	}
		
}
