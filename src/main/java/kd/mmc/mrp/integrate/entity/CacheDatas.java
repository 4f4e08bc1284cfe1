package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

/**
 * 运算缓存中的运算场景：选单、选料运算由运行器写入缓存
 */
public class CacheDatas {

    private final IMRPEnvProvider ctx;
    private final Map<String, Object> orgAndMid2scope = new HashMap<>();
    private final Map<String, Set<Long>> deleteBillsByLlc = new HashMap<>();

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

    /** 选料运算指定了组织的计划范围 */
    public boolean isSelectMaterialPlan4PlanScope() {
        return MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectMaterialOrgKey(ctx.getMRPContextId())) != null;
    }

    /** 选料运算的组织 */
    public Set<String> getSelectMaterialOrg() {
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectMaterialOrgKey(ctx.getMRPContextId()));
        return json == null ? new HashSet<>() : new HashSet<>(JSON.parseArray(json, String.class));
    }

    /** 选料运算中组织、物料的计划范围（"计划范围\u0001配置号"），没有时为空 */
    public Set<String> getSelectMaterialPlanScope(IMRPEnvProvider ctx, String orgId, String materialId) {
        String json = MRPCacheManager.getInst().getSubData(ctx, "materialscope_relation\u0001" + orgId,
                MRPRuntimeConsts.getSelectMaterialPlanScopeKey(ctx.getMRPContextId(), materialId));
        return json == null ? null : new HashSet<>(JSON.parseArray(json, String.class));
    }

    /** 组织、物料到计划范围的缓存 */
    public Map<String, Object> getOrgAndMid2scope() {
        return orgAndMid2scope;
    }

    /** 按低位码记录要删除的单据 */
    public void setDeleteBillsByLlc(int llc, String entityName, Set<Long> ids) {
        deleteBillsByLlc.computeIfAbsent(llc + "\u0001" + entityName, k -> new HashSet<>()).addAll(ids);
    }

    private final Map<Long, Long> purOrgBySupplyOrg = new ConcurrentHashMap<>();

    /** 供应组织委托的采购组织（组织关系 02 采购 -> 10 生产），没有时为供应组织本身 */
    public long getPurOrgBySupplyOrg(long orgId) {
        return purOrgBySupplyOrg.computeIfAbsent(orgId, k -> {
            List<Long> purOrgs = OrgUnitServiceHelper.getFromOrgs("02", k, "10");
            return purOrgs.isEmpty() ? k : purOrgs.get(0);
        });
    }

    private final Map<String, Map<Object, DynamicObject>> reloadDatas = new ConcurrentHashMap<>();

    /** 重新读取单据（按id）放入缓存 */
    public void batchRelodDataPutCache(String entityName, Set<Object> billIds, Object unused) {
        Map<Object, DynamicObject> datas = reloadDatas.computeIfAbsent(entityName, k -> new ConcurrentHashMap<>());
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id",
                new QFilter[] { new QFilter("id", "in", billIds) })) {
            datas.put(row.get("id"), row);
        }
    }

    private final Map<Object, Long> orgByWarehouse = new ConcurrentHashMap<>();

    /** 仓库所属的库存组织：本产品的仓库按计划组织使用 */
    public void batchQueryOrgByWarehouse(Set<Object> warehouseIds) {
        for (Object warehouse : warehouseIds) {
            orgByWarehouse.put(warehouse, Long.valueOf(ctx.getRunLogPlanOrgId()));
        }
    }

    /** 初始化：清空本次运算场景的缓存 */
    public void init() {
        orgAndMid2scope.clear();
        deleteBillsByLlc.clear();
    }
}
