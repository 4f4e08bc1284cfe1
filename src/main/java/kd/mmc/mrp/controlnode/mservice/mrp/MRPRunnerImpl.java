/*
 * Entry points for MRP runs: each starter builds an environment from the run log and passes it to
 * a runner, while the mutex methods hand plan ids to AbstractMRPRunner's static helper. pomStarter
 * reuses the config runner but first swaps in an IssuePlanModel service.
 */
package kd.mmc.mrp.controlnode.mservice.mrp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Dispatch;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.IssuePlanModel;
import kd.mmc.mrp.mservice.api.mrp.IMRPRunnerApi;

/**
 * mrp拆分主控节点运行器接口。
 */
public class MRPRunnerImpl implements IMRPRunnerApi {

	@Override
	public void mrpStarter(DynamicObject runLog) {

		// 创建关联环境容器
		IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(runLog);
		// The config runner takes everything it needs from the environment built just above.
		new MRPRunner4Config().run(env);
	}

	@Override
	public void pomStarter(DynamicObject runLog) {

		// 创建关联环境容器
		IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(runLog);
		// 替换MRP运算日志为生成计划单日志
		env.replaceService(new IssuePlanModel(env));
		// The runner is started only after replaceService, so the run sees the swapped-in service.
		new MRPRunner4Config().run(env);
	}

	@Override
	public void mrpStarterByBizPlan(DynamicObject runLog, Long bizPlanId) {

		// 创建关联环境容器
		IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(runLog);
		// The dispatch runner is bound to the given bizPlanId before it runs the environment.
		new MRPRunner4Dispatch(bizPlanId).run(env);
	}

	@Override
	public void clearMutexByPlanId(String planId, String entityName) {

		AbstractMRPRunner.clearMutexByPlanId(planId, entityName);
	}

	@Override
	public void batchClearMutexByPlanId(Map<String, String> idNameMap) {

		for (Map.Entry<String, String> entry : idNameMap.entrySet()) {
			// Each key is passed as the plan id and its value as the entity name; an empty map
			// clears nothing.
			AbstractMRPRunner.clearMutexByPlanId(entry.getKey(), entry.getValue());
		}
	}
}
