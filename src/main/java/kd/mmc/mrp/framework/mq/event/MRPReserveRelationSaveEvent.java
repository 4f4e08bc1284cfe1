/*
 * Save event that stores one material's cached reserve relations as reserve records.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * 保存预留关系事件：把物料在运算缓存中的预留关系保存为预留记录
 */
public class MRPReserveRelationSaveEvent extends MRPSaveDataEvent {

    private static final long serialVersionUID = 1L;
}
