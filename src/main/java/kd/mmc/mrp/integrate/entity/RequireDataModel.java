package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

/**
 * 需求数据模型：运算的需求范围与输出
 */
public class RequireDataModel {

    private final IMRPEnvProvider ctx;

    public RequireDataModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** 只计算选中的物料（选单、选料运算的单独计算） */
    public boolean isIs_single_calc() {
        return "1".equals(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectMaterialIsSingleCalcKey(ctx.getMRPContextId())));
    }
}
