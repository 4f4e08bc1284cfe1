package kd.mmc.mrp.model.struct;

/**
 * 需求组织的供应结构：所属计划范围
 */
public class SupplyStruct {

    private final Long planScope;

    public SupplyStruct(Long planScope) {
        this.planScope = planScope;
    }

    public Long getPlanScope() {
        return planScope;
    }
}
