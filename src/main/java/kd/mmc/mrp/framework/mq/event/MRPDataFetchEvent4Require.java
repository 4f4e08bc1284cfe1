/*
 * Data-fetch event that pulls requirement or supply data from one MRP data source.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * 取数事件：按一个MRP数据源取需求或供给数据（参数 KEY_MODEL_ID、KEY_RES_CUSTOM_FILTER）
 */
public class MRPDataFetchEvent4Require extends MRPEvent {

    private static final long serialVersionUID = 1L;
}
