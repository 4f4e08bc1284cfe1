package kd.mmc.mrp.model.enums.strategy;

/**
 * 需求优先级的应用方式：STATIC 需求按日期计算，DYNAMIC 按优先级（数值大的在先）计算
 */
public enum PriorityLevelApplyType {
    /**
     * DYNAMIC ranks larger priority numbers first; STATIC orders by date only.
     */
    STATIC, DYNAMIC
}
