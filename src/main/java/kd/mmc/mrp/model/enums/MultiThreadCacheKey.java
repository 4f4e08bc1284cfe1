package kd.mmc.mrp.model.enums;

/**
 * 运算事件参数的键
 */
public enum MultiThreadCacheKey {
    /** MRP数据源（mrp_resource_dataconfig）id */
    KEY_MODEL_ID,
    /** 数据源查询的附加条件 */
    KEY_RES_CUSTOM_FILTER
}
