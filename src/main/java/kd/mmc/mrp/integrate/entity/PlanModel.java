package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 计划方案模型
 */
public class PlanModel {

    protected final IMRPEnvProvider ctx;

    public PlanModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }
}
