/*
 * Pairs each period type with the fixed one-letter code that getValue returns.
 */
package kd.mmc.mrp.common.enums;

/**
 * 预测时间段的类型（mrp_dateset 分录）
 */
public enum DateType {
    DAY("A"), WEEK("B"), MONTH("C");

    private final String value;

    DateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
