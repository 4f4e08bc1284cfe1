/*
 * Builds the step list for a dispatch-controlled MRP run from a business plan. The plan is either
 * the one named by id or the configured one for the run mode and plan organisation. When no plan
 * is found, the run is reduced to a single end step with an error-stop status.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunEnd;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunStart;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * 调度控制计算的运行器
 *
 *
 **/

public class MRPRunner4Dispatch extends MRPRunner4Config {

	/**
	 * Optional explicit business plan; null or a value of zero or less means the configured lookup
	 * is used instead.
	 */
	private Long bizPlanId;
	public MRPRunner4Dispatch(Long bizPlanId) {
		this.bizPlanId = bizPlanId;
	}
	@Override
	protected void initSteps(IMRPEnvProvider ctx) {
        String runMode = ctx.getRunMode();
        String planOrgId = ctx.getRunLogPlanOrgId();
		DynamicObject bizPlan = getBizPlan(runMode, planOrgId);
		List<IMRPStep> stepList = new ArrayList<IMRPStep>();
		stepList.add(new MRPMRunStart(ctx));
		// Without a plan, clearing drops the start step added above, so the run consists of only
		// the end step that carries the error.
		if(bizPlan == null){
		    ErrorCode errorCode = new ErrorCode("MRPRunner4Dispatch", ResManager.loadKDString("业务方案配置为空","MRPRunner4Dispatch_0", "mmc-mrp-mservice-controlnode"));
			stepList.clear();
			stepList.add(new MRPMRunEnd(ctx,new MRPBizException(errorCode),MRPExecuteStatus.ERROR_STOP));
		}else
			initStepByConfig(bizPlan,stepList);
		// Replaces the inherited step list that the runner executes.
		steps = stepList;
	}

	private DynamicObject getBizPlan(String runMode, String planOrgId) {
		// For example, an id of 0 or null skips the direct query and goes to getBusinessConfig.
		if(bizPlanId != null && bizPlanId>0){
			// Only the two tag fields of the business plan are loaded.
			return QueryServiceHelper.queryOne("mrp_businessplan", "xml_tag,cellsdata_tag", new QFilter[]{new QFilter("id","=",bizPlanId)});
		}
		return  getBusinessConfig(runMode,planOrgId);
	}

}
