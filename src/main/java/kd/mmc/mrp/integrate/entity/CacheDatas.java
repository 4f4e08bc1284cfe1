package kd.mmc.mrp.integrate.entity;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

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

    /** 选单运算 */
    public boolean isSelectBillPlan() {
        return MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId())) != null;
    }

    /** 选料运算 */
    public boolean isSelectMaterialPlan() {
        return MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectMaterialSizeKey(ctx.getMRPContextId())) != null;
    }

    /** 按选中物料的组织与计划范围计算 */
    public boolean isSelectMaterialPlan4PlanScope() {
        return MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectMaterialOrgKey(ctx.getMRPContextId())) != null;
    }

    /** 选中物料的需求组织，未缓存时为空集合 */
    public Set<String> getSelectMaterialOrg() {
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectMaterialOrgKey(ctx.getMRPContextId()));
        return json == null ? new HashSet<>(0) : new HashSet<>(JSON.parseArray(json, String.class));
    }

    /** 组织下选中物料的 "计划范围\u0001配置号"，未缓存时为null */
    public Set<String> getSelectMaterialPlanScope(IMRPEnvProvider ctx, String orgId, String materialId) {
        String json = MRPCacheManager.getInst().getSubDataMap(ctx, "materialscope_relation" + "\u0001" + orgId)
                .get(MRPRuntimeConsts.getSelectMaterialPlanScopeKey(ctx.getMRPContextId(), materialId));
        return json == null ? null : new HashSet<>(JSON.parseArray(json, String.class));
    }
}
