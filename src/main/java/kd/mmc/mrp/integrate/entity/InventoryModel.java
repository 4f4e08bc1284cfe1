/*
 * Inventory model whose inventory level is always null, so calculations do not use inventory
 * levels.
 */
package kd.mmc.mrp.integrate.entity;

import kd.mpscmm.msplan.business.inventory.InvLevel;

/**
 * 库存模型
 */
public class InventoryModel {

    /**
     * 运算的库存层级；为空表示不按库存层级计算（本产品的运算未启用库存层级）
     */
    public InvLevel getInvLevel() {
        return null;
    }
}
