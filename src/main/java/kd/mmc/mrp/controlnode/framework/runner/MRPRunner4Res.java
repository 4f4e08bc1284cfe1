/*
 * Runs a material resource list calculation under a data mutex on the plan id for mrp_res_scheme.
 * The context is registered with MRPCalcManager while the lock is held. The step list is left as
 * the parent builds it.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import kd.bos.mutex.impl.MutexFactory;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

/**
 * 物料资源清单计算的运行器
 *
 *
 **/

public class MRPRunner4Res extends MRPRunner4Config {
	protected void requireMutex() {
		String planId = ctx.getPlanId();
		// On failure, the run log is removed and the error carries the run log number.
		if(!MutexFactory.createDataMutex().require(planId, "mmc.mrp", "mrp_res_scheme", "edit",true)){
			ctx.createLogRecorder().deleteRunLog();
			throw new MRPBizException(Errors.getFailedRequestMutex(), ctx.getRunLogNumber());
		}
		MRPCalcManager.setContext(ctx);
	}

	@Override
	public void releaseMutex() {
		// Releases with the same scheme key used when acquiring.
		MRPCalcManager.removeContext(ctx.getMRPContextId());
		String planId = ctx.getPlanId();
		MutexFactory.createDataMutex().release(planId, "mrp_res_scheme", "edit");
	}

	@Override
	protected void initSteps(IMRPEnvProvider ctx) {
		super.initSteps(ctx);

	}
		
}
