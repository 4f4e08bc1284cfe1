package kd.mmc.mrp.model.enums.strategy;

/**
 * 需求优先级的计算方式：RECALC 按需求日期重算，INHERIT 相关需求继承所属单据需求的优先级
 */
public enum PriorityLevelCalcMode {
    /**
     * With INHERIT, dependent demands take the owning bill's priority instead of recomputing it.
     */
    RECALC, INHERIT
}
