/*
 * Each constant pairs a system property key with a default whose Java type decides how the
 * property text is parsed: Integer and Boolean defaults parse the trimmed text, and any other
 * default makes the raw string the result.
 */
package kd.mmc.mrp.model.enums;

/**
 * 运算环境配置项：取系统配置（System property）中key对应的值，未配置时取缺省值
 */
public enum EnvCfgItem {

    /** 历史计算明细、执行结果的保留时长（小时） */
    HISTORY_CLEAR_DATE_SPAN("mrp.history.clear.date.span", 168),
    /** 清理历史数据的批次大小 */
    PLAN_ORDER_CLEAR_BATCH("mrp.plan.order.clear.batch", 1000),
    /** 清理无关MQ队列的天数 */
    MQ_CLEAR_DAY_SPAN("mrp.mq.clear.day.span", 3),
    /** 并行执行步骤的线程数 */
    MRP_CALC_PROCESSOR("mrp.calc.processor", Runtime.getRuntime().availableProcessors()),
    /** 运算结束后是否做一次Full GC */
    DYNAMIC_GC_ENABLED("mrp.dynamic.gc.enabled", Boolean.FALSE),
    /** BOM数据按父项物料分组缓存，计算节点按需还原 */
    DYNAMIC_BOM_RESTORE("mrp.dynamic.bom.restore", Boolean.FALSE),
    /** 启用物料扩展属性（弹性域）匹配 */
    ENABLE_MATERIAL_EXT_PROPS("mrp.enable.material.ext.props", Boolean.FALSE),
    /** 按批查询物料计划信息、采购订单等的批次大小 */
    MRP_MATERIAL_PLANINFO_BATCH("mrp.material.planinfo.batch", 1000),
    /** 同步物料计划时剔除不发生库存级别的物料 */
    INV_LEVEL_CALC("mrp.inv.level.calc", Boolean.FALSE),
    /** 记录明细日志（"1"） */
    RECORD_DETAIL_LOG("mrp.record.detail.log", "0"),
    /** 需求日期的调整方式：SYSDATE 时早于计划日期的需求日期取计划日期 */
    REQUIRE_BILL_DATE_ADJUST_TYPE("mrp.require.bill.date.adjust.type", "NONE"),
    /** 齐套：最大可齐套数量的搜索次数上限 */
    CPS_MAX_QTY_SEARCH_CYCLE("mrp.cps.max.qty.search.cycle", 100),
    /** 快速供给查找：不按供给优先级、库存与日期排列供给 */
    ENABLE_FAST_SUPLLY_SEARCH_MODE("mrp.enable.fast.supply.search.mode", Boolean.FALSE);

    private final String key;
    private final Object defaultValue;

    EnvCfgItem(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * The property is read on every call, so a change at run time takes effect on the next read;
     * null or all-blank text gives the default.
     */
    public Object getValue() {
        String value = System.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        if (defaultValue instanceof Integer) {
            // Non-numeric text such as "eight" throws NumberFormatException rather than falling
            // back to the default; " 8 " gives 8.
            return Integer.valueOf(value.trim());
        }
        if (defaultValue instanceof Boolean) {
            // Only "true" in any case yields true; "1" or "yes" yields false.
            return Boolean.valueOf(value.trim());
        }
        // String items keep the untrimmed text, e.g. " 1" for RECORD_DETAIL_LOG.
        return value;
    }
}
