/*
 * Save event for the new plan orders of one material held in the calculation cache.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * 保存计划订单事件：保存物料在运算缓存中的新计划订单
 */
public class MRPPlanOrderSaveEvent extends MRPSaveDataEvent {

    private static final long serialVersionUID = 1L;
}
