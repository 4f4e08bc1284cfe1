/*
 * Supply-demand balance event for one material at one low-level code.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * 供需平衡事件：一个物料（KEY_MATERIAL_ID）在一个低位码（KEY_LLC）的计算
 */
public class MRPDataBalanceEvent extends MRPEvent {

    private static final long serialVersionUID = 1L;
}
