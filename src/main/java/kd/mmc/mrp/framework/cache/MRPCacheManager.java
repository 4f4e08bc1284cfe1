/*
 * In-memory cache for MRP runs: a static map holds one MRPRedisStore per run context id, created
 * on first access and dropped by clearCache. Instance methods find the store from
 * ctx.getMRPContextId() and then read or write plain string values or entries in named maps, whose
 * names start with the context id. BOM data is stored as JSON text. Material details and plan
 * orders are stored as live list objects, so reading them back returns the same list, and changes
 * made to it in place are seen by every later reader in the run.
 */
package kd.mmc.mrp.framework.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

/**
 * MRP运算缓存：按运算上下文在内存中保存运算数据；控制节点与计算节点（环境副本）共用
 */
public class MRPCacheManager {

    /**
     * The singleton has no state of its own; all data lives in the static STORES map.
     */
    private static final MRPCacheManager INST = new MRPCacheManager();
    /**
     * ConcurrentHashMap.computeIfAbsent is atomic, so concurrent first calls for one context id
     * share a single store.
     */
    private static final Map<String, MRPRedisStore> STORES = new ConcurrentHashMap<>();

    public static MRPCacheManager getInst() {
        return INST;
    }

    public static MRPRedisStore getDStore(String mrpContextId) {
        // Any access creates an empty store when none exists, so a read after clearCache brings
        // back an empty store that stays until the next clearCache.
        return STORES.computeIfAbsent(mrpContextId, k -> new MRPRedisStore());
    }

    public static void clearCache(IMRPEnvProvider ctx) {
        // Removes the run's whole store, including every named map, in one step.
        STORES.remove(ctx.getMRPContextId());
    }

    public String getData(IMRPEnvProvider ctx, String key) {
        return getDStore(ctx.getMRPContextId()).get(key);
    }

    public void putData(IMRPEnvProvider ctx, String key, String value) {
        getDStore(ctx.getMRPContextId()).put(key, value);
    }

    public void putSubData(IMRPEnvProvider ctx, String group, String subKey, String value) {
        getDStore(ctx.getMRPContextId()).mapPut(group, subKey, value);
    }

    public String getSubData(IMRPEnvProvider ctx, String group, String subKey) {
        // The value is cast to String, so a non-string value put in that group through mapPut
        // makes this throw ClassCastException.
        return (String) getDStore(ctx.getMRPContextId()).mapGet(group, subKey);
    }

    /** 分组下的全部数据，无数据时为空映射 */
    public Map<String, String> getSubDataMap(IMRPEnvProvider ctx, String group) {
        // mapGetAll returns a copy, so changes to the result do not reach the cache.
        return getDStore(ctx.getMRPContextId()).mapGetAll(group);
    }

    public void setBOMTableColIdx(IMRPEnvProvider ctx, Map<String, Integer> colIdx, int splitSize) {
        // Stores the column index map as JSON and splitSize as decimal text, under two keys that
        // start with the context id.
        putData(ctx, ctx.getMRPContextId() + "_bom_colidx", JSON.toJSONString(colIdx));
        putData(ctx, ctx.getMRPContextId() + "_bom_splitsize", String.valueOf(splitSize));
    }

    public void setBOMTableSrcData(IMRPEnvProvider ctx, Iterator<Object[]> rows) {
        List<Object[]> list = new ArrayList<>();
        // Drains the iterator, which is used up afterwards, and stores all rows as one JSON array
        // under a single key.
        rows.forEachRemaining(list::add);
        putData(ctx, ctx.getMRPContextId() + "_bom_rows", JSON.toJSONString(list));
    }

    /** BOM行按父项物料分组缓存 */
    public void setBOMTableSrcDataByGroup(IMRPEnvProvider ctx, BOMStructDataTable table) {
        // The table must have a material column: if it does not, get returns null and unboxing it
        // to int throws NullPointerException.
        int materialIdx = table.getColIdx().get(DefaultField.BOMField.MATERIAL.getName());
        Map<String, List<Object[]>> groups = new HashMap<>();
        for (Object[] row : table.getSrcDatas().getDatas()) {
            // Rows are grouped by the text of their material cell and keep their input order, for
            // example materials 10, 20, 10 give "10" with rows 1 and 3 and "20" with row 2; a null
            // material becomes the group "null".
            groups.computeIfAbsent(String.valueOf(row[materialIdx]), k -> new ArrayList<>()).add(row);
        }
        // Each material is written as its own sub-key, so a second call replaces the rows of those
        // materials and leaves other materials untouched.
        groups.forEach((m, rows) -> putSubData(ctx, ctx.getMRPContextId() + "_bom_group", m, JSON.toJSONString(rows)));
    }

    /** 物料的计算明细（每个需求-供给对应、新计划订单、未使用的供给各一条），保存在内存中 */
    public void setMaterialDetails(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details) {
        // The list is stored by reference, not as JSON, so later changes to it are visible through
        // getMaterialDetails.
        getDStore(ctx.getMRPContextId()).mapPut(ctx.getMRPContextId() + "_details", materialId, details);
    }

    /** 物料的计算明细，没有时为空列表 */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getMaterialDetails(IMRPEnvProvider ctx, String materialId) {
        Object details = getDStore(ctx.getMRPContextId()).mapGet(ctx.getMRPContextId() + "_details", materialId);
        // The empty list returned when nothing is stored is not itself cached; adding to it stores
        // nothing unless setMaterialDetails is called with it.
        return details == null ? new ArrayList<>() : (List<Map<String, Object>>) details;
    }

    /** 物料的计算明细，没有时为空迭代器 */
    public Iterator<Map<String, Object>> getMaterialDetails2(IMRPEnvProvider ctx, String materialId) {
        List<Map<String, Object>> details = getMaterialDetails(ctx, materialId);
        // Iterates the same list that getMaterialDetails returns, or a new empty one.
        return details.iterator();
    }

    public void clearMaterialDetails(IMRPEnvProvider ctx, String materialId) {
        // Removing a material that has no details does nothing.
        getDStore(ctx.getMRPContextId()).mapRemove(ctx.getMRPContextId() + "_details", materialId);
    }

    /** 物料的新计划订单：其计算明细（同一对象，保存后写入计划订单id） */
    public void setPlanOrders(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> planOrders) {
        // Stored by reference, like the details, so ids written into these maps later are seen by
        // every reader.
        getDStore(ctx.getMRPContextId()).mapPut(ctx.getMRPContextId() + "_planorders", materialId, planOrders);
    }

    /** 物料的新计划订单，没有时为空列表 */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getPlanOrders(IMRPEnvProvider ctx, String materialId) {
        Object orders = getDStore(ctx.getMRPContextId()).mapGet(ctx.getMRPContextId() + "_planorders", materialId);
        return orders == null ? new ArrayList<>() : (List<Map<String, Object>>) orders;
    }

    public void clearPlanOrders(IMRPEnvProvider ctx, String materialId) {
        getDStore(ctx.getMRPContextId()).mapRemove(ctx.getMRPContextId() + "_planorders", materialId);
    }

    /** 有计算明细的物料 */
    public Set<String> getDetailMaterials(IMRPEnvProvider ctx) {
        // The key set comes from a copy, so it lists only the materials present at the time of the
        // call and is empty when none are.
        return getDStore(ctx.getMRPContextId()).mapGetAll(ctx.getMRPContextId() + "_details").keySet();
    }
}
