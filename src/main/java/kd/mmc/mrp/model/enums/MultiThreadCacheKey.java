package kd.mmc.mrp.model.enums;

/**
 * 运算事件的参数键
 */
public enum MultiThreadCacheKey {

    /** 处理事件的解析器类名；未指定时按事件类型取缺省解析器 */
    KEY_CUSTOM_CLASS_NAME,
    /** 实体编码 */
    KEY_ENTITY_NUMBER,
    /** 单据ID集合 */
    KEY_BILL_IDS,
    /** MRP数据源（mrp_resource_dataconfig）id */
    KEY_MODEL_ID,
    /** 数据源查询的附加条件 */
    KEY_RES_CUSTOM_FILTER,
    /** 低位码 */
    KEY_LLC,
    /** 物料id */
    KEY_MATERIAL_ID,
    /** 同一替代组的物料id */
    KEY_MATERIAL_ID_BY_GROUP,
    /** 一批事件的总数 */
    KEY_REPLY_SAVE_COUNT,
    /** 是否选单运算（齐套分析的在制转需求只转选中的单据） */
    KEY_IS_SELECT_MATERIAL_PLAN
}
