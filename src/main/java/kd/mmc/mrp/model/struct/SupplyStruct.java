/*
 * Holds a requiring org's plan scope and, keyed by supplying org id text, the warehouses each
 * supplying org provides.
 */
package kd.mmc.mrp.model.struct;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 需求组织的供应结构：所属计划范围；按供应组织的库存供应（仓库、仓位、优先级）
 */
public class SupplyStruct {

    private final Long planScope;

    public SupplyStruct(Long planScope) {
        this.planScope = planScope;
    }

    public Long getPlanScope() {
        return planScope;
    }

    /**
     * LinkedHashMap keeps supplying orgs in insertion order; the getter exposes the live map for
     * callers to fill.
     */
    private final Map<String, InvSupplyStruct> invSupplys = new LinkedHashMap<>();

    /** 供应组织（ID文本） -> 该组织供应本需求组织的仓库 */
    public Map<String, InvSupplyStruct> getInvSupplys() {
        return invSupplys;
    }

    /** 供应组织的下单提前天数：计划方案不设，为0 */
    public int getBodtime() {
        return 0;
    }
}
