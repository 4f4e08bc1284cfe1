package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 生成计划单运算的计划方案模型
 */
public class IssuePlanModel extends PlanModel {

    public IssuePlanModel(IMRPEnvProvider ctx) {
        super(ctx);
    }
}
