/*
 * Material attributes with their numeric codes: PURCHASEDPART is 10040 and OTHER is 0.
 */
package kd.mmc.mrp.model.enums.strategy;

/**
 * 物料属性（物料计划信息 materialattr）
 */
public enum MaterialAttribute {
    PURCHASEDPART(10040), OTHER(0);

    private final int value;

    MaterialAttribute(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
