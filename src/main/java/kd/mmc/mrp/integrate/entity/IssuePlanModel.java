/*
 * Plan model for plan-issuing runs that adds the allocation and minimum-pack flags.
 */
package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 生成计划单运算的计划方案模型
 */
public class IssuePlanModel extends PlanModel {

    public IssuePlanModel(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /** 是否生成调拨计划 */
    public boolean isAlloc() {
        // Both flags are read from the plan record that PlanModel.getPlan loads on first use.
        return getPlan().getBoolean("isalloc");
    }

    /** 调拨数量是否按物料的最小包装量取整 */
    public boolean isMinPack() {
        return getPlan().getBoolean("isminpack");
    }
}
