/*
 * Pairs each forecast data type with the fixed one-letter code that getValue returns.
 */
package kd.mmc.mrp.common.enums;

/**
 * 预测分录的数据类型：系统输出量、发布量
 */
public enum DataType {
    SYSOUTPUT("A"), PUBLISHQTY("B");

    private final String value;

    DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
