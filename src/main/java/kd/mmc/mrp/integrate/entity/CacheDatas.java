package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

/**
 * 运算缓存中的运算场景：选单、选料运算由运行器写入缓存
 */
public class CacheDatas {

    private final IMRPEnvProvider ctx;

    public CacheDatas(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** 选料运算 */
    public boolean isSelectMaterialPlan() {
        return MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectMaterialSizeKey(ctx.getMRPContextId())) != null;
    }
}
