package kd.mmc.mrp.framework.mq.event;

/**
 * 清理计划订单事件：删除参数 KEY_BILL_IDS 中的单据（实体 KEY_ENTITY_NUMBER）
 */
public class MRPPlanOrderClearEvent extends MRPEvent {

    private static final long serialVersionUID = 1L;
}
