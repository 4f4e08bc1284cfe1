/*
 * Two-value tag telling whether MRP data is a requirement or a supply.
 */
package kd.mmc.mrp.model.enums;

/**
 * 运算数据的类型
 */
public enum ResType {
    REQUIRE, SUPPLY
}
