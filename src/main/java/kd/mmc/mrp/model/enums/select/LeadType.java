/*
 * Maps the two lead time types to the codes "A" (fixed) and "B" (dynamic).
 */
package kd.mmc.mrp.model.enums.select;

/**
 * 提前期类型（物料计划信息 leadtimetype）：固定、变动
 */
public enum LeadType {

    FIXED("A"),
    DYNAMIC("B");

    private final String value;

    LeadType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
