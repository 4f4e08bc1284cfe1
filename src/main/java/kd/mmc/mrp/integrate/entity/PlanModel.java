/*
 * Reads the calculation's plan program once and answers option queries from it. getPlan loads the
 * record on first use, by the context's plan id and the entity named by RunLogModel, and later
 * calls reuse it. The enabled require and supply source sets are cached the same way. The
 * organization, priority, tag and field-mapping views are rebuilt from the loaded record on each
 * call. init forces the three cached loads up front.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.struct.SupplyStruct;

/**
 * 计划方案模型：运算的计划方案（mrp_planprogram），首次使用时读取
 */
public class PlanModel {

    protected final IMRPEnvProvider ctx;
    private DynamicObject plan;
    private HashSet<String> enabledRequires;
    private Set<String> enabledSupplys;

    public PlanModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public synchronized DynamicObject getPlan() {
        if (plan == null) {
            // The entity name comes from RunLogModel, so the same model reads whichever plan
            // entity the run log names.
            plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(ctx.getPlanId()), ctx.getService(RunLogModel.class).getPlanEntity());
        }
        return plan;
    }

    /** 参与运算的需求数据源（mrp_resource_dataconfig id） */
    public synchronized HashSet<String> getEnabledRequires() {
        if (enabledRequires == null) {
            enabledRequires = new HashSet<>();
            for (DynamicObject entry : getPlan().getDynamicObjectCollection("entryentity")) {
                // A row counts only when its operate flag is set and it references a data source,
                // with id 0 meaning no reference; the id is kept as text.
                if (entry.getBoolean("entryismrpoperat") && entry.getLong("resourceregister_id") != 0L) {
                    enabledRequires.add(entry.getString("resourceregister_id"));
                }
            }
        }
        return enabledRequires;
    }

    /** 参与运算的供给数据源（mrp_resource_dataconfig id） */
    public synchronized Set<String> getEnabledSupplys() {
        if (enabledSupplys == null) {
            enabledSupplys = new HashSet<>();
            for (DynamicObject entry : getPlan().getDynamicObjectCollection("scentryentity")) {
                // Same rule for the supply entry: the operate flag must be set and the data source
                // id must be nonzero.
                if (entry.getBoolean("entryisscmrpoperat") && entry.getLong("resourceregisters_id") != 0L) {
                    enabledSupplys.add(entry.getString("resourceregisters_id"));
                }
            }
        }
        return enabledSupplys;
    }

    /** 计划方案的计划类型（运算日志的 plantype）：计划方案运算为MRP计划 */
    public static String getPlanType(DynamicObject planProgram) {
        // Returns the same localized text for any program passed in.
        return ResManager.loadKDString("MRP计划", "PlanModel_0", "mmc-mrp-integrate");
    }

    public boolean isReserve() {
        return getPlan().getBoolean("isreserve");
    }

    /**
     * 计划方案的字段值，为空时取缺省值
     */
    public Object getPlanDataByParam(String key, Object defaultValue) {
        Object value = getPlan().get(key);
        // A stored null gives defaultValue; a present value is returned as stored and cast by the
        // caller.
        return value == null ? defaultValue : value;
    }

    /**
     * 计划方案计划组织分录的需求组织
     */
    public Set<String> getRequirorgs() {
        return getPlanOrgs("requireorg");
    }

    /**
     * 计划方案计划组织分录的供应组织
     */
    public Set<String> getSupplyorgs() {
        return getPlanOrgs("supplyorg");
    }

    /**
     * 计划方案计划组织分录的全部组织：需求组织和供应组织
     */
    public Set<String> getOrgs() {
        Set<String> orgs = getRequirorgs();
        // getRequirorgs returns a new set, so adding the supply organizations does not change
        // later results; duplicates collapse.
        orgs.addAll(getSupplyorgs());
        return orgs;
    }

    /**
     * 需求组织（ID文本）的供应结构：计划组织分录上的计划范围
     */
    public Map<String, SupplyStruct> getPriorityRelations() {
        Map<String, SupplyStruct> relations = new HashMap<>();
        for (DynamicObject row : getPlan().getDynamicObjectCollection("orgentryentity")) {
            // Example: a row with requireorg 100 and planscope 7 maps "100" to SupplyStruct(7); a
            // later row with the same require organization replaces it.
            relations.put(String.valueOf(row.getLong("requireorg")), new SupplyStruct(row.getLong("planscope")));
        }
        return relations;
    }

    /**
     * 计划方案的计划标签；为空表示不按计划标签区分
     */
    public List<Long> getAllPlanTags() {
        List<Long> tags = new ArrayList<>();
        for (DynamicObject row : getPlan().getDynamicObjectCollection("plantags")) {
            // Tag ids are returned in row order; an empty list means no tag filtering.
            tags.add(row.getLong("fbasedataid"));
        }
        return tags;
    }

    private Set<String> getPlanOrgs(String field) {
        Set<String> orgs = new HashSet<>();
        for (DynamicObject row : getPlan().getDynamicObjectCollection("orgentryentity")) {
            // Ids become text, and repeats across rows collapse into one.
            orgs.add(String.valueOf(row.getLong(field)));
        }
        return orgs;
    }

    /** 预留释放方式：A 释放物料的全部预留记录，其他（空、B）只释放MRP运算生成的预留记录 */
    public String getReleaseMode() {
        return getPlan().getString("releasemode");
    }

    /** 初始化：读取方案及参与运算的需求、供给数据源 */
    public void init() {
        getPlan();
        getEnabledRequires();
        getEnabledSupplys();
    }

    /**
     * 齐套计划方案的供应转需求字段（wipbillfields，单据字段映射）：需求字段 -> 在制单据字段；未设置时为空
     */
    public Map<String, Object> getWipSupply2Require() {
        // LinkedHashMap keeps the mapping rows' order; a repeated target field keeps the last
        // source field.
        Map<String, Object> fields = new LinkedHashMap<>();
        DynamicObject transfer = getPlan().getDynamicObject("wipbillfields");
        // Without a mapping object the result is an empty map.
        if (transfer != null) {
            for (DynamicObject map : transfer.getDynamicObjectCollection("entryentity")) {
                fields.put(map.getString("targetfield"), map.getString("srcfield"));
            }
        }
        return fields;
    }

    /** 计划方案的id */
    public Object getPlanId() {
        // Loads the plan if needed and returns its primary key.
        return getPlan().getPkValue();
    }
}
