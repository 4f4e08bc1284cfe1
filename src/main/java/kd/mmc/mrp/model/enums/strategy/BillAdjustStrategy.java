/*
 * Numbers the adjustment suggestions for a supply bill from 0 (none) to 3 (cancel) and resolves
 * their display text on demand.
 */
package kd.mmc.mrp.model.enums.strategy;

import kd.bos.dataentity.resource.ResManager;

/**
 * 供给单据的调整建议
 */
public enum BillAdjustStrategy {
    NONE(0, "无"), ADVANCE(1, "建议提前"), DELAY(2, "建议延后"), CANCEL(3, "建议取消");

    private final int value;
    private final String alias;

    BillAdjustStrategy(int value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over the four constants; any other number, e.g. 5 or -1, yields NONE rather
     * than an error.
     */
    public static BillAdjustStrategy parseInt(int value) {
        for (BillAdjustStrategy s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return NONE;
    }

    public String getAlias() {
        // Looked up on each call under a key built from the number, e.g. DELAY uses
        // "BillAdjustStrategy_2".
        return ResManager.loadKDString(alias, "BillAdjustStrategy_" + value, "mmc-mrp-model");
    }
}
