package kd.mmc.mrp.controlnode.framework.runner;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.IMRPStep;

/**
 * 按选择物料计算的运行器
 *
 *
 **/

public class MRPRunner4SMaterPlan extends MRPRunner4Config {
	private final Set<String> mIds;
	private final Map<String, Map<String, Set<String>>> org2material;
	private final boolean     is_single_calc;

	public MRPRunner4SMaterPlan(Set<String> mIds, Map<String, Map<String, Set<String>>> org2material, boolean is_single_calc) {
		this.mIds = mIds;
		this.org2material=org2material;
		this.is_single_calc=is_single_calc;
	}

	@Override
    protected void calc(List<IMRPStep> steps) {
		//以下是物料缓存
		MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()), JSON.toJSONString(mIds) );
		MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getOriginSelectBillMaterialKey(ctx.getMRPContextId()), JSON.toJSONString(mIds) );
		MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectMaterialSizeKey(ctx.getMRPContextId()), String.valueOf(mIds.size()));
		//以下是节点缓存
		if (is_single_calc) {
			MRPCacheManager.getInst().putData(ctx,MRPRuntimeConsts.getSelectMaterialIsSingleCalcKey(ctx.getMRPContextId()),"1");
		}
		if (!org2material.isEmpty()) {
			for (Map.Entry<String, Map<String, Set<String>>> mapEntry : org2material.entrySet()) {
				for (Map.Entry<String, Set<String>> entry : mapEntry.getValue().entrySet() ) {
					MRPCacheManager.getInst().putSubData(ctx,"materialscope_relation"+"\u0001"+mapEntry.getKey()
							, MRPRuntimeConsts.getSelectMaterialPlanScopeKey(ctx.getMRPContextId(), entry.getKey())
							, JSON.toJSONString(entry.getValue()) );
				}
			}
			MRPCacheManager.getInst().putData(ctx,MRPRuntimeConsts.getSelectMaterialOrgKey(ctx.getMRPContextId()), JSON.toJSONString(org2material.keySet()));
		}
		super.calc(steps);
	}
}
