/*
 * Gives a requirement's plan scope, replacing a missing or negative value with 0.
 */
package kd.mmc.mrp.utils;

/**
 * 计划范围
 */
public class PlanScopeUnit {

    /**
     * 需求的计划范围：单据上指定的计划范围；未指定时为0（不区分计划范围）
     */
    public static Long getPlanScope(Long planScope, Long requireOrg, Long warehouse, Long material) {
        return planScope == null || planScope < 0L ? Long.valueOf(0L) : planScope;
    }
}
