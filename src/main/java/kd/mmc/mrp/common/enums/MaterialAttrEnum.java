/*
 * Pairs each material attribute with the fixed code string that getValue returns, to be compared
 * with a plan-info value.
 */
package kd.mmc.mrp.common.enums;

/**
 * 物料属性（物料计划信息 materialattr 的取值）
 */
public enum MaterialAttrEnum {
    FABRICATEDPART("10030"), PURCHASEDPART("10040");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
