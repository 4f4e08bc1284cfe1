package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.struct.SupplyStruct;

/**
 * 计划方案模型
 */
public class PlanModel {

    protected final IMRPEnvProvider ctx;

    public PlanModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    private DynamicObject plan;

    /**
     * 运算的计划方案（mrp_planprogram）
     */
    public synchronized DynamicObject getPlan() {
        if (plan == null) {
            plan = BusinessDataServiceHelper.loadSingle(ctx.getPlanId(), "mrp_planprogram");
        }
        return plan;
    }

    /**
     * 计划方案的字段值，为空时取缺省值
     */
    public Object getPlanDataByParam(String key, Object defaultValue) {
        Object value = getPlan().get(key);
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
     * 需求组织（ID文本）的供应结构：计划组织分录上的计划范围
     */
    public Map<String, SupplyStruct> getPriorityRelations() {
        Map<String, SupplyStruct> relations = new HashMap<>();
        for (DynamicObject row : getPlan().getDynamicObjectCollection("orgentryentity")) {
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
            tags.add(row.getLong("fbasedataid"));
        }
        return tags;
    }

    private Set<String> getPlanOrgs(String field) {
        Set<String> orgs = new HashSet<>();
        for (DynamicObject row : getPlan().getDynamicObjectCollection("orgentryentity")) {
            orgs.add(String.valueOf(row.getLong(field)));
        }
        return orgs;
    }
}
