/*
 * Loads the audited, enabled material plans of the run's plan organization and keeps each row's
 * fields by material id. Every loaded row is also written to the calculation's distributed store
 * under the mpList map, keyed per context and material. createMaterialTableByMid loads only ids
 * not yet held. setEnabledMaterialIds can later narrow the enabled set.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 物料计划信息：计划组织已审核、可用的物料计划（mpdm_materialplan），按物料；也记入运算缓存的 mpList（备料预测读取）
 */
public class MtPlanInfoModel {

    private static final String SELECT = "masterid material, createorg, materialattr, fixedleadtime, operator, manufacturegroup";

    private final IMRPEnvProvider ctx;
    private final Map<String, Map<String, Object>> materialPlanInfos = new HashMap<>();

    public MtPlanInfoModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** 加载物料计划信息，materialIds 为空时加载计划组织的全部；返回加载的行数 */
    public synchronized int load(Set<String> materialIds) {
        // Filters are the run log's plan organization, status C, enable 1, and masterid in
        // materialIds; a null materialIds leaves the last slot null instead of a material filter.
        QFilter[] filters = { new QFilter("createorg", "=", Long.valueOf(ctx.getRunLogPlanOrgId())), new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1"),
                materialIds == null ? null : new QFilter("masterid", "in", MRPUtil.setStringParseLong(materialIds)) };
        int count = 0;
        for (DynamicObject row : QueryServiceHelper.query("mpdm_materialplan", SELECT, filters)) {
            Map<String, Object> info = new HashMap<>();
            for (String field : new String[] { "material", "createorg", "materialattr", "fixedleadtime", "operator", "manufacturegroup" }) {
                info.put(field, row.get(field));
            }
            // A material returned more than once keeps the later row in memory and in the store.
            materialPlanInfos.put(row.getString("material"), info);
            MRPCacheManager.getDStore(ctx.getMRPContextId()).mapPut("mpList",
                    MRPRuntimeConsts.getMetaDynamicInfoKey(ctx.getMRPContextId(), row.getString("material")), info);
            count++;
        }
        // Counts rows read, including any repeated material.
        return count;
    }

    /** 补充加载尚无计划信息的物料 */
    public synchronized void createMaterialTableByMid(Set<String> materialIds) {
        Set<String> missing = new HashSet<>(materialIds);
        // Ids with no plan row are never stored, so they are queried again on every call.
        missing.removeAll(materialPlanInfos.keySet());
        if (!missing.isEmpty()) {
            load(missing);
        }
    }

    public Set<String> getEnabledMaterialIds() {
        // Until setEnabledMaterialIds is called, this returns the live key set of the loaded map.
        return enabledMaterialIds != null ? enabledMaterialIds : materialPlanInfos.keySet();
    }

    public Map<String, Object> getMaterialPlanInfo(String materialId) {
        return materialPlanInfos.get(materialId);
    }

    /** 运算的物料（缩减后）；未设置时为有计划信息的全部物料 */
    private Set<String> enabledMaterialIds;

    /** 有计划信息的全部物料 */
    public Set<String> getOriEnabledMaterialIds() {
        return materialPlanInfos.keySet();
    }

    public void setEnabledMaterialIds(Set<String> materialIds) {
        // Copied, so later changes to the caller's set have no effect here.
        this.enabledMaterialIds = new HashSet<>(materialIds);
    }

    public Map<String, Map<String, Object>> getMaterialPlanInfos() {
        return materialPlanInfos;
    }
}
