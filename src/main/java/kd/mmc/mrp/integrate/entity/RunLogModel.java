/*
 * Reads the plan entity and plan scope from a run log record, falling back to the plan program
 * entity when no plan entity is stored.
 */
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 运算日志模型
 */
public class RunLogModel {

    private static final String DEFAULT_PLAN_ENTITY = "mrp_planprogram";

    private final DynamicObject runLog;

    public RunLogModel(DynamicObject runLog) {
        this.runLog = runLog;
    }

    /**
     * 运算所用方案的实体：计划方案，或资源计划、生产线、齐套方案等
     */
    public String getPlanEntity() {
        String planEntity = runLog.getString("plangramentity");
        // Null and "" both fall back to the default; a string of spaces is returned as stored.
        return planEntity == null || planEntity.isEmpty() ? DEFAULT_PLAN_ENTITY : planEntity;
    }

    /**
     * 运算的计划范围；0 表示不限
     */
    public Long getRunLogPlanScope() {
        return runLog.getLong("planscope");
    }
}
